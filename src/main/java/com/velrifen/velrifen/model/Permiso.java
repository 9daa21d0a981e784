/*
 * Lists the system's functions and modules whose access is configured per role, grouped into
 * operating modules and administration. Each constant carries a display label and a short
 * description passed to the constructor. Both values are fixed at compile time and exposed only
 * through getters.
 */
package com.velrifen.velrifen.model;

/**
 * Funciones/módulos del sistema cuyo acceso se configura por rol, cada uno con su
 * etiqueta y descripción.
 */
public enum Permiso {

    // ── Módulos operativos ──────────────────────────────────────────────────
    DASHBOARD("Dashboard", "Inicio y resumen"),
    PACIENTES("Pacientes", "Alta, listado y ficha de pacientes"),
    HISTORIAS("Historias clínicas", "Crear y consultar historias"),
    CITAS("Citas / Agenda", "Agenda y citas"),
    VENTAS("Ventas / POS", "Punto de venta y catálogo en venta"),
    INVENTARIO("Inventario / Catálogo", "Productos, stock y compras"),
    LABORATORIO("Laboratorio", "Partes de trabajo"),
    CONTABILIDAD("Contabilidad / Caja", "Caja, movimientos y reportes"),
    MARKETING("Marketing", "Membresías, referidos, gift cards"),
    PROBADOR("Probador virtual", "Try-on de monturas"),

    // ── Administración ──────────────────────────────────────────────────────
    USUARIOS("Usuarios", "Gestionar usuarios de la óptica"),
    PERMISOS("Permisos por rol", "Definir qué puede hacer cada rol"),
    SUCURSALES("Sucursales", "Sedes y traspasos"),
    CONFIGURACION("Configuración", "CIE-10, WhatsApp, correo, Alegra"),
    BACKUP("Backup / Técnico", "Copias y herramientas técnicas");

    private final String etiqueta;
    private final String descripcion;

    /**
     * Enum constructors are implicitly private; each constant above passes its label first and its
     * description second.
     */
    Permiso(String etiqueta, String descripcion) {
        this.etiqueta = etiqueta;
        this.descripcion = descripcion;
    }

    public String getEtiqueta() { return etiqueta; }
    public String getDescripcion() { return descripcion; }
}

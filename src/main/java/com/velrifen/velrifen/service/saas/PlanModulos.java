/*
 * Immutable snapshot of a tenant's plan: a code, a name, user and branch limits, and one boolean
 * per module. Instances come from from(PlanSaas) or from two fixed presets, and PlanAccesoService
 * reads the flags to gate routes. No field changes after construction.
 */
package com.velrifen.velrifen.service.saas;

import com.velrifen.velrifen.model.saas.PlanSaas;

/** Capacidades del plan SaaS del tenant (vista ligera para UI y validación). */
public final class PlanModulos {

    /**
     * Plan code: "FULL" or "BASICO" for the presets, otherwise whatever PlanSaas holds.
     */
    private final String codigo;
    private final String nombre;
    /**
     * User limit, stored exactly as given with no clamp, unlike the branch limit.
     */
    private final int usuariosMax;
    private final int sucursalesMax;
    private final boolean pacientes;
    private final boolean citas;
    private final boolean contabilidad;
    private final boolean catalogo;
    private final boolean laboratorio;
    private final boolean portal;
    private final boolean whatsapp;
    private final boolean fidelidad;
    private final boolean sucursales;

    public PlanModulos(String codigo, String nombre, int usuariosMax, int sucursalesMax,
                       boolean pacientes, boolean citas, boolean contabilidad, boolean catalogo,
                       boolean laboratorio, boolean portal, boolean whatsapp, boolean fidelidad,
                       boolean sucursales) {
        this.codigo = codigo;
        this.nombre = nombre;
        this.usuariosMax = usuariosMax;
        // Clamps the branch limit to at least 1, so 0 or -2 is stored as 1.
        this.sucursalesMax = Math.max(1, sucursalesMax);
        this.pacientes = pacientes;
        this.citas = citas;
        this.contabilidad = contabilidad;
        this.catalogo = catalogo;
        this.laboratorio = laboratorio;
        this.portal = portal;
        this.whatsapp = whatsapp;
        this.fidelidad = fidelidad;
        this.sucursales = sucursales;
    }

    /**
     * Preset with every module enabled, 99 users and 10 branches.
     */
    public static PlanModulos todoPermitido() {
        return new PlanModulos("FULL", "Sin restricción SaaS", 99, 10,
                true, true, true, true, true, true, true, true, true);
    }

    /**
     * Preset with only patients and appointments, 3 users and 1 branch; from() also returns it for
     * a null plan.
     */
    public static PlanModulos basicoPorDefecto() {
        return new PlanModulos("BASICO", "Básico", 3, 1,
                true, true, false, false, false, false, false, false, false);
    }

    /**
     * Null user and branch limits default to 3 and 1, the same values as the basic preset. The
     * branch limit still goes through the constructor clamp, so a plan storing 0 branches gives
     * getSucursalesMax() == 1.
     */
    public static PlanModulos from(PlanSaas plan) {
        if (plan == null) {
            return basicoPorDefecto();
        }
        return new PlanModulos(
                plan.getCodigo(),
                plan.getNombre(),
                plan.getUsuariosMax() != null ? plan.getUsuariosMax() : 3,
                plan.getSucursalesMax() != null ? plan.getSucursalesMax() : 1,
                plan.isModuloPacientes(),
                plan.isModuloCitas(),
                plan.isModuloContabilidad(),
                plan.isModuloCatalogo(),
                plan.isModuloLaboratorio(),
                plan.isModuloPortal(),
                plan.isModuloWhatsapp(),
                plan.isModuloFidelidad(),
                plan.isModuloSucursales()
        );
    }

    /** Ventas y probador comparten el flag de catálogo. */
    public boolean isVentas() {
        return catalogo;
    }

    /**
     * Reads the same catalog flag as isVentas.
     */
    public boolean isProbador() {
        return catalogo;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public int getUsuariosMax() {
        return usuariosMax;
    }

    public int getSucursalesMax() {
        return sucursalesMax;
    }

    public boolean isPacientes() {
        return pacientes;
    }

    public boolean isCitas() {
        return citas;
    }

    public boolean isContabilidad() {
        return contabilidad;
    }

    public boolean isCatalogo() {
        return catalogo;
    }

    public boolean isLaboratorio() {
        return laboratorio;
    }

    public boolean isPortal() {
        return portal;
    }

    public boolean isWhatsapp() {
        return whatsapp;
    }

    public boolean isFidelidad() {
        return fidelidad;
    }

    public boolean isSucursales() {
        return sucursales;
    }
}

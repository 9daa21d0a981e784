package com.velrifen.velrifen.util;

/**
 * Utilidades de formato de datos ópticos para documentos.
 */
public final class OpticaFormatUtils {

    private OpticaFormatUtils() {
    }

    /**
     * Agudeza visual en notación 20/x: "—" si está vacía, "20/40" si se guardó solo el denominador,
     * y el texto tal cual en otro caso (p. ej. "20/40", "CD").
     */
    public static String av20Display(String valor) {
        if (valor == null || valor.isBlank()) {
            return "—";
        }
        String v = valor.trim();
        if (v.matches("\\d+(?:[.,]\\d+)?")) {
            return "20/" + v;
        }
        return v;
    }
}

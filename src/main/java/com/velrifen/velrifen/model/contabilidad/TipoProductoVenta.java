/*
 * Product categories for sale lines and warranties, each with a display label, stored by constant
 * name.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum TipoProductoVenta {
    MONOFOCALES("Monofocales"),
    BIFOCALES("Bifocales"),
    LENTES_DE_CONTACTO("Lentes de contacto"),
    ACCESORIOS("Accesorios"),
    CONSULTAS("Consultas"),
    MONTURAS("Monturas"),
    SERVICIO("Servicio");

    private final String etiqueta;

    TipoProductoVenta(String etiqueta) {
        this.etiqueta = etiqueta;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    /** Cristales o monturas: piezas de unas gafas. */
    public boolean esOpticaGafas() {
        // True only for MONOFOCALES, BIFOCALES and MONTURAS; LENTES_DE_CONTACTO gives false.
        return this == MONOFOCALES || this == BIFOCALES || this == MONTURAS;
    }
}

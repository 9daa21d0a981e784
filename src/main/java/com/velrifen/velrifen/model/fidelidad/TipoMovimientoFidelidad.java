package com.velrifen.velrifen.model.fidelidad;

/**
 * Persisted by name in movimiento_fidelidad.tipo, so constants must keep their names.
 */
public enum TipoMovimientoFidelidad {
    ACUMULACION,
    CANJE,
    AJUSTE,
    /** Premio por nuevo paciente referido. */
    REFERIDO
}

package com.velrifen.velrifen.model.membresia;

/** Ciclo de vida de una membresía de paciente. */
public enum EstadoMembresia {
    /** Solicitud hecha; aún no se confirma el pago. */
    PENDIENTE_PAGO,
    /** Pago confirmado. */
    ACTIVA,
    /**
     * Not set by estaVigente, which only reads the date and never changes the state.
     */
    VENCIDA,
    CANCELADA
}

package com.velrifen.velrifen.model;

/**
 * Estado de una cita en la agenda.
 */
public enum EstadoCita {
    /**
     * OCUPADA blocks a slot; the other states describe patient appointments.
     */
    PROGRAMADA,
    CONFIRMADA,
    /** El paciente asistió y se le atendió. */
    ATENDIDA,
    NO_ASISTIO,
    CANCELADA,
    PENDIENTE_REVISION,
    /** Bloqueo de la agenda que cuenta como ocupado. */
    OCUPADA
}

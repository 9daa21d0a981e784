package com.velrifen.velrifen.model.referidos;

/**
 * Stored by constant name, so renaming a constant breaks rows that are already saved.
 */
public enum EstadoReferidoInvitacion {
    /** El invitado no ha registrado datos en el enlace. */
    PENDIENTE,
    /** Registrado en el enlace; pendiente de canjear. */
    ACTIVADO,
    /** En la óptica; descuento aún pendiente. */
    EN_OPTICA,
    /** Descuento canjeado. */
    DESCUENTO_USADO,
    /** Caducado: sin registro en el enlace, o sin canje a tiempo tras registrarse. */
    CADUCADO
}

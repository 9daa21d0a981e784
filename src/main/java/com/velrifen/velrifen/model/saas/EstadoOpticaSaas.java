package com.velrifen.velrifen.model.saas;

/** Ciclo de vida de una óptica SaaS. */
public enum EstadoOpticaSaas {
    /**
     * Stored by name in a 30-character column on OpticaSaas, so renaming a constant breaks saved
     * rows.
     */
    BORRADOR,
    /** Pendiente de aprovisionamiento. */
    PENDIENTE_PROVISION,
    EN_PRUEBA,
    ACTIVA,
    SUSPENDIDA,
    CANCELADA
}

package com.velrifen.velrifen.model.membresia;

/**
 * Planes de membresía disponibles para los pacientes.
 */
public enum PlanMembresia {
    /**
     * Stored by name in a 20-character column, so constants must keep their names.
     */
    BASICA,
    PREMIUM
}

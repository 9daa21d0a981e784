package com.velrifen.velrifen.model;

/** Roles del sistema. */
public enum Rol {
    /**
     * Which Permiso values each role may use is configured per role, not fixed here.
     */
    PROGRAMADOR, ADMIN, OPTOMETRA, RECEPCION, VENDEDOR
}

/*
 * Work-order states, stored by name; new orders start EN_OPTICA.
 */
package com.velrifen.velrifen.model;

public enum EstadoParteTrabajo {
    EN_OPTICA,
    EN_LABORATORIO,
    LISTO_EN_OPTICA,
    ENTREGADO,
    ANULADO
}

/*
 * Lists the four states of a customer credit, stored by name.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum EstadoCredito {
    ACTIVO,
    VENCIDO,
    LIQUIDADO,
    CANCELADO
}

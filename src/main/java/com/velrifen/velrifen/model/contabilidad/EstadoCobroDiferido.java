/*
 * Lists the two states of a deferred external collection, stored by name.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum EstadoCobroDiferido {
    PENDIENTE,
    COBRADO
}

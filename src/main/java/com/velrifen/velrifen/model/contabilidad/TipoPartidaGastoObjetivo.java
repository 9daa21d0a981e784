/*
 * Classifies an expense item as FIJO or VARIABLE.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum TipoPartidaGastoObjetivo {
    FIJO,
    VARIABLE
}

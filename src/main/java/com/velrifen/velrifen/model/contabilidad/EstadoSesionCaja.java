/*
 * Cash session states, ABIERTA or CERRADA, stored by name in SesionCaja.estado.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum EstadoSesionCaja {
    ABIERTA,
    CERRADA
}

/*
 * Invoice states; EMITIDA is the only value and is the default in Factura.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum EstadoFactura {
    EMITIDA
}

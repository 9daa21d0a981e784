/*
 * Lists the three payment states, CONTADO, CREDITO and PAGADA, that a supplier purchase stores.
 */
package com.velrifen.velrifen.model.catalogo;

public enum EstadoPagoCompra {
    CONTADO,
    CREDITO,
    PAGADA
}

/*
 * Four kinds of external debt movement: SALDO_INICIAL, PRESTAMO, DEVOLUCION and PAGO_GASTO.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum TipoDeudaExterna {
    SALDO_INICIAL,
    PRESTAMO,
    DEVOLUCION,
    PAGO_GASTO
}

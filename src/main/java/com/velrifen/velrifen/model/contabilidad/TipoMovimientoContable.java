/*
 * Lists the kinds of journal entry, each with a Spanish display label. MovimientoContable.tipo
 * stores them by name, so renaming a constant would leave existing rows unreadable.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum TipoMovimientoContable {
    VENTA("Venta"),
    COBRO("Cobro"),
    ABONO("Abono"),
    INGRESO_MANUAL("Ingreso manual"),
    TRASPASO_ENTRADA("Traspaso (entrada)"),
    GASTO("Gasto"),
    COMPRA("Compra"),
    PAGO("Pago"),
    RETIRO("Retiro"),
    DEVOLUCION_DUENO("Devolución al dueño"),
    TRASPASO_SALIDA("Traspaso (salida)"),
    COMISION_DATAPHONO("Comisión datáfono"),
    APERTURA_CAJA("Apertura de caja"),
    CIERRE_CAJA("Cierre de caja"),
    CREDITO("Crédito"),
    PRESTAMO_DUENO("Préstamo del dueño");

    private final String etiqueta;

    TipoMovimientoContable(String etiqueta) {
        this.etiqueta = etiqueta;
    }

    /**
     * Returns the display text, for example "Devolución al dueño" for DEVOLUCION_DUENO.
     */
    public String getEtiqueta() {
        return etiqueta;
    }
}

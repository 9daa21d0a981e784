package com.velrifen.velrifen.model.catalogo;

/**
 * Motivo de un movimiento de inventario (kardex) y su efecto sobre el stock.
 */
public enum MotivoMovimientoStock {
    RECEPCION("Recepción de mercancía", Efecto.ENTRADA),
    DEVOLUCION_CLIENTE("Devolución de cliente", Efecto.ENTRADA),
    VENTA("Venta", Efecto.SALIDA),
    MERMA("Merma / rotura", Efecto.SALIDA),
    DEVOLUCION_PROVEEDOR("Devolución a proveedor", Efecto.SALIDA),
    AJUSTE("Ajuste por conteo físico", Efecto.AJUSTE),
    TRASPASO("Traspaso entre sedes", Efecto.TRASPASO);

    private enum Efecto { ENTRADA, SALIDA, AJUSTE, TRASPASO }

    private final String etiqueta;
    private final Efecto efecto;

    MotivoMovimientoStock(String etiqueta, Efecto efecto) {
        this.etiqueta = etiqueta;
        this.efecto = efecto;
    }

    public String getEtiqueta() { return etiqueta; }

    /** Suma la cantidad al stock. */
    public boolean esEntrada() { return efecto == Efecto.ENTRADA; }

    /** Resta la cantidad del stock. */
    public boolean esSalida() { return efecto == Efecto.SALIDA; }

    /** La cantidad es el stock contado, que pasa a ser el stock actual. */
    public boolean esAjuste() { return efecto == Efecto.AJUSTE; }

    public boolean esTraspaso() { return efecto == Efecto.TRASPASO; }

    /** Motivos que el usuario puede registrar a mano desde inventario. */
    public static MotivoMovimientoStock[] manuales() {
        return new MotivoMovimientoStock[]{RECEPCION, DEVOLUCION_CLIENTE, MERMA, DEVOLUCION_PROVEEDOR, AJUSTE};
    }
}

package com.velrifen.velrifen.model.contabilidad;

import java.util.ArrayList;
import java.util.List;

public enum MetodoPagoContable {
    EFECTIVO("Efectivo"),
    TARJETA("Tarjeta"),
    TARJETA_BOLD("Tarjeta Bold"),
    TRANSFERENCIA("Transferencia"),
    NEQUI("Nequi"),
    CAJA_MAYOR("Caja mayor"),
    CREDITO("Crédito"),
    MIXTO("Mixto"),
    SISTECREDITO("Sistecredito"),
    ADDI("Addi"),
    PUNTOS("Puntos"),
    DESCUENTO("Descuento"),
    DESCUENTO_REFERIDO("Descuento referido"),
    GIFT_CARD("Gift card"),
    DEUDA_EXTERNA("Deuda externa");

    private final String etiqueta;

    MetodoPagoContable(String etiqueta) {
        this.etiqueta = etiqueta;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    /** Métodos con los que se paga un gasto o una compra; la deuda externa solo si se incluye. */
    public static MetodoPagoContable[] paraGastos(boolean incluirDeudaExterna) {
        List<MetodoPagoContable> lista = new ArrayList<>(List.of(
                EFECTIVO, TARJETA, TRANSFERENCIA, NEQUI, CAJA_MAYOR));
        if (incluirDeudaExterna) {
            lista.add(DEUDA_EXTERNA);
        }
        return lista.toArray(MetodoPagoContable[]::new);
    }

    /** Se ofrece en el punto de venta (puntos, descuentos y gift card van aparte). */
    public boolean disponibleEnVentas() {
        return switch (this) {
            case EFECTIVO, TARJETA, TARJETA_BOLD, TRANSFERENCIA, NEQUI, CREDITO, SISTECREDITO, ADDI -> true;
            default -> false;
        };
    }

    /** Sistecredito y Addi pagan a la óptica días después de la venta. */
    public boolean esFinanciacionExternaDiferida() {
        return this == SISTECREDITO || this == ADDI;
    }

    /** Cuenta de bancos: tarjeta, Bold y transferencia. */
    public boolean esBancos() {
        return this == TARJETA || this == TARJETA_BOLD || this == TRANSFERENCIA;
    }
}

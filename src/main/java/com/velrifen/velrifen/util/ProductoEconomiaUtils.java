/*
 * Converts between sale price, cost price and the cost or profit percentage of the sale price,
 * using BigDecimal arithmetic. Every division rounds HALF_UP to two decimals. Invalid input, such
 * as null, a non-positive divisor or a negative cost, returns null instead of throwing.
 * formatearPorcentaje shows null as a dash.
 */
package com.velrifen.velrifen.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class ProductoEconomiaUtils {

    /**
     * Scale used for both percentages and derived prices.
     */
    private static final int ESCALA_PORCENTAJE = 2;

    private ProductoEconomiaUtils() {
    }

    /** % costo = (Costo / Venta) × 100 */
    public static BigDecimal porcentajeCosto(BigDecimal precioVenta, BigDecimal precioCosto) {
        if (!puedeCalcular(precioVenta, precioCosto)) {
            return null;
        }
        // Cost 40, sale 100: 40×100/100 = 40.00.
        return precioCosto.multiply(BigDecimal.valueOf(100))
                .divide(precioVenta, ESCALA_PORCENTAJE, RoundingMode.HALF_UP);
    }

    /** % beneficio = ((Venta - Costo) / Venta) × 100 */
    public static BigDecimal porcentajeBeneficio(BigDecimal precioVenta, BigDecimal precioCosto) {
        if (!puedeCalcular(precioVenta, precioCosto)) {
            return null;
        }
        // Sale 100, cost 40: (100−40)×100/100 = 60.00, the complement of porcentajeCosto.
        return precioVenta.subtract(precioCosto)
                .multiply(BigDecimal.valueOf(100))
                .divide(precioVenta, ESCALA_PORCENTAJE, RoundingMode.HALF_UP);
    }

    /** Venta derivada del costo y % beneficio: Venta = Costo / (1 - %B/100) */
    public static BigDecimal precioVentaDesdeCostoYBeneficio(BigDecimal precioCosto, BigDecimal porcentajeBeneficio) {
        if (precioCosto == null || porcentajeBeneficio == null) {
            return null;
        }
        if (precioCosto.compareTo(BigDecimal.ZERO) < 0) {
            return null;
        }
        // The intermediate scale of 6 keeps precision in the factor. A 40% profit gives factor
        // 0.600000, so cost 60 yields 100.00. A profit of 100% or more makes the factor zero or
        // negative, and null is returned to avoid dividing by zero or producing a negative price.
        BigDecimal factor = BigDecimal.ONE.subtract(
                porcentajeBeneficio.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        if (factor.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        return precioCosto.divide(factor, ESCALA_PORCENTAJE, RoundingMode.HALF_UP);
    }

    /** Venta derivada del costo y % costo: Venta = Costo / (%C/100) */
    public static BigDecimal precioVentaDesdeCostoYPorcentajeCosto(BigDecimal precioCosto, BigDecimal porcentajeCosto) {
        // Cost 40 at 40%: 4000/40 = 100.00. A zero or negative percentage is rejected because it
        // is the divisor.
        if (precioCosto == null || porcentajeCosto == null || porcentajeCosto.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        return precioCosto.multiply(BigDecimal.valueOf(100))
                .divide(porcentajeCosto, ESCALA_PORCENTAJE, RoundingMode.HALF_UP);
    }

    public static String formatearPorcentaje(BigDecimal valor) {
        if (valor == null) {
            return "—";
        }
        // toPlainString avoids the exponent form that stripTrailingZeros can produce. For example,
        // 40.00 becomes "40 %" rather than "4E+1 %", and 12.50 becomes "12.5 %".
        return valor.stripTrailingZeros().toPlainString() + " %";
    }

    /**
     * The sale price must be strictly positive because it is the divisor, while a cost of zero is
     * accepted.
     */
    private static boolean puedeCalcular(BigDecimal precioVenta, BigDecimal precioCosto) {
        return precioVenta != null && precioCosto != null
                && precioVenta.compareTo(BigDecimal.ZERO) > 0
                && precioCosto.compareTo(BigDecimal.ZERO) >= 0;
    }
}

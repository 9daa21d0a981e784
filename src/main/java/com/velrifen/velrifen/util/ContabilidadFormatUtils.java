package com.velrifen.velrifen.util;

import com.velrifen.velrifen.model.contabilidad.MonedaContable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Utilidades de formato de importes contables (pesos colombianos y otras monedas).
 */
public final class ContabilidadFormatUtils {

    private ContabilidadFormatUtils() {
    }

    /** Devuelve cero si el importe es null. */
    public static BigDecimal nz(BigDecimal valor) {
        return valor != null ? valor : BigDecimal.ZERO;
    }

    /** Pesos colombianos sin decimales: "$ 1.234.567". */
    public static String cop(BigDecimal valor) {
        BigDecimal v = nz(valor).setScale(0, RoundingMode.HALF_UP);
        String signo = v.signum() < 0 ? "-" : "";
        return signo + "$ " + formato("#,##0").format(v.abs());
    }

    /** COP como {@link #cop(BigDecimal)}; otras monedas con su código y dos decimales: "USD 1.234,50". */
    public static String format(BigDecimal valor, MonedaContable moneda) {
        if (moneda == null || moneda == MonedaContable.COP) {
            return cop(valor);
        }
        BigDecimal v = nz(valor).setScale(2, RoundingMode.HALF_UP);
        String signo = v.signum() < 0 ? "-" : "";
        return signo + moneda.name() + " " + formato("#,##0.00").format(v.abs());
    }

    private static DecimalFormat formato(String patron) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setGroupingSeparator('.');
        simbolos.setDecimalSeparator(',');
        return new DecimalFormat(patron, simbolos);
    }
}

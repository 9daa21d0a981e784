/*
 * Holds loyalty-point settings from app.fidelidad.* and converts between sale amounts, points and
 * peso values. Each getter clamps its value to at least 1, so the divisions below never divide by
 * zero.
 */
package com.velrifen.velrifen.config;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FidelidadProperties {

    @Value("${app.fidelidad.activo:true}")
    private boolean activo;

    /** Cada N pesos de venta = 1 punto */
    @Value("${app.fidelidad.pesos-por-punto:1000}")
    private int pesosPorPunto;

    /** Valor en pesos de 1 punto al canjear */
    @Value("${app.fidelidad.valor-punto-pesos:100}")
    private int valorPuntoPesos;

    /** Saldo mínimo en puntos para poder canjear */
    @Value("${app.fidelidad.minimo-canje:10}")
    private int minimoCanje;

    public boolean isActivo() { return activo; }

    public int getPesosPorPunto() { return Math.max(1, pesosPorPunto); }

    public int getValorPuntoPesos() { return Math.max(1, valorPuntoPesos); }

    public int getMinimoCanje() { return Math.max(1, minimoCanje); }

    public int puntosPorImporte(BigDecimal importe) {
        if (importe == null || importe.compareTo(BigDecimal.ZERO) <= 0) {
            return 0;
        }
        // Rounds down: at 1000 pesos per point, a sale of 25999 earns 25 points. Null, zero or
        // negative amounts earn none.
        return importe.divide(BigDecimal.valueOf(getPesosPorPunto()), 0, RoundingMode.DOWN).intValue();
    }

    public BigDecimal valorCanje(int puntos) {
        if (puntos <= 0) {
            return BigDecimal.ZERO;
        }
        // At the default of 100 pesos per point, redeeming 30 points is worth 3000.
        return BigDecimal.valueOf(puntos).multiply(BigDecimal.valueOf(getValorPuntoPesos()));
    }

    public int puntosParaCubrir(BigDecimal importe) {
        if (importe == null || importe.compareTo(BigDecimal.ZERO) <= 0) {
            return 0;
        }
        // Rounds up so the points fully cover the amount: 250 pesos at 100 per point needs 3
        // points, not 2.
        return importe.divide(BigDecimal.valueOf(getValorPuntoPesos()), 0, RoundingMode.UP).intValue();
    }
}

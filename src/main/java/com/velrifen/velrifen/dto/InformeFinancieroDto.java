/*
 * Holds one period's financial report together with figures for a comparison period, cash flows
 * split into three in/out pairs, and three lists for a chart series. Every amount starts at
 * BigDecimal.ZERO, moneda starts at COP and the lists start empty, so an object that is never
 * filled reads as an empty report rather than as nulls. Setters store what they are given, null
 * included. The three net-flow getters compute in minus out on each call through nz, so a null
 * side counts as zero. Totals such as resultado and flujoNeto are stored values and are not
 * derived from the other fields here.
 */
package com.velrifen.velrifen.dto;

import com.velrifen.velrifen.model.contabilidad.MonedaContable;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Rendimiento del periodo: facturado, cobrado, gastos y flujos por caja/cuenta.
 */
public class InformeFinancieroDto {

    private LocalDate desde;
    private LocalDate hasta;
    /**
     * The comparison period bounds are separate fields. Nothing here derives them from desde and
     * hasta, so the caller sets all four.
     */
    private LocalDate desdeAnterior;
    private LocalDate hastaAnterior;

    /**
     * Defaults to COP. A report filled in another currency must set this explicitly, or the
     * amounts will be labelled COP.
     */
    private MonedaContable moneda = MonedaContable.COP;

    private BigDecimal ventasFacturadas = BigDecimal.ZERO;
    private BigDecimal cobrado = BigDecimal.ZERO;
    /** Subconjunto de {@code cobrado} vía TPV. */
    private BigDecimal cobradoPos = BigDecimal.ZERO;
    private BigDecimal comprasMercancia = BigDecimal.ZERO;
    private BigDecimal gastosOperativos = BigDecimal.ZERO;
    /**
     * Stored as given. Changing cobrado or the cost fields afterwards does not update it, so
     * whoever changes a component must also set this again.
     */
    private BigDecimal resultado = BigDecimal.ZERO;

    /**
     * Prior-period counterparts of the current totals, used for comparison. Left unset they stay
     * at zero rather than null.
     */
    private BigDecimal cobradoAnterior = BigDecimal.ZERO;
    private BigDecimal gastosAnterior = BigDecimal.ZERO;
    private BigDecimal resultadoAnterior = BigDecimal.ZERO;
    private BigDecimal ventasAnterior = BigDecimal.ZERO;

    /**
     * Each in/out pair feeds one of the net getters further down. Only the pair is stored; the net
     * per channel is never kept as a field.
     */
    private BigDecimal flujoEfectivoIn = BigDecimal.ZERO;
    private BigDecimal flujoEfectivoOut = BigDecimal.ZERO;
    private BigDecimal flujoNequiIn = BigDecimal.ZERO;
    private BigDecimal flujoNequiOut = BigDecimal.ZERO;
    private BigDecimal flujoBancosIn = BigDecimal.ZERO;
    private BigDecimal flujoBancosOut = BigDecimal.ZERO;
    /**
     * A separate stored value, not the sum of the three per-channel nets. It only matches them if
     * the caller sets it that way.
     */
    private BigDecimal flujoNeto = BigDecimal.ZERO;

    /**
     * Three lists that serve as one chart series. Nothing here ties their lengths together, so the
     * code that fills them decides how entries line up.
     */
    private List<String> serieLabels = new ArrayList<>();
    private List<BigDecimal> serieCobrado = new ArrayList<>();
    private List<BigDecimal> serieSalidas = new ArrayList<>();

    public LocalDate getDesde() { return desde; }
    public void setDesde(LocalDate desde) { this.desde = desde; }
    public LocalDate getHasta() { return hasta; }
    public void setHasta(LocalDate hasta) { this.hasta = hasta; }

    public LocalDate getDesdeAnterior() { return desdeAnterior; }
    public void setDesdeAnterior(LocalDate desdeAnterior) { this.desdeAnterior = desdeAnterior; }
    public LocalDate getHastaAnterior() { return hastaAnterior; }
    public void setHastaAnterior(LocalDate hastaAnterior) { this.hastaAnterior = hastaAnterior; }

    public MonedaContable getMoneda() { return moneda; }
    public void setMoneda(MonedaContable moneda) { this.moneda = moneda; }

    /**
     * Unlike the net-flow getters, these plain getters return whatever was set, including null,
     * with no zero fallback.
     */
    public BigDecimal getVentasFacturadas() { return ventasFacturadas; }
    public void setVentasFacturadas(BigDecimal ventasFacturadas) { this.ventasFacturadas = ventasFacturadas; }
    public BigDecimal getCobrado() { return cobrado; }
    public void setCobrado(BigDecimal cobrado) { this.cobrado = cobrado; }
    public BigDecimal getCobradoPos() { return cobradoPos; }
    public void setCobradoPos(BigDecimal cobradoPos) { this.cobradoPos = cobradoPos; }
    public BigDecimal getComprasMercancia() { return comprasMercancia; }
    public void setComprasMercancia(BigDecimal comprasMercancia) { this.comprasMercancia = comprasMercancia; }
    public BigDecimal getGastosOperativos() { return gastosOperativos; }
    public void setGastosOperativos(BigDecimal gastosOperativos) { this.gastosOperativos = gastosOperativos; }
    public BigDecimal getResultado() { return resultado; }
    public void setResultado(BigDecimal resultado) { this.resultado = resultado; }

    public BigDecimal getCobradoAnterior() { return cobradoAnterior; }
    public void setCobradoAnterior(BigDecimal cobradoAnterior) { this.cobradoAnterior = cobradoAnterior; }
    public BigDecimal getGastosAnterior() { return gastosAnterior; }
    public void setGastosAnterior(BigDecimal gastosAnterior) { this.gastosAnterior = gastosAnterior; }
    public BigDecimal getResultadoAnterior() { return resultadoAnterior; }
    public void setResultadoAnterior(BigDecimal resultadoAnterior) { this.resultadoAnterior = resultadoAnterior; }
    public BigDecimal getVentasAnterior() { return ventasAnterior; }
    public void setVentasAnterior(BigDecimal ventasAnterior) { this.ventasAnterior = ventasAnterior; }

    public BigDecimal getFlujoEfectivoIn() { return flujoEfectivoIn; }
    public void setFlujoEfectivoIn(BigDecimal v) { this.flujoEfectivoIn = v; }
    public BigDecimal getFlujoEfectivoOut() { return flujoEfectivoOut; }
    public void setFlujoEfectivoOut(BigDecimal v) { this.flujoEfectivoOut = v; }
    public BigDecimal getFlujoNequiIn() { return flujoNequiIn; }
    public void setFlujoNequiIn(BigDecimal v) { this.flujoNequiIn = v; }
    public BigDecimal getFlujoNequiOut() { return flujoNequiOut; }
    public void setFlujoNequiOut(BigDecimal v) { this.flujoNequiOut = v; }
    public BigDecimal getFlujoBancosIn() { return flujoBancosIn; }
    public void setFlujoBancosIn(BigDecimal v) { this.flujoBancosIn = v; }
    public BigDecimal getFlujoBancosOut() { return flujoBancosOut; }
    public void setFlujoBancosOut(BigDecimal v) { this.flujoBancosOut = v; }
    public BigDecimal getFlujoNeto() { return flujoNeto; }
    public void setFlujoNeto(BigDecimal flujoNeto) { this.flujoNeto = flujoNeto; }

    /**
     * Computed fresh on every read. For example, in 500000 and out 120000 gives 380000, and a null
     * out with in 500000 gives 500000 instead of failing.
     */
    public BigDecimal getFlujoEfectivoNeto() {
        return nz(flujoEfectivoIn).subtract(nz(flujoEfectivoOut));
    }

    public BigDecimal getFlujoNequiNeto() {
        return nz(flujoNequiIn).subtract(nz(flujoNequiOut));
    }

    public BigDecimal getFlujoBancosNeto() {
        return nz(flujoBancosIn).subtract(nz(flujoBancosOut));
    }

    /**
     * Returns the live list, not a copy, so a caller can add entries through the getter. A setter
     * call replaces the list reference.
     */
    public List<String> getSerieLabels() { return serieLabels; }
    public void setSerieLabels(List<String> serieLabels) { this.serieLabels = serieLabels; }
    public List<BigDecimal> getSerieCobrado() { return serieCobrado; }
    public void setSerieCobrado(List<BigDecimal> serieCobrado) { this.serieCobrado = serieCobrado; }
    public List<BigDecimal> getSerieSalidas() { return serieSalidas; }
    public void setSerieSalidas(List<BigDecimal> serieSalidas) { this.serieSalidas = serieSalidas; }

    /**
     * Null-to-zero guard shared by the three net getters, so a null amount set through a setter
     * never throws a NullPointerException in subtract.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v != null ? v : BigDecimal.ZERO;
    }
}

/*
 * Carries everything a period-closing view needs for one month: the date range and currency,
 * whether the period is already closed and its closing record, a financial report, pending counts
 * and amounts, per-channel collections, a checklist of conditions and earlier closings. A caller
 * fills each field through its setter; the only derived value is isPuedeCerrar, which combines the
 * closed flag with the checklist results. Amounts start at zero, counts at 0 and the two lists
 * start empty, so an instance that was never populated returns zero or an empty list from those
 * getters rather than null, while periodo, desde, hasta, cierre and informe stay null until set.
 */
package com.velrifen.velrifen.dto;

import com.velrifen.velrifen.model.contabilidad.CierrePeriodo;
import com.velrifen.velrifen.model.contabilidad.MonedaContable;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public class CierrePeriodoDto {

    private YearMonth periodo;
    private LocalDate desde;
    private LocalDate hasta;
    /**
     * Defaults to COP; any other currency has to be set explicitly by the caller.
     */
    private MonedaContable moneda = MonedaContable.COP;
    /**
     * Stored independently of cierre: setCierre does not change this flag, and isPuedeCerrar reads
     * only this flag, so the two are kept consistent by whoever fills the object.
     */
    private boolean cerrado;
    private CierrePeriodo cierre;
    private InformeFinancieroDto informe;

    // Pendientes del periodo
    private BigDecimal creditosClientePendientes = BigDecimal.ZERO;
    /**
     * Primitive counts default to 0, so an unset count and a real zero look the same.
     */
    private long creditosVencidos;
    private BigDecimal deudaProveedorPendiente = BigDecimal.ZERO;
    private long comprasCreditoPendientes;
    private long diferidosPendientes;
    private long cajasAbiertasEnPeriodo;
    private long facturasMes;
    private long facturasSinAlegra;
    private BigDecimal cobradoEfectivo = BigDecimal.ZERO;
    private BigDecimal cobradoNequi = BigDecimal.ZERO;
    private BigDecimal cobradoBancos = BigDecimal.ZERO;

    /**
     * Starts as an empty mutable list that callers can add to; setChecklist replaces it, and a
     * null list here makes isPuedeCerrar throw NullPointerException when it streams it.
     */
    private List<ItemChecklist> checklist = new ArrayList<>();
    /**
     * Past closings for display; nothing in this class reads it.
     */
    private List<CierrePeriodo> historial = new ArrayList<>();

    /**
     * One checklist condition: a label, whether it passed, and a detail text; the no-argument
     * constructor plus setters and the three-argument constructor give the same result.
     */
    public static class ItemChecklist {
        private String texto;
        private boolean ok;
        private String detalle;

        public ItemChecklist() {}

        public ItemChecklist(String texto, boolean ok, String detalle) {
            this.texto = texto;
            this.ok = ok;
            this.detalle = detalle;
        }

        public String getTexto() { return texto; }
        public void setTexto(String texto) { this.texto = texto; }
        public boolean isOk() { return ok; }
        public void setOk(boolean ok) { this.ok = ok; }
        public String getDetalle() { return detalle; }
        public void setDetalle(String detalle) { this.detalle = detalle; }
    }

    public YearMonth getPeriodo() { return periodo; }
    public void setPeriodo(YearMonth periodo) { this.periodo = periodo; }

    public LocalDate getDesde() { return desde; }
    public void setDesde(LocalDate desde) { this.desde = desde; }

    public LocalDate getHasta() { return hasta; }
    public void setHasta(LocalDate hasta) { this.hasta = hasta; }

    public MonedaContable getMoneda() { return moneda; }
    public void setMoneda(MonedaContable moneda) { this.moneda = moneda; }

    public boolean isCerrado() { return cerrado; }
    public void setCerrado(boolean cerrado) { this.cerrado = cerrado; }

    public CierrePeriodo getCierre() { return cierre; }
    public void setCierre(CierrePeriodo cierre) { this.cierre = cierre; }

    public InformeFinancieroDto getInforme() { return informe; }
    public void setInforme(InformeFinancieroDto informe) { this.informe = informe; }

    public BigDecimal getCreditosClientePendientes() { return creditosClientePendientes; }
    public void setCreditosClientePendientes(BigDecimal creditosClientePendientes) { this.creditosClientePendientes = creditosClientePendientes; }

    public long getCreditosVencidos() { return creditosVencidos; }
    public void setCreditosVencidos(long creditosVencidos) { this.creditosVencidos = creditosVencidos; }

    public BigDecimal getDeudaProveedorPendiente() { return deudaProveedorPendiente; }
    public void setDeudaProveedorPendiente(BigDecimal deudaProveedorPendiente) { this.deudaProveedorPendiente = deudaProveedorPendiente; }

    public long getComprasCreditoPendientes() { return comprasCreditoPendientes; }
    public void setComprasCreditoPendientes(long comprasCreditoPendientes) { this.comprasCreditoPendientes = comprasCreditoPendientes; }

    public long getDiferidosPendientes() { return diferidosPendientes; }
    public void setDiferidosPendientes(long diferidosPendientes) { this.diferidosPendientes = diferidosPendientes; }

    public long getCajasAbiertasEnPeriodo() { return cajasAbiertasEnPeriodo; }
    public void setCajasAbiertasEnPeriodo(long cajasAbiertasEnPeriodo) { this.cajasAbiertasEnPeriodo = cajasAbiertasEnPeriodo; }

    public long getFacturasMes() { return facturasMes; }
    public void setFacturasMes(long facturasMes) { this.facturasMes = facturasMes; }

    public long getFacturasSinAlegra() { return facturasSinAlegra; }
    public void setFacturasSinAlegra(long facturasSinAlegra) { this.facturasSinAlegra = facturasSinAlegra; }

    public BigDecimal getCobradoEfectivo() { return cobradoEfectivo; }
    public void setCobradoEfectivo(BigDecimal cobradoEfectivo) { this.cobradoEfectivo = cobradoEfectivo; }

    public BigDecimal getCobradoNequi() { return cobradoNequi; }
    public void setCobradoNequi(BigDecimal cobradoNequi) { this.cobradoNequi = cobradoNequi; }

    public BigDecimal getCobradoBancos() { return cobradoBancos; }
    public void setCobradoBancos(BigDecimal cobradoBancos) { this.cobradoBancos = cobradoBancos; }

    public List<ItemChecklist> getChecklist() { return checklist; }
    public void setChecklist(List<ItemChecklist> checklist) { this.checklist = checklist; }

    public List<CierrePeriodo> getHistorial() { return historial; }
    public void setHistorial(List<CierrePeriodo> historial) { this.historial = historial; }

    /**
     * Returns true only when the period is not closed and every checklist item is ok. allMatch on
     * an empty list is true, so an open period with no items can be closed; with items {ok, ok,
     * not ok} the result is false, and once cerrado is true the result is false whatever the items
     * say.
     */
    public boolean isPuedeCerrar() {
        return !cerrado && checklist.stream().allMatch(ItemChecklist::isOk);
    }
}

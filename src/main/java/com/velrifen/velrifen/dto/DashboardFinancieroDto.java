/*
 * Holds the figures of a financial dashboard: today's totals, month and year accumulations split
 * by payment method, available balances per account with an initial/collected/spent breakdown,
 * month and year totals, pending credits and external debt, recent movements and chart series. A
 * caller sets each value through setters; getDisponibleTotal is the one value computed here, from
 * the four available balances. Two pairs of fields act as aliases, because each setter of the pair
 * writes both fields: ingresosMes with ingresosTotalesMes, and saldoMes with beneficioNetoMes.
 * Amounts default to zero and series to empty immutable lists from List.of(), while
 * objetivoVentas, ultimosMovimientos and deudaExternaHistorial start null.
 */
package com.velrifen.velrifen.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class DashboardFinancieroDto {

    // Bloque "Hoy"
    private BigDecimal ventasDia = BigDecimal.ZERO;
    private BigDecimal ingresosDia = BigDecimal.ZERO;
    private BigDecimal gastosDia = BigDecimal.ZERO;
    private BigDecimal totalDia = BigDecimal.ZERO;
    /**
     * Separate from disponibleEfectivo; no code here links the two.
     */
    private BigDecimal dineroCaja = BigDecimal.ZERO;
    private BigDecimal efectivoDia = BigDecimal.ZERO;
    private BigDecimal tarjetaDia = BigDecimal.ZERO;
    private BigDecimal nequiDia = BigDecimal.ZERO;

    // Bloque "Acumulado del mes" (por método de pago)
    private BigDecimal efectivoMes = BigDecimal.ZERO;
    private BigDecimal tarjetaMes = BigDecimal.ZERO;
    private BigDecimal nequiMes = BigDecimal.ZERO;

    // Bloque "Acumulado del año" (por método de pago)
    private BigDecimal efectivoAnio = BigDecimal.ZERO;
    private BigDecimal tarjetaAnio = BigDecimal.ZERO;
    private BigDecimal nequiAnio = BigDecimal.ZERO;

    // Saldos disponibles por método de pago
    private BigDecimal disponibleEfectivo = BigDecimal.ZERO;
    /**
     * These four balances are the only inputs of getDisponibleTotal, so changing any of them
     * changes the total on the next call.
     */
    private BigDecimal disponibleCajaMayor = BigDecimal.ZERO;
    private BigDecimal disponibleNequi = BigDecimal.ZERO;
    private BigDecimal disponibleBancos = BigDecimal.ZERO;

    // Desglose del disponible en Nequi y en caja mayor
    private BigDecimal nequiInicial = BigDecimal.ZERO;
    /**
     * The breakdown values are stored on their own; nothing here checks that inicial plus cobrado
     * minus gastado matches disponibleNequi, disponibleCajaMayor or disponibleBancos.
     */
    private BigDecimal nequiCobrado = BigDecimal.ZERO;
    private BigDecimal nequiGastado = BigDecimal.ZERO;
    private BigDecimal cajaMayorInicial = BigDecimal.ZERO;
    private BigDecimal cajaMayorCobrado = BigDecimal.ZERO;
    private BigDecimal cajaMayorGastado = BigDecimal.ZERO;

    // Desglose del disponible en bancos
    private BigDecimal bancosInicial = BigDecimal.ZERO;
    /**
     * Same independence as the Nequi breakdown: disponibleBancos is not derived from these three
     * values.
     */
    private BigDecimal bancosCobrado = BigDecimal.ZERO;
    private BigDecimal bancosGastado = BigDecimal.ZERO;

    // Totales del mes
    private BigDecimal ventasMes = BigDecimal.ZERO;
    private BigDecimal ingresosMes = BigDecimal.ZERO;
    private BigDecimal gastosMes = BigDecimal.ZERO;
    private BigDecimal saldoMes = BigDecimal.ZERO;       // = beneficioNetoMes

    /**
     * Alias of ingresosMes: setIngresosMes and setIngresosTotalesMes each write both fields, so
     * they always hold the last value given to either setter.
     */
    private BigDecimal ingresosTotalesMes = BigDecimal.ZERO;
    /**
     * Independent of ingresosMes and ventasMes; no setter here copies it elsewhere.
     */
    private BigDecimal cobrosPosMes = BigDecimal.ZERO;
    /**
     * Alias of saldoMes, written together with it by setSaldoMes and setBeneficioNetoMes.
     */
    private BigDecimal beneficioNetoMes = BigDecimal.ZERO;

    private BigDecimal ventasAnio = BigDecimal.ZERO;
    private BigDecimal ingresosAnio = BigDecimal.ZERO;
    private BigDecimal gastosAnio = BigDecimal.ZERO;
    /**
     * Stored as given, not computed from ingresosAnio and gastosAnio.
     */
    private BigDecimal saldoAnio = BigDecimal.ZERO;

    // Pendientes
    private BigDecimal creditosPendientes = BigDecimal.ZERO;
    private BigDecimal deudaExternaPendiente = BigDecimal.ZERO;

    /**
     * Primitive count, 0 until set.
     */
    private long facturasEmitidasMes;

    /**
     * Null until set, unlike the amount fields, so readers meet null when no sales target was
     * supplied.
     */
    private ObjetivoVentasDto objetivoVentas;

    /**
     * Null until set; each map's keys are whatever the producer puts in, since this class never
     * reads them.
     */
    private List<Map<String, Object>> ultimosMovimientos;

    // Historial de deuda externa
    private List<Map<String, Object>> deudaExternaHistorial;
    /**
     * Defaults to true and is not updated when deudaExternaHistorial is set, so a caller that
     * supplies history also sets this flag to false.
     */
    private boolean deudaExternaSinMovimientos = true;

    // Series para la gráfica
    private List<String> serieLabels = List.of();
    /**
     * The series default to List.of(), which is immutable, so callers replace them through setters
     * rather than adding to them; nothing checks that their sizes match serieLabels.
     */
    private List<BigDecimal> serieIngresos = List.of();
    private List<BigDecimal> serieSalidas = List.of();
    private List<BigDecimal> serieVentas = List.of();

    // Histórico mensual / anual
    private List<String> histMesLabels = List.of();
    private List<String> histAnioLabels = List.of();
    /**
     * Nested lists with no size check against histAnioLabels or histMesLabels; both default to an
     * empty immutable list.
     */
    private List<List<BigDecimal>> histCobradoPorAnio = List.of();
    private List<List<BigDecimal>> histVentasPorAnio = List.of();

    public BigDecimal getVentasDia() { return ventasDia; }
    public void setVentasDia(BigDecimal ventasDia) { this.ventasDia = ventasDia; }

    public BigDecimal getIngresosDia() { return ingresosDia; }
    public void setIngresosDia(BigDecimal ingresosDia) { this.ingresosDia = ingresosDia; }

    public BigDecimal getGastosDia() { return gastosDia; }
    public void setGastosDia(BigDecimal gastosDia) { this.gastosDia = gastosDia; }

    public BigDecimal getTotalDia() { return totalDia; }
    public void setTotalDia(BigDecimal totalDia) { this.totalDia = totalDia; }

    public BigDecimal getDineroCaja() { return dineroCaja; }
    public void setDineroCaja(BigDecimal dineroCaja) { this.dineroCaja = dineroCaja; }

    public BigDecimal getEfectivoDia() { return efectivoDia; }
    public void setEfectivoDia(BigDecimal efectivoDia) { this.efectivoDia = efectivoDia; }

    public BigDecimal getTarjetaDia() { return tarjetaDia; }
    public void setTarjetaDia(BigDecimal tarjetaDia) { this.tarjetaDia = tarjetaDia; }

    public BigDecimal getNequiDia() { return nequiDia; }
    public void setNequiDia(BigDecimal nequiDia) { this.nequiDia = nequiDia; }

    public BigDecimal getEfectivoMes() { return efectivoMes; }
    public void setEfectivoMes(BigDecimal efectivoMes) { this.efectivoMes = efectivoMes; }

    public BigDecimal getTarjetaMes() { return tarjetaMes; }
    public void setTarjetaMes(BigDecimal tarjetaMes) { this.tarjetaMes = tarjetaMes; }

    public BigDecimal getNequiMes() { return nequiMes; }
    public void setNequiMes(BigDecimal nequiMes) { this.nequiMes = nequiMes; }

    public BigDecimal getEfectivoAnio() { return efectivoAnio; }
    public void setEfectivoAnio(BigDecimal efectivoAnio) { this.efectivoAnio = efectivoAnio; }

    public BigDecimal getTarjetaAnio() { return tarjetaAnio; }
    public void setTarjetaAnio(BigDecimal tarjetaAnio) { this.tarjetaAnio = tarjetaAnio; }

    public BigDecimal getNequiAnio() { return nequiAnio; }
    public void setNequiAnio(BigDecimal nequiAnio) { this.nequiAnio = nequiAnio; }

    public BigDecimal getDisponibleEfectivo() { return disponibleEfectivo; }
    public void setDisponibleEfectivo(BigDecimal disponibleEfectivo) { this.disponibleEfectivo = disponibleEfectivo; }

    public BigDecimal getDisponibleCajaMayor() { return disponibleCajaMayor; }
    public void setDisponibleCajaMayor(BigDecimal disponibleCajaMayor) { this.disponibleCajaMayor = disponibleCajaMayor; }

    public BigDecimal getDisponibleNequi() { return disponibleNequi; }
    public void setDisponibleNequi(BigDecimal disponibleNequi) { this.disponibleNequi = disponibleNequi; }

    public BigDecimal getDisponibleBancos() { return disponibleBancos; }
    public void setDisponibleBancos(BigDecimal disponibleBancos) { this.disponibleBancos = disponibleBancos; }

    public BigDecimal getNequiInicial() { return nequiInicial; }
    public void setNequiInicial(BigDecimal nequiInicial) { this.nequiInicial = nequiInicial; }
    public BigDecimal getNequiCobrado() { return nequiCobrado; }
    public void setNequiCobrado(BigDecimal nequiCobrado) { this.nequiCobrado = nequiCobrado; }
    public BigDecimal getNequiGastado() { return nequiGastado; }
    public void setNequiGastado(BigDecimal nequiGastado) { this.nequiGastado = nequiGastado; }

    public BigDecimal getBancosInicial() { return bancosInicial; }
    public void setBancosInicial(BigDecimal bancosInicial) { this.bancosInicial = bancosInicial; }
    public BigDecimal getBancosCobrado() { return bancosCobrado; }
    public void setBancosCobrado(BigDecimal bancosCobrado) { this.bancosCobrado = bancosCobrado; }
    public BigDecimal getBancosGastado() { return bancosGastado; }
    public void setBancosGastado(BigDecimal bancosGastado) { this.bancosGastado = bancosGastado; }

    public BigDecimal getCajaMayorInicial() { return cajaMayorInicial; }
    public void setCajaMayorInicial(BigDecimal cajaMayorInicial) { this.cajaMayorInicial = cajaMayorInicial; }
    public BigDecimal getCajaMayorCobrado() { return cajaMayorCobrado; }
    public void setCajaMayorCobrado(BigDecimal cajaMayorCobrado) { this.cajaMayorCobrado = cajaMayorCobrado; }
    public BigDecimal getCajaMayorGastado() { return cajaMayorGastado; }
    public void setCajaMayorGastado(BigDecimal cajaMayorGastado) { this.cajaMayorGastado = cajaMayorGastado; }

    /**
     * Computed on each call rather than stored, passing each balance through nz so a null from a
     * setter counts as zero. Example: efectivo 100, caja mayor null, Nequi 50, bancos 200 gives
     * 100 + 0 + 50 + 200 = 350.
     */
    public BigDecimal getDisponibleTotal() {
        return nz(disponibleEfectivo).add(nz(disponibleCajaMayor)).add(nz(disponibleNequi)).add(nz(disponibleBancos));
    }

    /**
     * Needed because the setters accept null and BigDecimal.add throws on a null argument.
     */
    private static BigDecimal nz(BigDecimal v) { return v != null ? v : BigDecimal.ZERO; }

    public BigDecimal getVentasMes() { return ventasMes; }
    public void setVentasMes(BigDecimal ventasMes) { this.ventasMes = ventasMes; }

    public BigDecimal getIngresosMes() { return ingresosMes; }
    /**
     * Also overwrites ingresosTotalesMes; for example setIngresosMes(500) then
     * setIngresosTotalesMes(700) leaves both fields at 700.
     */
    public void setIngresosMes(BigDecimal ingresosMes) { this.ingresosMes = ingresosMes; this.ingresosTotalesMes = ingresosMes; }

    public BigDecimal getGastosMes() { return gastosMes; }
    public void setGastosMes(BigDecimal gastosMes) { this.gastosMes = gastosMes; }

    public BigDecimal getSaldoMes() { return saldoMes; }
    /**
     * Also overwrites beneficioNetoMes, so both getters return the value last set through either
     * setter.
     */
    public void setSaldoMes(BigDecimal saldoMes) { this.saldoMes = saldoMes; this.beneficioNetoMes = saldoMes; }

    public BigDecimal getIngresosTotalesMes() { return ingresosTotalesMes; }
    /**
     * Mirror of setIngresosMes: writes ingresosMes too, keeping the alias pair equal.
     */
    public void setIngresosTotalesMes(BigDecimal ingresosTotalesMes) { this.ingresosTotalesMes = ingresosTotalesMes; this.ingresosMes = ingresosTotalesMes; }

    public BigDecimal getCobrosPosMes() { return cobrosPosMes; }
    public void setCobrosPosMes(BigDecimal cobrosPosMes) { this.cobrosPosMes = cobrosPosMes; }

    public BigDecimal getBeneficioNetoMes() { return beneficioNetoMes; }
    /**
     * Mirror of setSaldoMes: writes saldoMes too, so the order of the two setter calls decides the
     * final value.
     */
    public void setBeneficioNetoMes(BigDecimal beneficioNetoMes) { this.beneficioNetoMes = beneficioNetoMes; this.saldoMes = beneficioNetoMes; }

    public BigDecimal getVentasAnio() { return ventasAnio; }
    public void setVentasAnio(BigDecimal ventasAnio) { this.ventasAnio = ventasAnio; }

    public BigDecimal getIngresosAnio() { return ingresosAnio; }
    public void setIngresosAnio(BigDecimal ingresosAnio) { this.ingresosAnio = ingresosAnio; }

    public BigDecimal getGastosAnio() { return gastosAnio; }
    public void setGastosAnio(BigDecimal gastosAnio) { this.gastosAnio = gastosAnio; }

    public BigDecimal getSaldoAnio() { return saldoAnio; }
    public void setSaldoAnio(BigDecimal saldoAnio) { this.saldoAnio = saldoAnio; }

    public BigDecimal getCreditosPendientes() { return creditosPendientes; }
    public void setCreditosPendientes(BigDecimal creditosPendientes) { this.creditosPendientes = creditosPendientes; }

    public BigDecimal getDeudaExternaPendiente() { return deudaExternaPendiente; }
    public void setDeudaExternaPendiente(BigDecimal deudaExternaPendiente) { this.deudaExternaPendiente = deudaExternaPendiente; }

    public long getFacturasEmitidasMes() { return facturasEmitidasMes; }
    public void setFacturasEmitidasMes(long facturasEmitidasMes) { this.facturasEmitidasMes = facturasEmitidasMes; }

    public ObjetivoVentasDto getObjetivoVentas() { return objetivoVentas; }
    public void setObjetivoVentas(ObjetivoVentasDto objetivoVentas) { this.objetivoVentas = objetivoVentas; }

    public List<Map<String, Object>> getUltimosMovimientos() { return ultimosMovimientos; }
    public void setUltimosMovimientos(List<Map<String, Object>> ultimosMovimientos) { this.ultimosMovimientos = ultimosMovimientos; }

    public List<Map<String, Object>> getDeudaExternaHistorial() { return deudaExternaHistorial; }
    public void setDeudaExternaHistorial(List<Map<String, Object>> deudaExternaHistorial) { this.deudaExternaHistorial = deudaExternaHistorial; }

    public boolean isDeudaExternaSinMovimientos() { return deudaExternaSinMovimientos; }
    /**
     * Plain flag setter; it does not inspect deudaExternaHistorial.
     */
    public void setDeudaExternaSinMovimientos(boolean deudaExternaSinMovimientos) { this.deudaExternaSinMovimientos = deudaExternaSinMovimientos; }

    public List<String> getSerieLabels() { return serieLabels; }
    /**
     * Replaces the label list; the ingresos, salidas and ventas series are set separately and can
     * have different lengths.
     */
    public void setSerieLabels(List<String> serieLabels) { this.serieLabels = serieLabels; }

    public List<BigDecimal> getSerieIngresos() { return serieIngresos; }
    public void setSerieIngresos(List<BigDecimal> serieIngresos) { this.serieIngresos = serieIngresos; }

    public List<BigDecimal> getSerieSalidas() { return serieSalidas; }
    public void setSerieSalidas(List<BigDecimal> serieSalidas) { this.serieSalidas = serieSalidas; }

    public List<BigDecimal> getSerieVentas() { return serieVentas; }
    public void setSerieVentas(List<BigDecimal> serieVentas) { this.serieVentas = serieVentas; }

    public List<String> getHistMesLabels() { return histMesLabels; }
    public void setHistMesLabels(List<String> histMesLabels) { this.histMesLabels = histMesLabels; }

    public List<String> getHistAnioLabels() { return histAnioLabels; }
    public void setHistAnioLabels(List<String> histAnioLabels) { this.histAnioLabels = histAnioLabels; }

    public List<List<BigDecimal>> getHistCobradoPorAnio() { return histCobradoPorAnio; }
    public void setHistCobradoPorAnio(List<List<BigDecimal>> histCobradoPorAnio) { this.histCobradoPorAnio = histCobradoPorAnio; }

    public List<List<BigDecimal>> getHistVentasPorAnio() { return histVentasPorAnio; }
    public void setHistVentasPorAnio(List<List<BigDecimal>> histVentasPorAnio) { this.histVentasPorAnio = histVentasPorAnio; }
}

/*
 * Carries a month's sales-target figures: cost inputs, the resulting target, progress so far and
 * per-day targets, all expressed in one currency. Nothing is computed in this class; every value
 * is set by the caller through plain setters that store what they receive, null included. Amounts
 * start at BigDecimal.ZERO, the int counters start at 0 and moneda starts at COP.
 */
package com.velrifen.velrifen.dto;

import com.velrifen.velrifen.model.contabilidad.MonedaContable;

import java.math.BigDecimal;

/** Estimación de objetivo de ventas del mes. */
public class ObjetivoVentasDto {

    /**
     * Defaults to COP, so the amounts are labelled COP unless the caller sets another currency.
     */
    private MonedaContable moneda = MonedaContable.COP;

    /**
     * The wage base and its multiplier are stored separately. Their product is not computed here,
     * so any payroll figure that depends on them has to be worked out and set by the caller.
     */
    private BigDecimal salarioMinimo = BigDecimal.ZERO;
    private BigDecimal multiplicadorSueldos = BigDecimal.ZERO;
    private BigDecimal gastosFijos = BigDecimal.ZERO;
    private BigDecimal costesVariables = BigDecimal.ZERO;
    private BigDecimal costeMaterialMes = BigDecimal.ZERO;
    /**
     * Stored as given, not summed from gastosFijos, costesVariables and costeMaterialMes. Changing
     * one of those does not update this total.
     */
    private BigDecimal costosTotales = BigDecimal.ZERO;
    private BigDecimal beneficioObjetivo = BigDecimal.ZERO;
    /**
     * The monthly target is an input to this class. Keeping it consistent with costosTotales and
     * beneficioObjetivo is the job of whoever fills the object.
     */
    private BigDecimal objetivoVentasMes = BigDecimal.ZERO;
    private BigDecimal margenRestante = BigDecimal.ZERO;

    private BigDecimal ventasMes = BigDecimal.ZERO;
    /**
     * Set independently of ventasMes and objetivoVentasMes. A caller that updates sales must also
     * refresh this value and the percentage.
     */
    private BigDecimal faltante = BigDecimal.ZERO;
    /**
     * Held as an int, so only whole percentages survive. It reads 0 until set.
     */
    private int porcentajeCumplimiento;

    /**
     * Two per-day targets: an average over the whole month and one over the days that remain.
     * Neither is divided out here.
     */
    private BigDecimal objetivoVentasDiaPromedio = BigDecimal.ZERO;
    private BigDecimal objetivoVentasDiaRestante = BigDecimal.ZERO;
    private BigDecimal ventasDia = BigDecimal.ZERO;
    /**
     * Both day counts start at 0 until set. Code that divides a remaining amount by
     * diasRestantesMes has to handle that zero case.
     */
    private int diasDelMes;
    private int diasRestantesMes;

    public MonedaContable getMoneda() { return moneda; }
    public void setMoneda(MonedaContable moneda) { this.moneda = moneda; }

    public BigDecimal getSalarioMinimo() { return salarioMinimo; }
    public void setSalarioMinimo(BigDecimal salarioMinimo) { this.salarioMinimo = salarioMinimo; }

    public BigDecimal getMultiplicadorSueldos() { return multiplicadorSueldos; }
    public void setMultiplicadorSueldos(BigDecimal multiplicadorSueldos) { this.multiplicadorSueldos = multiplicadorSueldos; }

    public BigDecimal getGastosFijos() { return gastosFijos; }
    public void setGastosFijos(BigDecimal gastosFijos) { this.gastosFijos = gastosFijos; }

    public BigDecimal getCostesVariables() { return costesVariables; }
    public void setCostesVariables(BigDecimal costesVariables) { this.costesVariables = costesVariables; }

    public BigDecimal getCosteMaterialMes() { return costeMaterialMes; }
    public void setCosteMaterialMes(BigDecimal costeMaterialMes) { this.costeMaterialMes = costeMaterialMes; }

    public BigDecimal getCostosTotales() { return costosTotales; }
    public void setCostosTotales(BigDecimal costosTotales) { this.costosTotales = costosTotales; }

    public BigDecimal getBeneficioObjetivo() { return beneficioObjetivo; }
    public void setBeneficioObjetivo(BigDecimal beneficioObjetivo) { this.beneficioObjetivo = beneficioObjetivo; }

    public BigDecimal getObjetivoVentasMes() { return objetivoVentasMes; }
    public void setObjetivoVentasMes(BigDecimal objetivoVentasMes) { this.objetivoVentasMes = objetivoVentasMes; }

    public BigDecimal getMargenRestante() { return margenRestante; }
    public void setMargenRestante(BigDecimal margenRestante) { this.margenRestante = margenRestante; }

    public BigDecimal getVentasMes() { return ventasMes; }
    public void setVentasMes(BigDecimal ventasMes) { this.ventasMes = ventasMes; }

    public BigDecimal getFaltante() { return faltante; }
    public void setFaltante(BigDecimal faltante) { this.faltante = faltante; }

    public int getPorcentajeCumplimiento() { return porcentajeCumplimiento; }
    public void setPorcentajeCumplimiento(int porcentajeCumplimiento) { this.porcentajeCumplimiento = porcentajeCumplimiento; }

    public BigDecimal getObjetivoVentasDiaPromedio() { return objetivoVentasDiaPromedio; }
    public void setObjetivoVentasDiaPromedio(BigDecimal objetivoVentasDiaPromedio) { this.objetivoVentasDiaPromedio = objetivoVentasDiaPromedio; }

    public BigDecimal getObjetivoVentasDiaRestante() { return objetivoVentasDiaRestante; }
    public void setObjetivoVentasDiaRestante(BigDecimal objetivoVentasDiaRestante) { this.objetivoVentasDiaRestante = objetivoVentasDiaRestante; }

    public BigDecimal getVentasDia() { return ventasDia; }
    public void setVentasDia(BigDecimal ventasDia) { this.ventasDia = ventasDia; }

    public int getDiasDelMes() { return diasDelMes; }
    public void setDiasDelMes(int diasDelMes) { this.diasDelMes = diasDelMes; }

    public int getDiasRestantesMes() { return diasRestantesMes; }
    public void setDiasRestantesMes(int diasRestantesMes) { this.diasRestantesMes = diasRestantesMes; }
}

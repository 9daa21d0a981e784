/*
 * Groups product profitability rows under one category name and stores that category's totals and
 * percentage shares. All values are set from outside; none of the totals is summed from filas
 * here. Amount totals start at zero, while the two percentages start as null.
 */
package com.velrifen.velrifen.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RentabilidadCategoriaDto {

    private String categoria;
    /**
     * Starts as an empty list. The getter returns the live list, so rows can be appended through
     * it.
     */
    private List<RentabilidadProductoFilaDto> filas = new ArrayList<>();
    /**
     * Kept as an int count, separate from the rows. It does not change when rows are added or
     * removed.
     */
    private int cantidadTotal;
    private BigDecimal costoTotal = BigDecimal.ZERO;
    private BigDecimal ventaTotal = BigDecimal.ZERO;
    private BigDecimal beneficioTotal = BigDecimal.ZERO;
    /**
     * Unlike the totals, the two percentages have no default and stay null until set. Readers must
     * handle null here, for example for a category that was never computed.
     */
    private BigDecimal porcentajeCosto;
    private BigDecimal porcentajeBeneficio;

    public String getCategoria() { return categoria; }
    public void setCategoria(String categoria) { this.categoria = categoria; }
    public List<RentabilidadProductoFilaDto> getFilas() { return filas; }
    public void setFilas(List<RentabilidadProductoFilaDto> filas) { this.filas = filas; }
    public int getCantidadTotal() { return cantidadTotal; }
    public void setCantidadTotal(int cantidadTotal) { this.cantidadTotal = cantidadTotal; }
    public BigDecimal getCostoTotal() { return costoTotal; }
    public void setCostoTotal(BigDecimal costoTotal) { this.costoTotal = costoTotal; }
    public BigDecimal getVentaTotal() { return ventaTotal; }
    public void setVentaTotal(BigDecimal ventaTotal) { this.ventaTotal = ventaTotal; }
    public BigDecimal getBeneficioTotal() { return beneficioTotal; }
    public void setBeneficioTotal(BigDecimal beneficioTotal) { this.beneficioTotal = beneficioTotal; }
    public BigDecimal getPorcentajeCosto() { return porcentajeCosto; }
    public void setPorcentajeCosto(BigDecimal porcentajeCosto) { this.porcentajeCosto = porcentajeCosto; }
    public BigDecimal getPorcentajeBeneficio() { return porcentajeBeneficio; }
    public void setPorcentajeBeneficio(BigDecimal porcentajeBeneficio) { this.porcentajeBeneficio = porcentajeBeneficio; }
}

/*
 * Holds a product profitability report for a date range. It carries both a flat list of product
 * rows and a list of per-category groups, plus grand totals and percentage shares. Everything is
 * filled by the caller; no total or percentage is computed here. Amount totals start at zero and
 * the two percentages start as null.
 */
package com.velrifen.velrifen.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class RentabilidadProductosDto {

    private LocalDate desde;
    private LocalDate hasta;
    /**
     * The flat rows and the category groups are separate lists. Nothing here keeps the rows in
     * filas consistent with the rows inside each category, so a change to one list is not
     * reflected in the other.
     */
    private List<RentabilidadProductoFilaDto> filas = new ArrayList<>();
    private List<RentabilidadCategoriaDto> categorias = new ArrayList<>();
    /**
     * Grand totals stored as given. They are not summed from filas or categorias here.
     */
    private BigDecimal costoTotal = BigDecimal.ZERO;
    private BigDecimal ventaTotal = BigDecimal.ZERO;
    private BigDecimal beneficioTotal = BigDecimal.ZERO;
    /**
     * A count of products that the report marks as lacking a cost. It stays 0 until the caller
     * sets it.
     */
    private int productosSinCosto;
    private int cantidadTotal;
    /**
     * These have no default and remain null until set. This differs from the amount totals, which
     * start at zero.
     */
    private BigDecimal porcentajeCosto;
    private BigDecimal porcentajeBeneficio;

    public LocalDate getDesde() { return desde; }
    public void setDesde(LocalDate desde) { this.desde = desde; }
    public LocalDate getHasta() { return hasta; }
    public void setHasta(LocalDate hasta) { this.hasta = hasta; }
    /**
     * Returns the live list, not a copy. Rows appended through this getter go directly into the
     * report.
     */
    public List<RentabilidadProductoFilaDto> getFilas() { return filas; }
    public void setFilas(List<RentabilidadProductoFilaDto> filas) { this.filas = filas; }
    public List<RentabilidadCategoriaDto> getCategorias() { return categorias; }
    public void setCategorias(List<RentabilidadCategoriaDto> categorias) { this.categorias = categorias; }
    public BigDecimal getCostoTotal() { return costoTotal; }
    public void setCostoTotal(BigDecimal costoTotal) { this.costoTotal = costoTotal; }
    public BigDecimal getVentaTotal() { return ventaTotal; }
    public void setVentaTotal(BigDecimal ventaTotal) { this.ventaTotal = ventaTotal; }
    public BigDecimal getBeneficioTotal() { return beneficioTotal; }
    public void setBeneficioTotal(BigDecimal beneficioTotal) { this.beneficioTotal = beneficioTotal; }
    public int getProductosSinCosto() { return productosSinCosto; }
    public void setProductosSinCosto(int productosSinCosto) { this.productosSinCosto = productosSinCosto; }
    public int getCantidadTotal() { return cantidadTotal; }
    public void setCantidadTotal(int cantidadTotal) { this.cantidadTotal = cantidadTotal; }
    public BigDecimal getPorcentajeCosto() { return porcentajeCosto; }
    public void setPorcentajeCosto(BigDecimal porcentajeCosto) { this.porcentajeCosto = porcentajeCosto; }
    public BigDecimal getPorcentajeBeneficio() { return porcentajeBeneficio; }
    public void setPorcentajeBeneficio(BigDecimal porcentajeBeneficio) { this.porcentajeBeneficio = porcentajeBeneficio; }
}

/*
 * One row of a product profitability report: the product and its category, units sold, total cost
 * and total sales, profit, the cost and profit percentages, and a flag for a missing cost. Every
 * value is set by the caller; none is computed here.
 */
package com.velrifen.velrifen.dto;

import java.math.BigDecimal;

public class RentabilidadProductoFilaDto {

    private Long productoId;
    private String producto;
    private String categoria;
    private int cantidad;
    /**
     * The totals start at BigDecimal.ZERO, so callers that accumulate can add to them without a
     * null check.
     */
    private BigDecimal costoTotal = BigDecimal.ZERO;
    private BigDecimal ventaTotal = BigDecimal.ZERO;
    private BigDecimal beneficio = BigDecimal.ZERO;
    /**
     * The percentages have no default and stay null until set, unlike the totals.
     */
    private BigDecimal porcentajeCosto;
    private BigDecimal porcentajeBeneficio;
    /**
     * A separate flag is needed because costoTotal defaults to zero, and zero alone cannot show
     * whether a cost was ever recorded.
     */
    private boolean sinCostoRegistrado;

    public Long getProductoId() { return productoId; }
    public void setProductoId(Long productoId) { this.productoId = productoId; }
    public String getProducto() { return producto; }
    public void setProducto(String producto) { this.producto = producto; }
    public String getCategoria() { return categoria; }
    public void setCategoria(String categoria) { this.categoria = categoria; }
    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }
    public BigDecimal getCostoTotal() { return costoTotal; }
    public void setCostoTotal(BigDecimal costoTotal) { this.costoTotal = costoTotal; }
    public BigDecimal getVentaTotal() { return ventaTotal; }
    public void setVentaTotal(BigDecimal ventaTotal) { this.ventaTotal = ventaTotal; }
    public BigDecimal getBeneficio() { return beneficio; }
    public void setBeneficio(BigDecimal beneficio) { this.beneficio = beneficio; }
    public BigDecimal getPorcentajeCosto() { return porcentajeCosto; }
    public void setPorcentajeCosto(BigDecimal porcentajeCosto) { this.porcentajeCosto = porcentajeCosto; }
    public BigDecimal getPorcentajeBeneficio() { return porcentajeBeneficio; }
    public void setPorcentajeBeneficio(BigDecimal porcentajeBeneficio) { this.porcentajeBeneficio = porcentajeBeneficio; }
    public boolean isSinCostoRegistrado() { return sinCostoRegistrado; }
    public void setSinCostoRegistrado(boolean sinCostoRegistrado) { this.sinCostoRegistrado = sinCostoRegistrado; }
}

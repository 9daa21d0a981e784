/*
 * Persists one invoice line: description, quantity, unit price and subtotal, tied to its Factura.
 * It is the owning side of Factura.lineas.
 */
package com.velrifen.velrifen.model.contabilidad;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * Línea de una factura.
 */
@Entity
@Table(name = "linea_factura")
public class LineaFactura {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side and required, so factura must be set before saving; adding the line to the
     * invoice's list alone does not set it.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Factura factura;

    @Column(nullable = false, length = 500)
    private String descripcion;

    /**
     * Defaults to 1. The int accepts zero or negative values as given.
     */
    private int cantidad = 1;

    @Column(precision = 14, scale = 2)
    private BigDecimal precioUnitario = BigDecimal.ZERO;

    /**
     * Stored as given. This class never multiplies cantidad by precioUnitario, so changing either
     * one leaves subtotal as it was.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal subtotal = BigDecimal.ZERO;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Factura getFactura() { return factura; }
    public void setFactura(Factura factura) { this.factura = factura; }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }
    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }
    public BigDecimal getPrecioUnitario() { return precioUnitario; }
    public void setPrecioUnitario(BigDecimal precioUnitario) { this.precioUnitario = precioUnitario; }
    public BigDecimal getSubtotal() { return subtotal; }
    public void setSubtotal(BigDecimal subtotal) { this.subtotal = subtotal; }
}

/*
 * Persists one line of a sale: an optional catalog product, a required description, a product
 * type, quantity, unit price and subtotal. Many lines point to one Venta, and the line owns that
 * link.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.catalogo.Producto;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * Línea (producto o servicio) de una venta.
 */
@Entity
@Table(name = "linea_venta")
public class LineaVenta {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required owning side of the link to Venta; loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Venta venta;

    /**
     * Optional catalog product, fetched eagerly. The required descripcion lets a line describe an
     * item that has no product.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private Producto producto;

    @Column(nullable = false, length = 500)
    private String descripcion;

    /**
     * Stored by constant name; the mapping allows a null tipo.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    private TipoProductoVenta tipo;

    /**
     * Defaults to 1, and values are kept as given.
     */
    private int cantidad = 1;

    @Column(precision = 14, scale = 2)
    private BigDecimal precioUnitario = BigDecimal.ZERO;

    /**
     * Not derived. With cantidad 2 and precioUnitario 30000.00, subtotal stays 0 until someone
     * sets it.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal subtotal = BigDecimal.ZERO;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Venta getVenta() { return venta; }
    public void setVenta(Venta venta) { this.venta = venta; }
    public Producto getProducto() { return producto; }
    public void setProducto(Producto producto) { this.producto = producto; }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }
    public TipoProductoVenta getTipo() { return tipo; }
    public void setTipo(TipoProductoVenta tipo) { this.tipo = tipo; }
    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }
    public BigDecimal getPrecioUnitario() { return precioUnitario; }
    public void setPrecioUnitario(BigDecimal precioUnitario) { this.precioUnitario = precioUnitario; }
    public BigDecimal getSubtotal() { return subtotal; }
    public void setSubtotal(BigDecimal subtotal) { this.subtotal = subtotal; }
}

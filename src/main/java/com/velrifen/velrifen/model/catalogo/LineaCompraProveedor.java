/*
 * Represents, as a JPA entity, one line of a supplier purchase with its product, quantity, unit
 * cost and subtotal. It is the owning side of the link to CompraProveedor, so its compra field
 * decides which purchase the row belongs to.
 */
package com.velrifen.velrifen.model.catalogo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * Línea de una compra a proveedor: producto, cantidad y coste.
 */
@Entity
@Table(name = "linea_compra_proveedor")
public class LineaCompraProveedor {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and loaded lazily. It must be set before saving, as CompraProveedor.addLinea does,
     * or the not-null compra_id column is violated.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "compra_id", nullable = false)
    private CompraProveedor compra;

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "producto_id", nullable = false)
    private Producto producto;

    /**
     * Primitive int that defaults to 0. No range check is made here, so zero or negative
     * quantities are not rejected.
     */
    private int cantidad;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal costoUnitario;

    /**
     * Stored, not computed: 3 units at 20.00 give 60.00 only if the caller sets that value.
     */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal subtotal;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public CompraProveedor getCompra() { return compra; }
    public void setCompra(CompraProveedor compra) { this.compra = compra; }
    public Producto getProducto() { return producto; }
    public void setProducto(Producto producto) { this.producto = producto; }
    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }
    public BigDecimal getCostoUnitario() { return costoUnitario; }
    public void setCostoUnitario(BigDecimal costoUnitario) { this.costoUnitario = costoUnitario; }
    public BigDecimal getSubtotal() { return subtotal; }
    public void setSubtotal(BigDecimal subtotal) { this.subtotal = subtotal; }
}

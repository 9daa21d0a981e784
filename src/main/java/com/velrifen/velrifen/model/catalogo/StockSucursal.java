/*
 * Holds the quantity of one product in one branch. The unique constraint on producto_id and
 * sucursal_id allows at most one row per product and branch pair. A second insert for the same
 * pair is rejected by the database, so changing a branch's stock means updating the existing row.
 */
package com.velrifen.velrifen.model.catalogo;

import com.velrifen.velrifen.model.Sucursal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * Existencias de un producto en una sede.
 */
@Entity
@Table(name = "stock_sucursal",
        uniqueConstraints = @UniqueConstraint(name = "uk_stock_prod_sede", columnNames = {"producto_id", "sucursal_id"}))
public class StockSucursal {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Both this link and sucursal are required and load eagerly, so every loaded row brings its
    // product and branch with it.
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "producto_id", nullable = false)
    private Producto producto;

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "sucursal_id", nullable = false)
    private Sucursal sucursal;

    // Starts at 0 and is a plain int; the class sets no lower bound, so a negative value would be
    // stored as given.
    @Column(nullable = false)
    private int cantidad = 0;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Producto getProducto() { return producto; }
    public void setProducto(Producto producto) { this.producto = producto; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }
}

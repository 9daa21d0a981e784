/*
 * Stores one inventory movement of a product at a branch as a JPA entity, recording the reason,
 * the quantity moved and the stock level before and after. The product is required. The user, the
 * branch and the other branch of a transfer are optional many-to-one links that load eagerly, so
 * reading a movement also loads them. The source document is kept as a loose id plus a type string
 * rather than a mapped relation.
 */
package com.velrifen.velrifen.model.catalogo;

import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Movimiento de inventario (kardex) de un producto en una sede.
 */
@Entity
@Table(name = "movimiento_stock")
public class MovimientoStock {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required both in JPA (optional = false) and in the column, so every movement must point to
     * an existing product before it is persisted.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "producto_id", nullable = false)
    private Producto producto;

    /**
     * Nullable, so a movement can be stored without knowing who made it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_id")
    private Usuario usuario;

    /** Sede cuyo stock cambia. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    /** En un traspaso, la otra sede (destino de la salida u origen de la entrada). */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_destino_id")
    private Sucursal sucursalDestino;

    /**
     * Required, and this class gives it no default, so the caller must set it before persisting.
     */
    @Column(nullable = false)
    private LocalDateTime fechaHora;

    /**
     * Stored as the constant's name in a column of at most 30 characters, so renaming a constant
     * of MotivoMovimientoStock orphans rows that already hold the old name.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private MotivoMovimientoStock motivo;

    /**
     * A primitive int, so it is persisted as 0 when never set rather than null.
     */
    private int cantidad;

    /**
     * Nothing in this class ties stockAnterior, cantidad and stockPosterior together; all three
     * are stored exactly as set.
     */
    private int stockAnterior;

    private int stockPosterior;

    @Column(length = 500)
    private String notas;

    /** Id del documento origen (venta, compra, traspaso). */
    private Long referenciaId;

    /**
     * Pairs with referenciaId to say which kind of document the id belongs to; because neither is
     * a JPA relation, the database does not check that the referenced row exists.
     */
    @Column(length = 30)
    private String referenciaTipo;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Producto getProducto() { return producto; }
    public void setProducto(Producto producto) { this.producto = producto; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
    public Sucursal getSucursalDestino() { return sucursalDestino; }
    public void setSucursalDestino(Sucursal sucursalDestino) { this.sucursalDestino = sucursalDestino; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public MotivoMovimientoStock getMotivo() { return motivo; }
    public void setMotivo(MotivoMovimientoStock motivo) { this.motivo = motivo; }
    public int getCantidad() { return cantidad; }
    public void setCantidad(int cantidad) { this.cantidad = cantidad; }
    public int getStockAnterior() { return stockAnterior; }
    public void setStockAnterior(int stockAnterior) { this.stockAnterior = stockAnterior; }
    public int getStockPosterior() { return stockPosterior; }
    public void setStockPosterior(int stockPosterior) { this.stockPosterior = stockPosterior; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public Long getReferenciaId() { return referenciaId; }
    public void setReferenciaId(Long referenciaId) { this.referenciaId = referenciaId; }
    public String getReferenciaTipo() { return referenciaTipo; }
    public void setReferenciaTipo(String referenciaTipo) { this.referenciaTipo = referenciaTipo; }
}

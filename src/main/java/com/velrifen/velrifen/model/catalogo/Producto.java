/*
 * Maps a catalogue product or service to the producto table, with one row for each shape and
 * colour variant. The row holds a sale price and an optional cost, a sale type, and an optional
 * stock total with a minimum level. When stock is null, the product is not tracked in inventory.
 * An active flag and a creation timestamp round out the row, and the class computes nothing
 * itself.
 */
package com.velrifen.velrifen.model.catalogo;

import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Producto o servicio del catálogo; cada variante de forma y color es un registro.
 */
@Entity
@Table(name = "producto")
public class Producto {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Código de barras compartido por las variantes de un mismo modelo. */
    @Column(length = 80)
    private String codigo;

    /**
     * Along with codigoColor, tells apart the variants that share the same codigo; neither column
     * is unique or required.
     */
    @Column(length = 80)
    private String codigoForma;

    @Column(length = 80)
    private String codigoColor;

    /**
     * The only required text column, limited to 160 characters.
     */
    @Column(nullable = false, length = 160)
    private String nombre;

    @Column(length = 1000)
    private String descripcion;

    @Column(length = 255)
    private String fotoUrl;

    /**
     * Stored by enum name and nullable, so a product may have no sale type.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    private TipoProductoVenta tipo;

    /**
     * Required, with precision 14 and scale 2: at most 12 digits before the decimal point, for
     * example 999999999999.99, and values are kept to two decimals.
     */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal precio;

    /**
     * Optional, unlike precio, so code that reads it must handle null.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal precioCosto;

    /** Stock total de todas las sedes; null = sin control de inventario. */
    private Integer stock;

    /**
     * An Integer like stock, so null means no minimum has been set, which is different from a
     * minimum of 0.
     */
    private Integer stockMinimo;

    /**
     * A new Producto built in Java starts active; the default does not apply to rows inserted
     * outside JPA.
     */
    private boolean activo = true;

    /**
     * Nothing in this class fills this in, so it stays null unless the creator sets it.
     */
    private LocalDateTime fechaCreacion;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCodigo() { return codigo; }
    public void setCodigo(String codigo) { this.codigo = codigo; }
    public String getCodigoForma() { return codigoForma; }
    public void setCodigoForma(String codigoForma) { this.codigoForma = codigoForma; }
    public String getCodigoColor() { return codigoColor; }
    public void setCodigoColor(String codigoColor) { this.codigoColor = codigoColor; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }
    public String getFotoUrl() { return fotoUrl; }
    public void setFotoUrl(String fotoUrl) { this.fotoUrl = fotoUrl; }
    public TipoProductoVenta getTipo() { return tipo; }
    public void setTipo(TipoProductoVenta tipo) { this.tipo = tipo; }
    public BigDecimal getPrecio() { return precio; }
    public void setPrecio(BigDecimal precio) { this.precio = precio; }
    public BigDecimal getPrecioCosto() { return precioCosto; }
    public void setPrecioCosto(BigDecimal precioCosto) { this.precioCosto = precioCosto; }
    public Integer getStock() { return stock; }
    public void setStock(Integer stock) { this.stock = stock; }
    public Integer getStockMinimo() { return stockMinimo; }
    public void setStockMinimo(Integer stockMinimo) { this.stockMinimo = stockMinimo; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
    public LocalDateTime getFechaCreacion() { return fechaCreacion; }
    public void setFechaCreacion(LocalDateTime fechaCreacion) { this.fechaCreacion = fechaCreacion; }
}

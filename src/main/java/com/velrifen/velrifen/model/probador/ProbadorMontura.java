/*
 * JPA entity for a frame in the virtual try-on catalogue: its code and names, appearance,
 * measurements in millimetres, price and availability flags. It has no behaviour beyond accessors.
 */
package com.velrifen.velrifen.model.probador;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * Montura del catálogo del Probador Virtual, con sus medidas en milímetros.
 */
@Entity
@Table(name = "probador_montura")
public class ProbadorMontura {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and at most 40 characters, so inserting a second frame with the same code fails.
     */
    @Column(nullable = false, unique = true, length = 40)
    private String codigo;

    @Column(nullable = false)
    private String nombre;

    private String marca;

    private String modelo;

    @Column(length = 30)
    private String forma;

    @Column(length = 30)
    private String color;

    private String imagenUrl;

    /**
     * The four measurements are nullable Integers in whole millimetres, so a frame can be stored
     * with only some of them known.
     */
    private Integer frameWidthMm;

    private Integer lensWidthMm;

    private Integer bridgeWidthMm;

    private Integer templeLengthMm;

    /**
     * New instances default to "unisex"; the column holds at most 20 characters.
     */
    @Column(length = 20)
    private String genero = "unisex";

    /**
     * Precision 12 with scale 2 allows up to 10 integer digits. The price starts at zero rather
     * than null.
     */
    @Column(precision = 12, scale = 2)
    private BigDecimal precio = BigDecimal.ZERO;

    /**
     * Both flags are primitives defaulting to true, so a new frame is in stock and active until
     * set otherwise, and neither can be null.
     */
    private boolean stock = true;

    private boolean activo = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCodigo() { return codigo; }
    public void setCodigo(String codigo) { this.codigo = codigo; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getMarca() { return marca; }
    public void setMarca(String marca) { this.marca = marca; }
    public String getModelo() { return modelo; }
    public void setModelo(String modelo) { this.modelo = modelo; }
    public String getForma() { return forma; }
    public void setForma(String forma) { this.forma = forma; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getImagenUrl() { return imagenUrl; }
    public void setImagenUrl(String imagenUrl) { this.imagenUrl = imagenUrl; }
    public Integer getFrameWidthMm() { return frameWidthMm; }
    public void setFrameWidthMm(Integer frameWidthMm) { this.frameWidthMm = frameWidthMm; }
    public Integer getLensWidthMm() { return lensWidthMm; }
    public void setLensWidthMm(Integer lensWidthMm) { this.lensWidthMm = lensWidthMm; }
    public Integer getBridgeWidthMm() { return bridgeWidthMm; }
    public void setBridgeWidthMm(Integer bridgeWidthMm) { this.bridgeWidthMm = bridgeWidthMm; }
    public Integer getTempleLengthMm() { return templeLengthMm; }
    public void setTempleLengthMm(Integer templeLengthMm) { this.templeLengthMm = templeLengthMm; }
    public String getGenero() { return genero; }
    public void setGenero(String genero) { this.genero = genero; }
    public BigDecimal getPrecio() { return precio; }
    public void setPrecio(BigDecimal precio) { this.precio = precio; }
    public boolean isStock() { return stock; }
    public void setStock(boolean stock) { this.stock = stock; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
}

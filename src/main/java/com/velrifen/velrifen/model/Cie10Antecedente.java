/*
 * Maps a catalogue entry to table cie10antecedente with a code, a description, a free-text
 * category and an active flag; it has no behaviour beyond its accessors.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Antecedente médico del catálogo CIE-10.
 */
@Entity
@Table(name = "cie10antecedente")
public class Cie10Antecedente {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The column lengths cap the code at 20 characters and the description at 500. The category
     * uses the provider's default length.
     */
    @Column(length = 20)
    private String codigo;

    @Column(length = 500)
    private String descripcion;

    private String categoria;

    /**
     * New entries start active.
     */
    private boolean activo = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCodigo() { return codigo; }
    public void setCodigo(String codigo) { this.codigo = codigo; }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }
    public String getCategoria() { return categoria; }
    public void setCategoria(String categoria) { this.categoria = categoria; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
}

/*
 * JPA entity in table brigada_excepcion that ties one date to a sucursal; it has no logic beyond
 * its accessors.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDate;

/**
 * Día en que no se aplica la brigada recurrente de una sucursal.
 */
@Entity
@Table(name = "brigada_excepcion")
public class BrigadaExcepcion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The date is a required column. No uniqueness per sucursal is declared here.
     */
    @Column(nullable = false)
    private LocalDate fecha;

    /**
     * Lazy fetch: the Sucursal is loaded on first access, which needs an open persistence context.
     * The join column is not declared non-null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public LocalDate getFecha() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha = fecha; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
}

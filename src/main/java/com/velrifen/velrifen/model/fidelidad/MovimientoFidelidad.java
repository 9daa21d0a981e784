/*
 * JPA entity for one line in a loyalty account's points history. It records the owning account,
 * the kind of movement, the points moved, the balance left afterwards, an optional reason and sale
 * id, and a timestamp. It holds data only and computes nothing, so whoever creates it must fill in
 * every non-null column before persisting.
 */
package com.velrifen.velrifen.model.fidelidad;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Línea del historial de puntos de una cuenta de fidelidad.
 */
@Entity
@Table(name = "movimiento_fidelidad")
public class MovimientoFidelidad {

    /**
     * Assigned by the database identity column on insert, so it stays null until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required at both the JPA and the column level; persisting without an account fails.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "cuenta_id", nullable = false)
    private CuentaFidelidad cuenta;

    /**
     * Stored as the constant's name, so renaming a constant breaks rows already saved with the old
     * name.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private TipoMovimientoFidelidad tipo;

    @Column(nullable = false)
    private Integer puntos;

    /**
     * A snapshot of the account balance after this movement, set by the caller; nothing here
     * recomputes it from puntos.
     */
    @Column(nullable = false)
    private Integer saldoResultante;

    @Column(length = 255)
    private String concepto;

    /**
     * A bare sale id, not a relation, so it is nullable and not checked against any sale.
     */
    private Long ventaId;

    /**
     * Defaults to the time the object is built; a value loaded from the database replaces it.
     */
    @Column(nullable = false)
    private LocalDateTime fechaHora = LocalDateTime.now();

    public Long getId() {
        return id;
    }

    public CuentaFidelidad getCuenta() {
        return cuenta;
    }

    public void setCuenta(CuentaFidelidad cuenta) {
        this.cuenta = cuenta;
    }

    public TipoMovimientoFidelidad getTipo() {
        return tipo;
    }

    public void setTipo(TipoMovimientoFidelidad tipo) {
        this.tipo = tipo;
    }

    public Integer getPuntos() {
        return puntos;
    }

    public void setPuntos(Integer puntos) {
        this.puntos = puntos;
    }

    public Integer getSaldoResultante() {
        return saldoResultante;
    }

    public void setSaldoResultante(Integer saldoResultante) {
        this.saldoResultante = saldoResultante;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public Long getVentaId() {
        return ventaId;
    }

    public void setVentaId(Long ventaId) {
        this.ventaId = ventaId;
    }

    public LocalDateTime getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(LocalDateTime fechaHora) {
        this.fechaHora = fechaHora;
    }
}

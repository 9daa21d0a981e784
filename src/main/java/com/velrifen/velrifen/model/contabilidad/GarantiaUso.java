/*
 * Records one claim handled under a sale warranty: the day and moment, the reason, the review
 * text, the user who attended it and a free-text state. Each use must point to a GarantiaVenta,
 * and several uses can pile up against the same warranty.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.Usuario;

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
import java.time.LocalDateTime;

/**
 * Uso (reclamación atendida) de una garantía de venta.
 */
@Entity
@Table(name = "garantia_uso")
public class GarantiaUso {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required, through optional=false and a non-null garantia_venta_id, so a use cannot be saved
     * without its warranty. Loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "garantia_venta_id", nullable = false)
    private GarantiaVenta garantiaVenta;

    /**
     * Both fecha and fechaHora are non-null columns and nothing in this class fills them, so the
     * caller must set both before saving.
     */
    @Column(nullable = false)
    private LocalDate fecha;

    @Column(nullable = false)
    private LocalDateTime fechaHora;

    @Column(nullable = false, length = 500)
    private String motivo;

    /**
     * Required column of unbounded TEXT for the review write-up.
     */
    @Column(nullable = false, columnDefinition = "TEXT")
    private String revision;

    /**
     * Optional user, loaded eagerly with each use.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_id")
    private Usuario usuario;

    /**
     * Plain text up to 30 characters rather than an enum, so the mapping accepts any value in that
     * length.
     */
    @Column(nullable = false, length = 30)
    private String estado;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public GarantiaVenta getGarantiaVenta() { return garantiaVenta; }
    public void setGarantiaVenta(GarantiaVenta garantiaVenta) { this.garantiaVenta = garantiaVenta; }
    public LocalDate getFecha() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha = fecha; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public String getMotivo() { return motivo; }
    public void setMotivo(String motivo) { this.motivo = motivo; }
    public String getRevision() { return revision; }
    public void setRevision(String revision) { this.revision = revision; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public String getEstado() { return estado; }
    public void setEstado(String estado) { this.estado = estado; }
}

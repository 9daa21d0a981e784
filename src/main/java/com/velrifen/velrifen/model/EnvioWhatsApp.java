/*
 * JPA entity logging one WhatsApp send attempt: the kind of message, the destination phone,
 * whether it was sent or failed with an error text, when it happened, and which user triggered it.
 * referenciaId is a bare number rather than a relation, so the record it identifies depends on
 * tipo.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Registro de un envío por WhatsApp.
 */
@Entity
@Table(name = "envio_whatsapp")
public class EnvioWhatsApp {

    /**
     * Both enums are stored by constant name, so constants can be reordered or appended freely,
     * but renaming one orphans existing rows.
     */
    public enum TipoEnvio { RECIBO_FACTURA, COMPROBANTE_ABONO, PRUEBA, ENLACE_CITA, MANUAL, GIFT_CARD }
    public enum EstadoEnvio { ENVIADO, ERROR }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** ID del registro enviado según el tipo. */
    private Long referenciaId;

    @Enumerated(EnumType.STRING)
    private TipoEnvio tipo;

    @Column(length = 20)
    private String telefonoDestino;

    @Enumerated(EnumType.STRING)
    private EstadoEnvio estado;

    /**
     * Column holds up to 500 characters of error text.
     */
    @Column(length = 500)
    private String mensajeError;

    /**
     * Filled from the local clock when the object is created, not when it is persisted.
     */
    private LocalDateTime fechaHora = LocalDateTime.now();

    @ManyToOne
    private Usuario usuario;

    public Long getId() { return id; }
    public Long getReferenciaId() { return referenciaId; }
    public void setReferenciaId(Long referenciaId) { this.referenciaId = referenciaId; }
    public TipoEnvio getTipo() { return tipo; }
    public void setTipo(TipoEnvio tipo) { this.tipo = tipo; }
    public String getTelefonoDestino() { return telefonoDestino; }
    public void setTelefonoDestino(String telefonoDestino) { this.telefonoDestino = telefonoDestino; }
    public EstadoEnvio getEstado() { return estado; }
    public void setEstado(EstadoEnvio estado) { this.estado = estado; }
    public String getMensajeError() { return mensajeError; }
    public void setMensajeError(String mensajeError) { this.mensajeError = mensajeError; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
}

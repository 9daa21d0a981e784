/*
 * JPA entity for one sync change event: which entity and record it concerns, the operation, its
 * JSON payload, and delivery bookkeeping such as state, timestamps, attempt count and last error.
 * A new instance starts as a pending UPSERT stamped with the current time and zero attempts.
 */
package com.velrifen.velrifen.sync.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Evento de cambio pendiente de enviar (EDGE) o ya recibido (CLOUD) en la sincronización.
 */
@Entity
@Table(name = "sync_outbox")
public class SyncOutbox {

    /** Estado de envío del evento. */
    public enum Estado { PENDIENTE, ENVIADO }

    /** Operación que representa el evento. */
    public enum Operacion { UPSERT, DELETE }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The column is unique, so the database rejects a second row with the same eventoId.
     */
    @Column(nullable = false, unique = true, length = 80)
    private String eventoId;

    @Column(nullable = false, length = 40)
    private String entidad;

    /**
     * Nullable and stored as text of up to 80 characters, so ids that are not numbers also fit.
     */
    @Column(length = 80)
    private String entidadId;

    /**
     * Enums are stored by name, so reordering the constants is harmless but renaming one leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private Operacion operacion = Operacion.UPSERT;

    /**
     * LONGTEXT lets the payload go beyond ordinary VARCHAR sizes.
     */
    @Column(columnDefinition = "LONGTEXT")
    private String payloadJson;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private Estado estado = Estado.PENDIENTE;

    /**
     * Set when the Java object is built, not when the row is inserted.
     */
    @Column(nullable = false)
    private Instant creadoEn = Instant.now();

    /**
     * Has no default, so it stays null until set.
     */
    private Instant enviadoEn;

    private int intentos;

    /**
     * The column holds at most 400 characters.
     */
    @Column(length = 400)
    private String ultimoError;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getEventoId() { return eventoId; }
    public void setEventoId(String eventoId) { this.eventoId = eventoId; }
    public String getEntidad() { return entidad; }
    public void setEntidad(String entidad) { this.entidad = entidad; }
    public String getEntidadId() { return entidadId; }
    public void setEntidadId(String entidadId) { this.entidadId = entidadId; }
    public Operacion getOperacion() { return operacion; }
    public void setOperacion(Operacion operacion) { this.operacion = operacion; }
    public String getPayloadJson() { return payloadJson; }
    public void setPayloadJson(String payloadJson) { this.payloadJson = payloadJson; }
    public Estado getEstado() { return estado; }
    public void setEstado(Estado estado) { this.estado = estado; }
    public Instant getCreadoEn() { return creadoEn; }
    public void setCreadoEn(Instant creadoEn) { this.creadoEn = creadoEn; }
    public Instant getEnviadoEn() { return enviadoEn; }
    public void setEnviadoEn(Instant enviadoEn) { this.enviadoEn = enviadoEn; }
    public int getIntentos() { return intentos; }
    public void setIntentos(int intentos) { this.intentos = intentos; }
    public String getUltimoError() { return ultimoError; }
    public void setUltimoError(String ultimoError) { this.ultimoError = ultimoError; }
}

/*
 * Stores one internal chat message as a JPA entity, with a timestamp and a read flag. Sender and
 * receiver are linked by plain user ids rather than mapped relations.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Mensaje del chat interno entre dos usuarios.
 */
@Entity
@Table(name = "mensaje")
public class Mensaje {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Raw id only, so this entity maps no foreign key or join to a user; the same holds for
     * receptorId.
     */
    private Long emisorId;

    private Long receptorId;

    @Column(columnDefinition = "TEXT")
    private String contenido;

    /**
     * Set to the creation time of each new instance. When JPA loads a saved row, the stored value
     * replaces it.
     */
    private LocalDateTime fechaHora = LocalDateTime.now();

    /**
     * Starts false for every new message and changes only through setLeido.
     */
    private boolean leido = false;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getEmisorId() { return emisorId; }
    public void setEmisorId(Long emisorId) { this.emisorId = emisorId; }
    public Long getReceptorId() { return receptorId; }
    public void setReceptorId(Long receptorId) { this.receptorId = receptorId; }
    public String getContenido() { return contenido; }
    public void setContenido(String contenido) { this.contenido = contenido; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public boolean isLeido() { return leido; }
    public void setLeido(boolean leido) { this.leido = leido; }
}

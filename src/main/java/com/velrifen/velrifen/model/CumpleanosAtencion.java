/*
 * Records, as a JPA entity, one handling of a patient's birthday in a given year: the action
 * taken, an optional gift card id, who did it and when. The patient link and the year are required
 * columns. Nothing here makes patient plus year unique, so one patient can have several records
 * for the same year.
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

import java.time.LocalDateTime;

/**
 * Registro de cómo se atendió el cumpleaños de un paciente en un año (gift, felicitación u omitido).
 */
@Entity
@Table(name = "cumpleanos_atencion")
public class CumpleanosAtencion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "paciente_id", nullable = false)
    private Paciente paciente;

    @Column(nullable = false)
    private Integer anio;

    /**
     * Required free text of at most 30 characters. The type itself does not restrict which action
     * values are stored.
     */
    @Column(length = 30, nullable = false)
    private String accion;

    /**
     * Holds only the gift card id, not a mapped relation, so no join or foreign key is created for
     * it.
     */
    private Long giftCardId;

    @Column(length = 100)
    private String usuarioUsername;

    private LocalDateTime fechaAtencion;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }
    public Integer getAnio() { return anio; }
    public void setAnio(Integer anio) { this.anio = anio; }
    public String getAccion() { return accion; }
    public void setAccion(String accion) { this.accion = accion; }
    public Long getGiftCardId() { return giftCardId; }
    public void setGiftCardId(Long giftCardId) { this.giftCardId = giftCardId; }
    public String getUsuarioUsername() { return usuarioUsername; }
    public void setUsuarioUsername(String usuarioUsername) { this.usuarioUsername = usuarioUsername; }
    public LocalDateTime getFechaAtencion() { return fechaAtencion; }
    public void setFechaAtencion(LocalDateTime fechaAtencion) { this.fechaAtencion = fechaAtencion; }
}

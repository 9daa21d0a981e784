/*
 * JPA entity for an appointment in table cita. It keeps the patient's name, phone and document in
 * its own text columns, next to an optional link to a Paciente, together with the date, time,
 * reason, a state enum and the sucursal. Spring's DateTimeFormat annotations let form fields bind
 * to the date and time.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalTime;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Cita de la agenda (o hueco bloqueado como ocupado).
 */
@Entity
@Table(name = "cita")
public class Cita {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The name, phone and document are stored on the appointment itself, and the paciente join
     * column is not declared non-null, so an appointment can exist without a linked Paciente.
     */
    @Column(length = 200)
    private String nombrePaciente;

    @Column(length = 40)
    private String telefono;

    @Column(length = 40)
    private String documento;

    /**
     * The date and time bind from ISO-formatted request text, and neither column is declared
     * non-null.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate fecha;

    @DateTimeFormat(iso = DateTimeFormat.ISO.TIME)
    private LocalTime hora;

    @Column(length = 500)
    private String motivo;

    /**
     * Stored by enum name, so renaming an EstadoCita constant leaves existing rows with values
     * that no longer match. Names are capped at 40 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    private EstadoCita estado;

    /**
     * Both associations load eagerly with each appointment, and neither join column is declared
     * non-null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "paciente_id")
    private Paciente paciente;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombrePaciente() { return nombrePaciente; }
    public void setNombrePaciente(String nombrePaciente) { this.nombrePaciente = nombrePaciente; }
    public String getTelefono() { return telefono; }
    public void setTelefono(String telefono) { this.telefono = telefono; }
    public String getDocumento() { return documento; }
    public void setDocumento(String documento) { this.documento = documento; }
    public LocalDate getFecha() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha = fecha; }
    public LocalTime getHora() { return hora; }
    public void setHora(LocalTime hora) { this.hora = hora; }
    public String getMotivo() { return motivo; }
    public void setMotivo(String motivo) { this.motivo = motivo; }
    public EstadoCita getEstado() { return estado; }
    public void setEstado(EstadoCita estado) { this.estado = estado; }
    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
}

/*
 * Holds one row of a birthday calendar: who the patient is and how to reach them, the birth date,
 * the next birthday, how far away it is, the age to be reached, and an attention status with a
 * display label. It is a mutable bean filled by its caller and computes nothing itself, so its
 * fields agree with each other only as far as the caller makes them.
 */
package com.velrifen.velrifen.dto;

import java.time.LocalDate;

public class CumpleanosCalendarioFilaDto {

    private Long pacienteId;
    private String nombreCompleto;
    private String cc;
    private String telefono;
    private LocalDate fechaNacimiento;
    private LocalDate proximoCumpleanos;
    /**
     * These are primitive ints, so an unset value reads as 0 rather than null.
     */
    private int diasRestantes;
    private int edadQueCumple;
    /**
     * Primitive flag defaulting to false. It is set separately from diasRestantes, so the caller
     * must keep the two in step.
     */
    private boolean hoy;
    private String estadoAtencion;
    /**
     * The display text is held apart from estadoAtencion and is not derived from it here.
     */
    private String etiquetaEstado;

    public Long getPacienteId() { return pacienteId; }
    public void setPacienteId(Long pacienteId) { this.pacienteId = pacienteId; }
    public String getNombreCompleto() { return nombreCompleto; }
    public void setNombreCompleto(String nombreCompleto) { this.nombreCompleto = nombreCompleto; }
    public String getCc() { return cc; }
    public void setCc(String cc) { this.cc = cc; }
    public String getTelefono() { return telefono; }
    public void setTelefono(String telefono) { this.telefono = telefono; }
    public LocalDate getFechaNacimiento() { return fechaNacimiento; }
    public void setFechaNacimiento(LocalDate fechaNacimiento) { this.fechaNacimiento = fechaNacimiento; }
    public LocalDate getProximoCumpleanos() { return proximoCumpleanos; }
    public void setProximoCumpleanos(LocalDate proximoCumpleanos) { this.proximoCumpleanos = proximoCumpleanos; }
    public int getDiasRestantes() { return diasRestantes; }
    public void setDiasRestantes(int diasRestantes) { this.diasRestantes = diasRestantes; }
    public int getEdadQueCumple() { return edadQueCumple; }
    public void setEdadQueCumple(int edadQueCumple) { this.edadQueCumple = edadQueCumple; }
    public boolean isHoy() { return hoy; }
    public void setHoy(boolean hoy) { this.hoy = hoy; }
    public String getEstadoAtencion() { return estadoAtencion; }
    public void setEstadoAtencion(String estadoAtencion) { this.estadoAtencion = estadoAtencion; }
    public String getEtiquetaEstado() { return etiquetaEstado; }
    public void setEtiquetaEstado(String etiquetaEstado) { this.etiquetaEstado = etiquetaEstado; }
}

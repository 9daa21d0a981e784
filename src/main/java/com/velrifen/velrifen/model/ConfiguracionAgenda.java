/*
 * Persists, as a JPA entity, one branch's appointment calendar settings: opening and closing
 * times, an optional break window and the length of each appointment slot. All values are plain
 * fields with no validation. The order of the times and a positive slot length are left to whoever
 * fills them.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalTime;

/**
 * Horario de la agenda de citas de una sucursal (apertura, cierre, descanso y duración de cita).
 */
@Entity
@Table(name = "configuracion_agenda")
public class ConfiguracionAgenda {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Loaded eagerly, so the branch is present whenever a configuration is read. Nothing here
     * makes sucursal_id unique, so several configurations may reference one branch.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    private LocalTime horaApertura;

    private LocalTime horaCierre;

    /**
     * Defaults to false on a new instance. The break start and end are stored apart from this
     * flag, so turning it off keeps them.
     */
    private boolean descansoActivo;

    private LocalTime descansoInicio;

    private LocalTime descansoFin;

    /**
     * Slot length in minutes. As a primitive int it stays 0 until set, so a fresh instance has no
     * usable slot length.
     */
    private int minutosCita;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
    public LocalTime getHoraApertura() { return horaApertura; }
    public void setHoraApertura(LocalTime horaApertura) { this.horaApertura = horaApertura; }
    public LocalTime getHoraCierre() { return horaCierre; }
    public void setHoraCierre(LocalTime horaCierre) { this.horaCierre = horaCierre; }
    public boolean isDescansoActivo() { return descansoActivo; }
    public void setDescansoActivo(boolean descansoActivo) { this.descansoActivo = descansoActivo; }
    public LocalTime getDescansoInicio() { return descansoInicio; }
    public void setDescansoInicio(LocalTime descansoInicio) { this.descansoInicio = descansoInicio; }
    public LocalTime getDescansoFin() { return descansoFin; }
    public void setDescansoFin(LocalTime descansoFin) { this.descansoFin = descansoFin; }
    public int getMinutosCita() { return minutosCita; }
    public void setMinutosCita(int minutosCita) { this.minutosCita = minutosCita; }
}

/*
 * JPA entity for a weekly recurring block, made of one flag for each day from Monday to Saturday,
 * a start and end time, an active flag and an eagerly loaded sucursal. tieneAlgunDia and aplicaEn
 * turn the day flags into answers a scheduler can use, such as whether the block applies on a
 * given DayOfWeek.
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

import java.time.DayOfWeek;
import java.time.LocalTime;

/**
 * Brigada semanal fija (días de la semana y franja horaria) que bloquea huecos de la agenda.
 */
@Entity
@Table(name = "brigada_recurrente")
public class BrigadaRecurrente {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Eager fetch loads the sucursal with each row, so it can still be read after the persistence
     * context closes.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    /**
     * There is no Sunday flag; Sunday is handled in aplicaEn.
     */
    private boolean lunes;
    private boolean martes;
    private boolean miercoles;
    private boolean jueves;
    private boolean viernes;
    private boolean sabado;

    /**
     * Both times are required columns, but nothing here checks that horaDesde comes before
     * horaHasta.
     */
    @Column(nullable = false)
    private LocalTime horaDesde;

    @Column(nullable = false)
    private LocalTime horaHasta;

    /**
     * New instances start active.
     */
    private boolean activo = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
    public boolean isLunes() { return lunes; }
    public void setLunes(boolean lunes) { this.lunes = lunes; }
    public boolean isMartes() { return martes; }
    public void setMartes(boolean martes) { this.martes = martes; }
    public boolean isMiercoles() { return miercoles; }
    public void setMiercoles(boolean miercoles) { this.miercoles = miercoles; }
    public boolean isJueves() { return jueves; }
    public void setJueves(boolean jueves) { this.jueves = jueves; }
    public boolean isViernes() { return viernes; }
    public void setViernes(boolean viernes) { this.viernes = viernes; }
    public boolean isSabado() { return sabado; }
    public void setSabado(boolean sabado) { this.sabado = sabado; }
    public LocalTime getHoraDesde() { return horaDesde; }
    public void setHoraDesde(LocalTime horaDesde) { this.horaDesde = horaDesde; }
    public LocalTime getHoraHasta() { return horaHasta; }
    public void setHoraHasta(LocalTime horaHasta) { this.horaHasta = horaHasta; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }

    /**
     * True when at least one day flag is set. A rule with none set matches no day in aplicaEn.
     */
    public boolean tieneAlgunDia() {
        return lunes || martes || miercoles || jueves || viernes || sabado;
    }

    public boolean aplicaEn(DayOfWeek dia) {
        // A null day returns false rather than reaching the switch, which would throw a
        // NullPointerException.
        if (dia == null) {
            return false;
        }
        // Maps each DayOfWeek to its flag. For example, with only viernes set, aplicaEn(FRIDAY) is
        // true and aplicaEn(MONDAY) is false. All seven constants are covered, so no default
        // branch is needed.
        return switch (dia) {
            case MONDAY -> lunes;
            case TUESDAY -> martes;
            case WEDNESDAY -> miercoles;
            case THURSDAY -> jueves;
            case FRIDAY -> viernes;
            case SATURDAY -> sabado;
            // With no Sunday flag, Sunday never applies.
            case SUNDAY -> false;
        };
    }
}

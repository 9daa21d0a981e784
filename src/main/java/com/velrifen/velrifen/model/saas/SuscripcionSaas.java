/*
 * Links one OpticaSaas to one PlanSaas from a required start date, with an optional end date and
 * trial date, an origin, and an integer active marker. Both references are required. The plan is
 * loaded together with the subscription, while the shop is loaded lazily, so reading fields of
 * getOptica() needs an open persistence context. isActiva reads the same integer as getActiva,
 * treating only 1 as active.
 */
package com.velrifen.velrifen.model.saas;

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

/** Suscripción de una óptica a un plan. */
@Entity
@Table(name = "saas_suscripcion")
public class SuscripcionSaas {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "optica_id", nullable = false)
    private OpticaSaas optica;

    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    @JoinColumn(name = "plan_id", nullable = false)
    private PlanSaas plan;

    /**
     * The start date is required; fechaFin and trialHasta may be null.
     */
    @Column(nullable = false)
    private LocalDate fechaInicio;

    private LocalDate fechaFin;

    private LocalDate trialHasta;

    /**
     * Stored by name and defaults to MANUAL; 20 characters fit every OrigenSuscripcion constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private OrigenSuscripcion origen = OrigenSuscripcion.MANUAL;

    /**
     * Defaults to 1, which isActiva treats as active.
     */
    @Column(nullable = false)
    private Integer activa = 1;

    @Column(length = 500)
    private String notas;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public OpticaSaas getOptica() { return optica; }
    public void setOptica(OpticaSaas optica) { this.optica = optica; }

    public PlanSaas getPlan() { return plan; }
    public void setPlan(PlanSaas plan) { this.plan = plan; }

    public LocalDate getFechaInicio() { return fechaInicio; }
    public void setFechaInicio(LocalDate fechaInicio) { this.fechaInicio = fechaInicio; }

    public LocalDate getFechaFin() { return fechaFin; }
    public void setFechaFin(LocalDate fechaFin) { this.fechaFin = fechaFin; }

    public LocalDate getTrialHasta() { return trialHasta; }
    public void setTrialHasta(LocalDate trialHasta) { this.trialHasta = trialHasta; }

    public OrigenSuscripcion getOrigen() { return origen; }
    public void setOrigen(OrigenSuscripcion origen) { this.origen = origen; }

    public Integer getActiva() { return activa; }
    public void setActiva(Integer activa) { this.activa = activa; }
    /**
     * Null or any value other than 1 gives false.
     */
    public boolean isActiva() { return activa != null && activa == 1; }

    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
}

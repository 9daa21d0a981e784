/*
 * JPA entity holding a patient's loyalty point balance, with at most one account per patient.
 */
package com.velrifen.velrifen.model.fidelidad;

import com.velrifen.velrifen.model.Paciente;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

/**
 * Cuenta de puntos de fidelidad de un paciente.
 */
@Entity
@Table(name = "cuenta_fidelidad")
public class CuentaFidelidad {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The unique, non-null paciente_id column allows at most one account per patient and none
     * without a patient.
     */
    @OneToOne(optional = false)
    @JoinColumn(name = "paciente_id", nullable = false, unique = true)
    private Paciente paciente;

    /**
     * Starts at 0. The column rejects null, so set a number, never null.
     */
    @Column(nullable = false)
    private Integer saldoPuntos = 0;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }
    public Integer getSaldoPuntos() { return saldoPuntos; }
    public void setSaldoPuntos(Integer saldoPuntos) { this.saldoPuntos = saldoPuntos; }
}

/*
 * Holds, as a JPA entity, a license record: plan name, contract and expiry dates, permitted and
 * active user counts, installed version and an active flag. All fields are plain values with no
 * derived logic. Checks such as expiry against today, or active users against the permitted limit,
 * are not made in this class.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;

/**
 * Licencia de uso de la óptica: plan, vigencia, usuarios y versión instalada.
 */
@Entity
@Table(name = "licencia")
public class Licencia {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nombrePlan;

    private LocalDate fechaContratacion;

    private LocalDate fechaVencimiento;

    /**
     * Boxed Integer, so it can be null. No relation to usuariosActivos is enforced here.
     */
    private Integer usuariosPermitidos;

    private Integer usuariosActivos;

    private String version;

    /**
     * Defaults to true on a new instance and is independent of fechaVencimiento. A past expiry
     * date does not switch it off by itself.
     */
    private boolean activo = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombrePlan() { return nombrePlan; }
    public void setNombrePlan(String nombrePlan) { this.nombrePlan = nombrePlan; }
    public LocalDate getFechaContratacion() { return fechaContratacion; }
    public void setFechaContratacion(LocalDate fechaContratacion) { this.fechaContratacion = fechaContratacion; }
    public LocalDate getFechaVencimiento() { return fechaVencimiento; }
    public void setFechaVencimiento(LocalDate fechaVencimiento) { this.fechaVencimiento = fechaVencimiento; }
    public Integer getUsuariosPermitidos() { return usuariosPermitidos; }
    public void setUsuariosPermitidos(Integer usuariosPermitidos) { this.usuariosPermitidos = usuariosPermitidos; }
    public Integer getUsuariosActivos() { return usuariosActivos; }
    public void setUsuariosActivos(Integer usuariosActivos) { this.usuariosActivos = usuariosActivos; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
}

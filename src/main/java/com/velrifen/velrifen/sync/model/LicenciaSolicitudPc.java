/*
 * JPA entity logging each machine that has asked for activation, with one row per machine because
 * machineId is unique. It records the optional machine name, the last slug label used, and the
 * times of first and latest contact. Both timestamps are required columns and default to the
 * construction time, so a new row is valid without setting them.
 */
package com.velrifen.velrifen.sync.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Registro de PCs que intentaron activación (incluyen {@code tenantSlug=pendiente}).
 */
@Entity
@Table(name = "licencia_solicitud_pc",
        indexes = {
                @Index(name = "idx_licencia_solicitud_machine", columnList = "machineId", unique = true)
        })
public class LicenciaSolicitudPc {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Unique in both the column and the index, so repeat contacts from one machine must update its
    // existing row rather than insert another.
    @Column(nullable = false, length = 80, unique = true)
    private String machineId;

    @Column(length = 120)
    private String nombreEquipo;

    /** Última etiqueta usada en este equipo (p. ej. {@code pendiente}). */
    @Column(length = 64)
    private String tenantSlug;

    // Set at construction, and the stored value replaces it when a row is loaded.
    @Column(nullable = false)
    private Instant primerContacto = Instant.now();

    // Also defaults at construction, so a new row starts with both timestamps close together.
    // After that it only advances when the setter is called.
    @Column(nullable = false)
    private Instant ultimoContacto = Instant.now();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getNombreEquipo() {
        return nombreEquipo;
    }

    public void setNombreEquipo(String nombreEquipo) {
        this.nombreEquipo = nombreEquipo;
    }

    public String getTenantSlug() {
        return tenantSlug;
    }

    public void setTenantSlug(String tenantSlug) {
        this.tenantSlug = tenantSlug;
    }

    public Instant getPrimerContacto() {
        return primerContacto;
    }

    public void setPrimerContacto(Instant primerContacto) {
        this.primerContacto = primerContacto;
    }

    public Instant getUltimoContacto() {
        return ultimoContacto;
    }

    public void setUltimoContacto(Instant ultimoContacto) {
        this.ultimoContacto = ultimoContacto;
    }
}

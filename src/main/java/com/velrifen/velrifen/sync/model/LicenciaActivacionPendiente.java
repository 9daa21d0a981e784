/*
 * JPA entity holding an activation prepared for one machine: the tenant slug, sync token and cloud
 * URL to hand over, plus optional shop and machine names. The table allows one row per machine,
 * and the delivery state starts empty: reclamadaEn is null and entregada is false until they are
 * set. All members are plain accessors with no logic, so any rule about when a row is claimed or
 * delivered lives with the callers that set these fields.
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
 * Activación pendiente de entregar a una PC: {@code tenantSlug}, {@code syncToken} y URL cloud.
 */
@Entity
@Table(name = "licencia_activacion_pendiente",
        indexes = @Index(name = "idx_lic_act_machine", columnList = "machineId", unique = true))
public class LicenciaActivacionPendiente {

    /**
     * Filled by the database identity column on insert, so it is null on a new instance until it
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Declared unique both here and through the table index, so a second row for the same machine
     * violates the constraint instead of adding a new pending activation. Values longer than 80
     * characters do not fit the column.
     */
    @Column(nullable = false, length = 80, unique = true)
    private String machineId;

    /**
     * Required, up to 64 characters.
     */
    @Column(nullable = false, length = 64)
    private String tenantSlug;

    /**
     * Required, up to 128 characters.
     */
    @Column(nullable = false, length = 128)
    private String syncToken;

    /**
     * Required, up to 255 characters.
     */
    @Column(nullable = false, length = 255)
    private String cloudUrl;

    @Column(length = 120)
    private String nombreOptica;

    @Column(length = 120)
    private String nombreEquipo;

    /**
     * Set when the object is constructed in Java, not when it is inserted. Entities loaded from
     * the table get the stored value in place of this default.
     */
    @Column(nullable = false)
    private Instant creada = Instant.now();

    /**
     * Nullable with no default, so a null value means the activation has not been claimed yet.
     */
    private Instant reclamadaEn;

    /**
     * Primitive, so it is never null and starts as false.
     */
    @Column(nullable = false)
    private boolean entregada;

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

    public String getTenantSlug() {
        return tenantSlug;
    }

    public void setTenantSlug(String tenantSlug) {
        this.tenantSlug = tenantSlug;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }

    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    public String getNombreOptica() {
        return nombreOptica;
    }

    public void setNombreOptica(String nombreOptica) {
        this.nombreOptica = nombreOptica;
    }

    public String getNombreEquipo() {
        return nombreEquipo;
    }

    public void setNombreEquipo(String nombreEquipo) {
        this.nombreEquipo = nombreEquipo;
    }

    public Instant getCreada() {
        return creada;
    }

    public void setCreada(Instant creada) {
        this.creada = creada;
    }

    public Instant getReclamadaEn() {
        return reclamadaEn;
    }

    public void setReclamadaEn(Instant reclamadaEn) {
        this.reclamadaEn = reclamadaEn;
    }

    public boolean isEntregada() {
        return entregada;
    }

    public void setEntregada(boolean entregada) {
        this.entregada = entregada;
    }
}

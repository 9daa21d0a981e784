/*
 * JPA entity with one row per authorized machine, tied to a tenant only by its slug text. The
 * non-unique tenantSlug index supports listing the machines of a tenant. The unique machineId
 * means a machine can be registered under only one tenant at a time. New rows start active with
 * primeraActivacion set at construction, while the last verification and app version stay null
 * until set.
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
 * Un equipo (huella) autorizado para un tenant.
 */
@Entity
@Table(name = "licencia_nodo_local",
        indexes = {
                @Index(name = "idx_licencia_nodo_tenant", columnList = "tenantSlug"),
                @Index(name = "idx_licencia_nodo_machine", columnList = "machineId", unique = true)
        })
public class LicenciaNodoLocal {

    // Generated by the database identity column, so it is null until the first insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Plain text up to 64 characters with no mapped relation, so nothing at the entity level
    // checks that a matching tenant exists.
    @Column(nullable = false, length = 64)
    private String tenantSlug;

    // Unique through both the column flag and the table index, so the same machine cannot appear
    // twice, even under different tenants.
    @Column(nullable = false, length = 80, unique = true)
    private String machineId;

    @Column(length = 120)
    private String nombreEquipo;

    // Defaults to true. Turning it off keeps the row and its unique machine id rather than
    // deleting them.
    @Column(nullable = false)
    private boolean activo = true;

    // Set when the object is constructed, and replaced by the stored value when a row is loaded.
    @Column(nullable = false)
    private Instant primeraActivacion = Instant.now();

    // Null until a verification time is set.
    private Instant ultimaVerificacion;

    // Optional, up to 64 characters.
    @Column(length = 64)
    private String versionApp;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTenantSlug() {
        return tenantSlug;
    }

    public void setTenantSlug(String tenantSlug) {
        this.tenantSlug = tenantSlug;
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

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public Instant getPrimeraActivacion() {
        return primeraActivacion;
    }

    public void setPrimeraActivacion(Instant primeraActivacion) {
        this.primeraActivacion = primeraActivacion;
    }

    public Instant getUltimaVerificacion() {
        return ultimaVerificacion;
    }

    public void setUltimaVerificacion(Instant ultimaVerificacion) {
        this.ultimaVerificacion = ultimaVerificacion;
    }

    public String getVersionApp() {
        return versionApp;
    }

    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }
}

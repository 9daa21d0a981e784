/*
 * JPA entity for this installation's license state, meant as a single row because the key defaults
 * to "local". It keeps the machine id, the times of the last success and the last attempt, a
 * status text starting at "SIN_CONFIG", a message and a blocked flag. It also stores local copies
 * of the sync token, tenant slug, cloud URL and shop name, plus the result of the last license
 * check against the cloud. The class only holds data through getters and setters, with no behavior
 * of its own.
 */
package com.velrifen.velrifen.sync.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

@Entity
@Table(name = "licencia_local_estado")
public class LicenciaLocalEstado {

    /**
     * The key is assigned rather than generated, and every new instance carries "local". Saving a
     * fresh instance therefore addresses the same row unless the id is changed.
     */
    @Id
    @Column(length = 32)
    private String id = "local";

    /**
     * Nullable, up to 80 characters, the same width as the machine id column in the other license
     * tables.
     */
    @Column(length = 80)
    private String machineId;

    private Instant ultimaOk;

    private Instant ultimoIntento;

    /**
     * A new instance starts as "SIN_CONFIG". Any status stored here must fit in 32 characters.
     */
    @Column(length = 32)
    private String estado = "SIN_CONFIG";

    /**
     * Free text limited to 500 characters.
     */
    @Column(length = 500)
    private String mensaje;

    /**
     * Primitive, so it is never null and starts as false, meaning the installation is not blocked.
     */
    private boolean bloqueada;

    /**
     * Columns with the Local suffix are nullable copies kept on this installation, empty until
     * set.
     */
    @Column(length = 120)
    private String syncTokenLocal;

    @Column(length = 80)
    private String tenantSlugLocal;

    @Column(length = 255)
    private String cloudUrlLocal;

    @Column(length = 160)
    private String nombreOpticaLocal;

    /** Última vez que la nube confirmó la licencia. */
    private Instant ultimaSnapshotOk;

    /** Último mensaje devuelto por la nube en la verificación de licencia. */
    @Column(length = 500)
    private String snapshotMensaje;

    /**
     * Plain accessors with no validation, so a length or null rule is enforced only by the columns
     * when the entity is flushed.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getMachineId() { return machineId; }
    public void setMachineId(String machineId) { this.machineId = machineId; }

    public Instant getUltimaOk() { return ultimaOk; }
    public void setUltimaOk(Instant ultimaOk) { this.ultimaOk = ultimaOk; }

    public Instant getUltimoIntento() { return ultimoIntento; }
    public void setUltimoIntento(Instant ultimoIntento) { this.ultimoIntento = ultimoIntento; }

    public String getEstado() { return estado; }
    public void setEstado(String estado) { this.estado = estado; }

    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = mensaje; }

    public boolean isBloqueada() { return bloqueada; }
    public void setBloqueada(boolean bloqueada) { this.bloqueada = bloqueada; }

    public String getSyncTokenLocal() { return syncTokenLocal; }
    public void setSyncTokenLocal(String syncTokenLocal) { this.syncTokenLocal = syncTokenLocal; }

    public String getTenantSlugLocal() { return tenantSlugLocal; }
    public void setTenantSlugLocal(String tenantSlugLocal) { this.tenantSlugLocal = tenantSlugLocal; }

    public String getCloudUrlLocal() { return cloudUrlLocal; }
    public void setCloudUrlLocal(String cloudUrlLocal) { this.cloudUrlLocal = cloudUrlLocal; }

    public String getNombreOpticaLocal() { return nombreOpticaLocal; }
    public void setNombreOpticaLocal(String nombreOpticaLocal) { this.nombreOpticaLocal = nombreOpticaLocal; }

    public Instant getUltimaSnapshotOk() { return ultimaSnapshotOk; }
    public void setUltimaSnapshotOk(Instant ultimaSnapshotOk) { this.ultimaSnapshotOk = ultimaSnapshotOk; }

    public String getSnapshotMensaje() { return snapshotMensaje; }
    public void setSnapshotMensaje(String snapshotMensaje) { this.snapshotMensaje = snapshotMensaje; }
}

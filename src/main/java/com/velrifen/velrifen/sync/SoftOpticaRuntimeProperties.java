package com.velrifen.velrifen.sync;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from app.softoptica.* keys. The field defaults apply when a key is absent, and they bypass
 * the setter clamps.
 */
@Component
@ConfigurationProperties(prefix = "app.softoptica")
public class SoftOpticaRuntimeProperties {

    private SoftOpticaModo modo = SoftOpticaModo.CLOUD;
    /** Identificador del tenant que corresponde a este nodo (igual que en la nube). */
    private String tenantSlug = "cristal";
    private String nombreOptica = "Óptica";
    /** URL base del SoftOptica Cloud. */
    private String cloudUrl = "https://nube.example/optica";
    /** Token compartido cloud↔edge para /api/sync/push y /api/sync/snapshot. */
    private String syncToken = "";
    private boolean syncEnabled = false;
    /** Intervalo entre intentos de push (segundos), mínimo 15. */
    private int syncIntervalSeconds = 60;
    /** Nodo local debe poder verificarse con la nube; si no, bloquea el panel. */
    private boolean licenciaObligatoria = true;
    /** Días que se permite trabajar sin conexión tras la última verificación OK. */
    private int licenciaGraciaDias = 7;
    /** Número máximo de nodos locales, mínimo 1. */
    private int maxNodosLocal = 2;

    public SoftOpticaModo getModo() {
        return modo;
    }

    public void setModo(SoftOpticaModo modo) {
        // A null mode is stored as CLOUD, so isEdge is true only for an explicit EDGE.
        this.modo = modo != null ? modo : SoftOpticaModo.CLOUD;
    }

    public boolean isEdge() {
        return modo == SoftOpticaModo.EDGE;
    }

    public boolean isCloud() {
        // Any mode other than EDGE counts as cloud.
        return !isEdge();
    }

    public String getTenantSlug() {
        return tenantSlug;
    }

    public void setTenantSlug(String tenantSlug) {
        this.tenantSlug = tenantSlug;
    }

    public String getNombreOptica() {
        return nombreOptica;
    }

    public void setNombreOptica(String nombreOptica) {
        this.nombreOptica = nombreOptica;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }

    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public int getSyncIntervalSeconds() {
        return syncIntervalSeconds;
    }

    public void setSyncIntervalSeconds(int syncIntervalSeconds) {
        // Values below 15 are raised, e.g. 5 becomes 15, while 90 stays 90.
        this.syncIntervalSeconds = Math.max(15, syncIntervalSeconds);
    }

    public boolean isLicenciaObligatoria() {
        return licenciaObligatoria;
    }

    public void setLicenciaObligatoria(boolean licenciaObligatoria) {
        this.licenciaObligatoria = licenciaObligatoria;
    }

    public int getLicenciaGraciaDias() {
        return licenciaGraciaDias;
    }

    public void setLicenciaGraciaDias(int licenciaGraciaDias) {
        // Values below 1 are raised, so 0 or a negative number of days becomes 1.
        this.licenciaGraciaDias = Math.max(1, licenciaGraciaDias);
    }

    public int getMaxNodosLocal() {
        return maxNodosLocal;
    }

    public void setMaxNodosLocal(int maxNodosLocal) {
        // Values below 1 are raised, so at least one local node is always allowed.
        this.maxNodosLocal = Math.max(1, maxNodosLocal);
    }
}

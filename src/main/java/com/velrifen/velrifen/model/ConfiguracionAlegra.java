/*
 * JPA entity holding the Alegra integration settings: an on/off switch, an API email and token, a
 * flag for automatic sync from the point of sale, and two Alegra identifiers for a generic item
 * and a numbering template. estaConectado checks only that both credentials are present.
 * listoParaSincronizar adds the activo switch, so the integration counts as ready only when it is
 * switched on and both credentials are filled.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Configuración de la integración con Alegra.
 */
@Entity
@Table(name = "configuracion_alegra")
public class ConfiguracionAlegra {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Starts off; while it is false, listoParaSincronizar stays false even with valid credentials.
     */
    private boolean activo = false;

    @Column(length = 180)
    private String emailApi;

    @Column(length = 512)
    private String tokenApi;

    private boolean sincronizarAutoPos = false;

    /** Artículo catch-all en Alegra para líneas de recibos. */
    @Column(length = 32)
    private String itemIdGenerico;

    /** Plantilla de numeración en Alegra. */
    @Column(length = 32)
    private String numberTemplateId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
    public String getEmailApi() { return emailApi; }
    public void setEmailApi(String emailApi) { this.emailApi = emailApi; }
    public String getTokenApi() { return tokenApi; }
    public void setTokenApi(String tokenApi) { this.tokenApi = tokenApi; }
    public boolean isSincronizarAutoPos() { return sincronizarAutoPos; }
    public void setSincronizarAutoPos(boolean sincronizarAutoPos) { this.sincronizarAutoPos = sincronizarAutoPos; }
    public String getItemIdGenerico() { return itemIdGenerico; }
    public void setItemIdGenerico(String itemIdGenerico) { this.itemIdGenerico = itemIdGenerico; }
    public String getNumberTemplateId() { return numberTemplateId; }
    public void setNumberTemplateId(String numberTemplateId) { this.numberTemplateId = numberTemplateId; }

    /**
     * True only when email and token are both non-null and contain at least one non-whitespace
     * character; for example, a token of three spaces counts as missing.
     */
    public boolean estaConectado() {
        return emailApi != null && !emailApi.isBlank() && tokenApi != null && !tokenApi.isBlank();
    }

    public boolean listoParaSincronizar() {
        return activo && estaConectado();
    }
}

/*
 * Holds referral-program settings bound from properties under the app.referidos prefix, with the
 * field defaults applying when a key is absent. The two day-count getters clamp their result to at
 * least 1, while the setters store any value as given, so a configured 0 or -5 reads back as 1.
 */
package com.velrifen.velrifen.config;

import java.math.BigDecimal;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "app.referidos")
public class ReferidosProperties {

    /**
     * Switches the program on or off; it defaults to enabled.
     */
    private boolean activo = true;
    /** Descuento al referido en su primera compra, en porcentaje. */
    private BigDecimal descuentoPrimeraCompraPct = new BigDecimal("15");
    /** Puntos para el referidor. */
    private int puntosReferidor = 100;
    /** Días para registrar el enlace (mínimo 1). */
    private int diasParaRegistrarEnlace = 30;
    /** Días para canjear (mínimo 1). */
    private int diasParaCanjear = 30;

    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }

    /**
     * The percentage is returned as configured, with no range check.
     */
    public BigDecimal getDescuentoPrimeraCompraPct() { return descuentoPrimeraCompraPct; }
    public void setDescuentoPrimeraCompraPct(BigDecimal descuentoPrimeraCompraPct) { this.descuentoPrimeraCompraPct = descuentoPrimeraCompraPct; }

    public int getPuntosReferidor() { return puntosReferidor; }
    public void setPuntosReferidor(int puntosReferidor) { this.puntosReferidor = puntosReferidor; }

    public int getDiasParaRegistrarEnlace() { return Math.max(1, diasParaRegistrarEnlace); }
    public void setDiasParaRegistrarEnlace(int diasParaRegistrarEnlace) { this.diasParaRegistrarEnlace = diasParaRegistrarEnlace; }

    public int getDiasParaCanjear() { return Math.max(1, diasParaCanjear); }
    public void setDiasParaCanjear(int diasParaCanjear) { this.diasParaCanjear = diasParaCanjear; }
}

/*
 * Binds gift-card settings from properties under app.giftcard, such as app.giftcard.monto-minimo,
 * through Spring Boot's setter-based binding. Each field keeps its initial value when its property
 * is absent.
 */
package com.velrifen.velrifen.config;

import java.math.BigDecimal;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "app.giftcard")
@Component
public class GiftCardProperties {

    /**
     * By default amounts run from 100000 to 1000000 in steps of 100000. The class validates
     * nothing, so a zero step or a minimum above the maximum is accepted as configured.
     */
    private BigDecimal montoMinimo = new BigDecimal("100000");
    private BigDecimal montoMaximo = new BigDecimal("1000000");
    private BigDecimal montoPaso = new BigDecimal("100000");
    /**
     * The bank-transfer details default to empty strings rather than null, so callers can read
     * them before they are configured; the account type defaults to Ahorros.
     */
    private String transferenciaBanco = "";
    private String transferenciaCuenta = "";
    private String transferenciaTitular = "";
    private String transferenciaTipoCuenta = "Ahorros";

    public BigDecimal getMontoMinimo() {
        return montoMinimo;
    }

    /**
     * Binding needs these setters; a property that is left unset never calls its setter, so the
     * field initialiser stays in effect.
     */
    public void setMontoMinimo(BigDecimal montoMinimo) {
        this.montoMinimo = montoMinimo;
    }

    public BigDecimal getMontoMaximo() {
        return montoMaximo;
    }

    public void setMontoMaximo(BigDecimal montoMaximo) {
        this.montoMaximo = montoMaximo;
    }

    public BigDecimal getMontoPaso() {
        return montoPaso;
    }

    public void setMontoPaso(BigDecimal montoPaso) {
        this.montoPaso = montoPaso;
    }

    public String getTransferenciaBanco() {
        return transferenciaBanco;
    }

    public void setTransferenciaBanco(String transferenciaBanco) {
        this.transferenciaBanco = transferenciaBanco;
    }

    public String getTransferenciaCuenta() {
        return transferenciaCuenta;
    }

    public void setTransferenciaCuenta(String transferenciaCuenta) {
        this.transferenciaCuenta = transferenciaCuenta;
    }

    public String getTransferenciaTitular() {
        return transferenciaTitular;
    }

    public void setTransferenciaTitular(String transferenciaTitular) {
        this.transferenciaTitular = transferenciaTitular;
    }

    public String getTransferenciaTipoCuenta() {
        return transferenciaTipoCuenta;
    }

    public void setTransferenciaTipoCuenta(String transferenciaTipoCuenta) {
        this.transferenciaTipoCuenta = transferenciaTipoCuenta;
    }
}

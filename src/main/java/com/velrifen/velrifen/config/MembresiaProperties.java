/*
 * Holds the membership settings bound from properties under app.membresia: the duration in months,
 * two Nequi contact strings, and a basic and a premium plan with a price and an amount limit each.
 * Every field has a built-in default that is used when its property is absent. The two plan
 * objects are final and exposed only through getters, so binding fills their fields in place (for
 * example app.membresia.premium.precio) instead of replacing the objects.
 */
package com.velrifen.velrifen.config;

import java.math.BigDecimal;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "app.membresia")
public class MembresiaProperties {

    /**
     * The default of 12 applies when no duration property is bound.
     */
    private int duracionMeses = 12;
    /**
     * Both Nequi fields start as empty strings rather than null.
     */
    private String nequiTelefono = "";
    private String nequiTitular = "";
    private final Plan basica = new Plan();
    private final PlanPremium premium = new PlanPremium();

    public int getDuracionMeses() {
        return duracionMeses;
    }

    public void setDuracionMeses(int duracionMeses) {
        this.duracionMeses = duracionMeses;
    }

    public String getNequiTelefono() {
        return nequiTelefono;
    }

    public void setNequiTelefono(String nequiTelefono) {
        this.nequiTelefono = nequiTelefono;
    }

    public String getNequiTitular() {
        return nequiTitular;
    }

    public void setNequiTitular(String nequiTitular) {
        this.nequiTitular = nequiTitular;
    }

    public Plan getBasica() {
        return basica;
    }

    public PlanPremium getPremium() {
        return premium;
    }

    public static class Plan {
        /**
         * Amounts are built from strings, so the defaults are exact decimals with no binary
         * rounding.
         */
        private BigDecimal precio = new BigDecimal("50000");
        private BigDecimal topeMontura = new BigDecimal("200000");

        public BigDecimal getPrecio() {
            return precio;
        }

        public void setPrecio(BigDecimal precio) {
            this.precio = precio;
        }

        public BigDecimal getTopeMontura() {
            return topeMontura;
        }

        public void setTopeMontura(BigDecimal topeMontura) {
            this.topeMontura = topeMontura;
        }
    }

    public static class PlanPremium {
        private BigDecimal precio = new BigDecimal("70000");
        /**
         * Unlike the basic plan's topeMontura, the premium limit is named as a minimum; both
         * default to 200000.
         */
        private BigDecimal topeMonturaMin = new BigDecimal("200000");

        public BigDecimal getPrecio() {
            return precio;
        }

        public void setPrecio(BigDecimal precio) {
            this.precio = precio;
        }

        public BigDecimal getTopeMonturaMin() {
            return topeMonturaMin;
        }

        public void setTopeMonturaMin(BigDecimal topeMonturaMin) {
            this.topeMonturaMin = topeMonturaMin;
        }
    }
}

/*
 * Keeps two separate running totals, one for EUR and one for COP, that are never converted or
 * combined here. Both stay non-null, because the setters turn null into zero and the add methods
 * skip null.
 */
package com.velrifen.velrifen.dto;

import java.math.BigDecimal;

/** Ingresos mensuales recurrentes SaaS, separados por divisa. */
public class MrrSaasDto {

    private BigDecimal eur = BigDecimal.ZERO;
    private BigDecimal cop = BigDecimal.ZERO;

    public BigDecimal getEur() { return eur; }
    public void setEur(BigDecimal eur) { this.eur = eur != null ? eur : BigDecimal.ZERO; }
    public BigDecimal getCop() { return cop; }
    public void setCop(BigDecimal cop) { this.cop = cop != null ? cop : BigDecimal.ZERO; }

    /**
     * Adding a null amount leaves the total unchanged instead of throwing. For example, 10
     * followed by null leaves eur at 10.
     */
    public void addEur(BigDecimal amount) {
        if (amount != null) {
            eur = eur.add(amount);
        }
    }

    public void addCop(BigDecimal amount) {
        if (amount != null) {
            cop = cop.add(amount);
        }
    }
}

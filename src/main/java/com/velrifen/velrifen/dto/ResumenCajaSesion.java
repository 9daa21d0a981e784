/*
 * Summarises one cash-register session: its open flag, the opening float, cash held, and amounts
 * collected by cash and by three account channels. Every setter maps null to zero, so no amount
 * field is ever null. The two totals are derived on every read from the collected amounts only.
 */
package com.velrifen.velrifen.dto;

import java.math.BigDecimal;

/** Resumen de cobros de la sesión de caja. */
public class ResumenCajaSesion {

    private boolean abierta;
    private BigDecimal apertura = BigDecimal.ZERO;
    private BigDecimal efectivoEnCaja = BigDecimal.ZERO;
    private BigDecimal efectivoCobrado = BigDecimal.ZERO;
    private BigDecimal tarjeta = BigDecimal.ZERO;
    private BigDecimal nequi = BigDecimal.ZERO;
    private BigDecimal transferencia = BigDecimal.ZERO;

    /**
     * Returns a fresh instance with abierta false and every amount at zero. It is used as the
     * summary when there is no open session.
     */
    public static ResumenCajaSesion cerrada() {
        return new ResumenCajaSesion();
    }

    /**
     * Sums only the non-cash channels. For example, tarjeta 30000, nequi 20000 and transferencia 0
     * gives 50000.
     */
    public BigDecimal getTotalCuenta() {
        return nz(tarjeta).add(nz(nequi)).add(nz(transferencia));
    }

    /**
     * Adds collected cash to the account total. The opening float and efectivoEnCaja are left out.
     * For example, efectivoCobrado 50000 plus an account total of 50000 gives 100000.
     */
    public BigDecimal getTotalCobrado() {
        return nz(efectivoCobrado).add(getTotalCuenta());
    }

    private static BigDecimal nz(BigDecimal v) {
        return v != null ? v : BigDecimal.ZERO;
    }

    public boolean isAbierta() { return abierta; }
    public void setAbierta(boolean abierta) { this.abierta = abierta; }
    public BigDecimal getApertura() { return apertura; }
    /**
     * Null is stored as zero, which lets the total getters add amounts without a separate null
     * check.
     */
    public void setApertura(BigDecimal apertura) { this.apertura = nz(apertura); }
    public BigDecimal getEfectivoEnCaja() { return efectivoEnCaja; }
    public void setEfectivoEnCaja(BigDecimal efectivoEnCaja) { this.efectivoEnCaja = nz(efectivoEnCaja); }
    public BigDecimal getEfectivoCobrado() { return efectivoCobrado; }
    public void setEfectivoCobrado(BigDecimal efectivoCobrado) { this.efectivoCobrado = nz(efectivoCobrado); }
    public BigDecimal getTarjeta() { return tarjeta; }
    public void setTarjeta(BigDecimal tarjeta) { this.tarjeta = nz(tarjeta); }
    public BigDecimal getNequi() { return nequi; }
    public void setNequi(BigDecimal nequi) { this.nequi = nz(nequi); }
    public BigDecimal getTransferencia() { return transferencia; }
    public void setTransferencia(BigDecimal transferencia) { this.transferencia = nz(transferencia); }
}

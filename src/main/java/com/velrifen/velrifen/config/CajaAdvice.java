/*
 * Adds the cash-register state to the model for the controllers this advice applies to. Spring
 * calls each @ModelAttribute method before the handler runs, so these methods run again on every
 * such request. Each one catches any exception and returns a neutral value, so a broken caja or
 * accounting service never fails a page.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.dto.ResumenCajaSesion;
import com.velrifen.velrifen.model.contabilidad.MonedaContable;
import com.velrifen.velrifen.service.contabilidad.CajaService;
import com.velrifen.velrifen.service.contabilidad.ConfiguracionContabilidadService;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Inyecta en todos los controladores el estado de la caja.
 */
@ControllerAdvice
public class CajaAdvice {

    @Autowired
    private CajaService cajaService;

    /**
     * Supplies the currency used for the formatted balance and for the monedaCaja attribute.
     */
    @Autowired
    private ConfiguracionContabilidadService configuracionContabilidadService;

    @ModelAttribute("cajaAbierta")
    public boolean cajaAbierta() {
        try {
            // False both when no session is open and when the lookup throws.
            return cajaService.obtenerSesionAbierta().isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    @ModelAttribute("saldoCajaActual")
    public BigDecimal saldoCajaActual() {
        try {
            // A failure yields zero, so views cannot tell an empty register from an unavailable
            // one.
            return cajaService.calcularSaldoCajaActual();
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    @ModelAttribute("saldoCajaFormateado")
    public String saldoCajaFormateado() {
        try {
            // The balance is computed again here, apart from saldoCajaActual, and formatted with
            // the configured currency. Any failure gives an empty string.
            MonedaContable moneda = configuracionContabilidadService.obtenerConfiguracion().getMoneda();
            return ContabilidadFormatUtils.format(
                    cajaService.calcularSaldoCajaActual(), moneda);
        } catch (Exception e) {
            return "";
        }
    }

    @ModelAttribute("resumenCaja")
    public ResumenCajaSesion resumenCaja() {
        try {
            return cajaService.resumenSesionAbierta();
        } catch (Exception e) {
            // Falls back to the closed-session summary so templates still receive a non-null
            // object.
            return ResumenCajaSesion.cerrada();
        }
    }

    @ModelAttribute("monedaCaja")
    public MonedaContable monedaCaja() {
        try {
            return configuracionContabilidadService.obtenerConfiguracion().getMoneda();
        } catch (Exception e) {
            // Falls back to COP when the accounting configuration cannot be read.
            return MonedaContable.COP;
        }
    }
}

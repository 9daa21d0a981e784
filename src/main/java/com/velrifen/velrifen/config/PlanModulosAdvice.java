/*
 * Puts the current plan's modules, as returned by PlanAccesoService.actuales(), into the model
 * under planModulos for every controller.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.service.saas.PlanAccesoService;
import com.velrifen.velrifen.service.saas.PlanModulos;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/** Expone {@code planModulos} (módulos del plan actual) en TODAS las vistas Thymeleaf. */
@ControllerAdvice
public class PlanModulosAdvice {

    private final PlanAccesoService planAccesoService;

    public PlanModulosAdvice(PlanAccesoService planAccesoService) {
        this.planAccesoService = planAccesoService;
    }

    @ModelAttribute("planModulos")
    public PlanModulos planModulos() {
        return planAccesoService.actuales();
    }
}

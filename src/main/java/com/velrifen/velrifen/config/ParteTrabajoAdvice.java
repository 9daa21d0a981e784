package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.service.ParteTrabajoService;

import java.util.List;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Añade a TODAS las vistas Thymeleaf:
 * - partesRecogidaVencidas: partes pendientes de recogida vencidos
 * - parteTrabajoService: instancia del servicio para usarla en las plantillas
 */
@ControllerAdvice
public class ParteTrabajoAdvice {

    private final ParteTrabajoService parteTrabajoService;

    public ParteTrabajoAdvice(ParteTrabajoService parteTrabajoService) {
        this.parteTrabajoService = parteTrabajoService;
    }

    @ModelAttribute("partesRecogidaVencidas")
    public List<ParteTrabajo> partesRecogidaVencidas() {
        return parteTrabajoService.listarPendientesRecogidaVencida();
    }

    /**
     * Puts the service itself into the model so templates can call its methods directly.
     */
    @ModelAttribute("parteTrabajoService")
    public ParteTrabajoService parteTrabajoService() {
        return parteTrabajoService;
    }
}

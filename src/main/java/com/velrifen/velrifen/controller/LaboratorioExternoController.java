/*
 * Maps requests for the external laboratories used by work orders. The page lists all labs, and
 * form posts create or update one, report the result as a flash message and return to the list.
 * JSON endpoints return the active labs and the next order or invoice number. Validation, storage
 * and numbering all live in LaboratorioExternoService and NumeracionLaboratorioService; this
 * controller only routes requests and shapes the responses.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.service.LaboratorioExternoService;
import com.velrifen.velrifen.service.NumeracionLaboratorioService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/partes-trabajo/laboratorios")
public class LaboratorioExternoController {

    @Autowired
    private LaboratorioExternoService laboratorioExternoService;

    @Autowired
    private NumeracionLaboratorioService numeracionLaboratorioService;

    @GetMapping
    public String listar(Model model) {
        model.addAttribute("laboratorios", laboratorioExternoService.listarTodos());
        // The numbering service is handed to the template so it can be called for each lab.
        model.addAttribute("numeracionService", numeracionLaboratorioService);
        return "partes-trabajo/laboratorios";
    }

    @PostMapping("/guardar")
    public String guardar(@RequestParam String nombre,
                          RedirectAttributes redirect) {
        // Validation failures from the service arrive as IllegalArgumentException and are shown as
        // an error.
        try {
            laboratorioExternoService.crear(nombre);
            redirect.addFlashAttribute("mensajeExito", "Laboratorio creado.");
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return "redirect:/partes-trabajo/laboratorios";
    }

    @PostMapping("/{id}/actualizar")
    public String actualizar(@PathVariable Long id,
                             @RequestParam String nombre,
                             @RequestParam(defaultValue = "true") boolean activo,
                             RedirectAttributes redirect) {
        // A missing activo parameter defaults to true, so the form must post an explicit false to
        // deactivate a lab.
        try {
            laboratorioExternoService.actualizar(id, nombre, activo);
            redirect.addFlashAttribute("mensajeExito", "Laboratorio actualizado.");
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return "redirect:/partes-trabajo/laboratorios";
    }

    @GetMapping("/api/activos")
    @ResponseBody
    public List<Map<String, Object>> listarActivosApi() {
        // Each active lab is reduced to id and nombre, in the service's order. LinkedHashMap keeps
        // that key order in the JSON.
        return laboratorioExternoService.listarActivos().stream()
                .map(lab -> {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", lab.getId());
                    map.put("nombre", lab.getNombre());
                    return map;
                })
                .collect(Collectors.toList());
    }

    @GetMapping("/api/{id}/siguiente-orden")
    @ResponseBody
    public Map<String, String> siguienteOrden(@PathVariable Long id) {
        // The number text comes from the numbering service for the given lab id and is wrapped as
        // {"numero": ...}.
        return Map.of("numero", numeracionLaboratorioService.siguienteOrden(id));
    }

    @GetMapping("/api/siguiente-factura")
    @ResponseBody
    public Map<String, String> siguienteFactura() {
        // Unlike order numbers, the invoice number is requested without a lab id.
        return Map.of("numero", numeracionLaboratorioService.siguienteFactura());
    }
}

/*
 * Finds patients who share the same C.C. number and merges them. The list page shows each group
 * with per-patient counts of clinical histories and appointments, which lets staff pick the
 * principal record to merge a group into. Merging one group, or running the automatic merge over
 * all of them, reports through a flash message how many patients were removed and how many
 * histories and appointments were moved. Each action then redirects back to the list.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.service.PacienteDuplicadoService;
import com.velrifen.velrifen.service.PacienteDuplicadoService.FusionResultado;
import com.velrifen.velrifen.service.PacienteDuplicadoService.GrupoDuplicados;
import com.velrifen.velrifen.service.PacienteDuplicadoService.ResumenFusionAutomatica;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class PacienteDuplicadoController {

    private final PacienteDuplicadoService pacienteDuplicadoService;

    public PacienteDuplicadoController(PacienteDuplicadoService pacienteDuplicadoService) {
        this.pacienteDuplicadoService = pacienteDuplicadoService;
    }

    @GetMapping("/pacientes/duplicados")
    public String listarDuplicados(Model model) {
        // Grouping by C.C. is done entirely by the service; this method only enriches the groups
        // with counts.
        List<GrupoDuplicados> grupos = pacienteDuplicadoService.buscarDuplicadosPorCc();

        // Both maps are keyed by patient id for lookup in the view. Each patient costs two service
        // calls, so 10 duplicated patients mean 20 count calls per page load.
        Map<Long, Integer> historiasPorPaciente = new HashMap<>();
        Map<Long, Integer> citasPorPaciente = new HashMap<>();
        for (GrupoDuplicados grupo : grupos) {
            for (Paciente paciente : grupo.pacientes()) {
                historiasPorPaciente.put(paciente.getId(), pacienteDuplicadoService.contarHistorias(paciente.getId()));
                citasPorPaciente.put(paciente.getId(), pacienteDuplicadoService.contarCitas(paciente.getId()));
            }
        }

        model.addAttribute("grupos", grupos);
        model.addAttribute("historiasPorPaciente", historiasPorPaciente);
        model.addAttribute("citasPorPaciente", citasPorPaciente);
        // The total comes from a separate service call, not from summing the grouped list.
        model.addAttribute("totalDuplicados", pacienteDuplicadoService.contarPacientesDuplicados());
        return "pacientes/duplicados";
    }

    @PostMapping("/pacientes/duplicados/fusionar")
    public String fusionarGrupo(@RequestParam String cc,
                                @RequestParam Long pacientePrincipalId,
                                RedirectAttributes redirectAttributes) {
        // Only runtime exceptions become an error flash with their message; checked exceptions are
        // not caught here.
        try {
            FusionResultado resultado = pacienteDuplicadoService.fusionarGrupo(cc, pacientePrincipalId);
            redirectAttributes.addFlashAttribute(
                    "mensajeExito",
                    "C.C. " + resultado.cc() + ": se fusionaron "
                            + resultado.pacientesEliminados() + " paciente(s), "
                            + resultado.historiasMovidas() + " historia(s) y "
                            + resultado.citasMovidas() + " cita(s).");
        } catch (RuntimeException ex) {
            redirectAttributes.addFlashAttribute("mensajeError", ex.getMessage());
        }
        return "redirect:/pacientes/duplicados";
    }

    @PostMapping("/pacientes/duplicados/fusionar-todos")
    public String fusionarTodos(RedirectAttributes redirectAttributes) {
        // There is no exception handling here, so a failure in the automatic merge propagates out
        // of the request instead of becoming a flash message.
        ResumenFusionAutomatica resumen = pacienteDuplicadoService.fusionarTodosAutomaticamente();
        // Zero merged groups is reported as a success message saying there are no duplicates by
        // C.C., not as an error.
        if (resumen.gruposFusionados() == 0) {
            redirectAttributes.addFlashAttribute("mensajeExito", "No hay pacientes duplicados por C.C.");
        } else {
            redirectAttributes.addFlashAttribute(
                    "mensajeExito",
                    "Fusión automática completada: " + resumen.gruposFusionados() + " grupo(s), "
                            + resumen.pacientesEliminados() + " paciente(s) eliminado(s), "
                            + resumen.historiasMovidas() + " historia(s) y "
                            + resumen.citasMovidas() + " cita(s) reasignadas.");
        }
        return "redirect:/pacientes/duplicados";
    }
}

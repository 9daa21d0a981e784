/*
 * Staff screen for memberships paid through Nequi. The list shows requests awaiting payment, the
 * available plans, the membership settings, and the Nequi phone number and holder that patients
 * pay to. The POST actions save those Nequi details, confirm a payment and activate the
 * membership, or cancel a request. Each action redirects back to /membresias with a "mensaje"
 * flash on success, or an "error" flash holding the exception message on failure.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.service.membresia.MembresiaService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/membresias")
public class MembresiaController {

    private final MembresiaService membresiaService;

    public MembresiaController(MembresiaService membresiaService) {
        this.membresiaService = membresiaService;
    }

    @GetMapping
    public String lista(Model model) {
        model.addAttribute("pendientes", membresiaService.pendientesPago());
        model.addAttribute("planes", membresiaService.planesDisponibles());
        model.addAttribute("configMembresia", membresiaService.obtenerConfiguracion());
        model.addAttribute("nequiTelefono", membresiaService.nequiTelefono());
        model.addAttribute("nequiTitular", membresiaService.nequiTitular());
        return "membresias/lista";
    }

    @PostMapping("/nequi")
    public String guardarNequi(@RequestParam String nequiTelefono,
                               @RequestParam(required = false) String nequiTitular,
                               RedirectAttributes redirect) {
        // Any exception, checked or unchecked, is caught and shown through its message, so a
        // failing save still returns to the list. The flash may be null when the exception carries
        // no message.
        try {
            membresiaService.guardarNequi(nequiTelefono, nequiTitular);
            redirect.addFlashAttribute("mensaje", "Datos de Nequi guardados. Los pacientes ya pueden pagar por ese número.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/membresias";
    }

    @PostMapping("/{id}/activar")
    public String activar(@PathVariable Long id,
                          @ModelAttribute("usuarioActual") Usuario usuario,
                          RedirectAttributes redirect) {
        try {
            // The success text says both the activation and the accounting entry happened. It is
            // shown only when this call returns without throwing.
            membresiaService.confirmarIngresoNequiYActivar(id, usuario);
            redirect.addFlashAttribute("mensaje", "Ingreso Nequi confirmado. Membresía activada y cobro registrado en contabilidad.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/membresias";
    }

    @PostMapping("/{id}/cancelar")
    public String cancelar(@PathVariable Long id, RedirectAttributes redirect) {
        try {
            // The reason is fixed text, so every cancellation made from this screen is recorded
            // with the same reason.
            membresiaService.cancelar(id, "Cancelada por el personal");
            redirect.addFlashAttribute("mensaje", "Solicitud cancelada.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/membresias";
    }
}

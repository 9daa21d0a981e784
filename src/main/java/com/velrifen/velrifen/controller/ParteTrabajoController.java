/*
 * Web controller for work orders. The GET views list active and delivered orders, and show one
 * order with its lab payments. Each POST runs one service operation and redirects back. The
 * actions that change state go through accion, which adds a WhatsApp link and an email notice to
 * the flash success message. A RuntimeException from the service becomes a flash error instead.
 * Deletion is handled on its own because it returns to the list rather than the detail page.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.service.ParteTrabajoService;
import com.velrifen.velrifen.service.correo.CorreoService;
import com.velrifen.velrifen.service.whatsapp.AvisoLaboratorioWhatsAppService;
import com.velrifen.velrifen.tenant.TenantBranding;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Partes de trabajo (encargos de laboratorio): listado, ficha y cambios de estado hasta la entrega,
 * con aviso al cliente por WhatsApp (enlace wa.me) y correo.
 */
@Controller
@RequestMapping("/partes-trabajo")
public class ParteTrabajoController {

    @Autowired
    private ParteTrabajoService parteTrabajoService;

    /**
     * Used only by accion, to build the link placed in the flash attribute waEnlace.
     */
    @Autowired
    private AvisoLaboratorioWhatsAppService avisoLaboratorioWhatsAppService;

    /**
     * Used only by accion, to send the status-change email; the text of its result is appended to
     * the flash message.
     */
    @Autowired
    private CorreoService correoService;

    @GetMapping
    public String listar(@RequestParam(required = false) String q, Model model) {
        model.addAttribute("activos", parteTrabajoService.buscarActivos(q));
        model.addAttribute("entregados", parteTrabajoService.buscarEntregados(q));
        // Null becomes an empty string, so the view can echo the search box without a null check.
        model.addAttribute("q", q != null ? q : "");
        return "partes-trabajo/lista";
    }

    @GetMapping("/{id}")
    public String detalle(@PathVariable Long id, Model model) {
        model.addAttribute("parte", parteTrabajoService.obtener(id));
        model.addAttribute("abonosLaboratorio", parteTrabajoService.listarAbonosLaboratorio(id));
        model.addAttribute("metodosPago", MetodoPagoContable.values());
        // The default warranty text prefilled in the delivery form comes from a static method on
        // the service class.
        model.addAttribute("especificacionDefecto", ParteTrabajoService.especificacionGarantia());
        model.addAttribute("esOma", TenantBranding.esOma());
        return "partes-trabajo/detalle";
    }

    @PostMapping("/{id}/enviar-laboratorio")
    public String enviarALaboratorio(@PathVariable Long id, RedirectAttributes redirect) {
        // This action changes state, so avisar is true and the customer is notified.
        return accion(id, redirect, "Enviado al laboratorio.", true,
                () -> parteTrabajoService.marcarEnviadoALaboratorio(id));
    }

    @PostMapping("/{id}/listo")
    public String listo(@PathVariable Long id, RedirectAttributes redirect) {
        return accion(id, redirect, "Listo para recoger en óptica.", true,
                () -> parteTrabajoService.marcarListoEnOptica(id));
    }

    /**
     * The new pickup date and the reason are both optional, and null values are passed to the
     * service unchanged.
     */
    @PostMapping("/{id}/calidad-fallida")
    public String calidadFallida(@PathVariable Long id,
                                 @RequestParam(required = false)
                                 @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate nuevaFechaRecogida,
                                 @RequestParam(required = false) String motivo,
                                 RedirectAttributes redirect) {
        return accion(id, redirect, "Calidad fallida: devuelto al laboratorio.", true,
                () -> parteTrabajoService.reprogramarTrasCalidadFallida(id, nuevaFechaRecogida, motivo));
    }

    /**
     * Delivery can also record a payment. The acting user's id comes from the usuarioActual model
     * attribute, and null is passed if that attribute is null.
     */
    @PostMapping("/{id}/entregar")
    public String entregar(@PathVariable Long id,
                           @RequestParam(required = false) Integer mesesGarantia,
                           @RequestParam(required = false) String especificacionGarantia,
                           @RequestParam(required = false) MetodoPagoContable metodoPago,
                           @RequestParam(required = false) BigDecimal importeCobro,
                           @ModelAttribute("usuarioActual") Usuario usuario,
                           RedirectAttributes redirect) {
        return accion(id, redirect, "Entregado al cliente con garantía.", true,
                () -> parteTrabajoService.marcarEntregado(id, mesesGarantia, especificacionGarantia,
                        metodoPago, importeCobro, usuario != null ? usuario.getId() : null));
    }

    @PostMapping("/{id}/garantia")
    public String garantia(@PathVariable Long id,
                           @RequestParam(required = false) Integer mesesGarantia,
                           @RequestParam(required = false) String especificacionGarantia,
                           RedirectAttributes redirect) {
        // The warranty, pickup-date and lab-cost edits pass avisar as false, so they only show the
        // success message and send no notices.
        return accion(id, redirect, "Garantía actualizada.", false,
                () -> parteTrabajoService.actualizarGarantia(id, mesesGarantia, especificacionGarantia));
    }

    @PostMapping("/{id}/fecha-recogida")
    public String fechaRecogida(@PathVariable Long id,
                                @RequestParam(required = false)
                                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fechaRecogida,
                                RedirectAttributes redirect) {
        return accion(id, redirect, "Fecha de recogida actualizada.", false,
                () -> parteTrabajoService.actualizarFechaRecogida(id, fechaRecogida));
    }

    @PostMapping("/{id}/coste-laboratorio")
    public String costeLaboratorio(@PathVariable Long id, @RequestParam(required = false) BigDecimal coste,
                                   RedirectAttributes redirect) {
        return accion(id, redirect, "Coste de laboratorio guardado.", false,
                () -> parteTrabajoService.actualizarCosteLaboratorio(id, coste));
    }

    @PostMapping("/{id}/abono-laboratorio")
    public String abonoLaboratorio(@PathVariable Long id,
                                   @RequestParam(required = false) BigDecimal importe,
                                   @RequestParam(required = false) MetodoPagoContable metodoPago,
                                   @RequestParam(required = false) String notas,
                                   @ModelAttribute("usuarioActual") Usuario usuario,
                                   RedirectAttributes redirect) {
        // The result of abonarLaboratorio is not used. The lambda returns null to fit
        // Supplier<ParteTrabajo>, which works because avisar is false and accion reads the work
        // order only when notifying.
        return accion(id, redirect, "Pago al laboratorio registrado.", false, () -> {
            parteTrabajoService.abonarLaboratorio(id, importe, metodoPago, notas, usuario);
            return null;
        });
    }

    @PostMapping("/{id}/eliminar")
    public String eliminar(@PathVariable Long id, RedirectAttributes redirect) {
        // Deletion does not go through accion because both success and failure return to the list,
        // not to a detail page.
        try {
            parteTrabajoService.eliminar(id);
            redirect.addFlashAttribute("mensajeExito", "Parte de trabajo eliminado.");
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return "redirect:/partes-trabajo";
    }

    /** Ejecuta la operación; si cambia el estado, avisa al cliente por correo y deja el enlace de WhatsApp. */
    private String accion(Long id, RedirectAttributes redirect, String mensaje, boolean avisar,
                          Supplier<ParteTrabajo> operacion) {
        // The operation runs first. If it throws, no notice is attempted, and the exception's
        // message becomes the flash error.
        try {
            ParteTrabajo parte = operacion.get();
            if (avisar) {
                AvisoLaboratorioWhatsAppService.AvisoWhatsApp aviso = avisoLaboratorioWhatsAppService.construirAviso(parte);
                // A failed WhatsApp link does not fail the action. Its error is appended to the
                // success text, for example "Enviado al laboratorio. WhatsApp: " followed by the
                // error.
                if (aviso.ok()) {
                    redirect.addFlashAttribute("waEnlace", aviso.enlace());
                } else {
                    mensaje += " WhatsApp: " + aviso.mensajeError();
                }
                // When avisar is true, the email result's message is appended whether or not the
                // send succeeded.
                mensaje += " Correo: " + correoService.avisarCambioLaboratorio(parte).mensaje();
            }
            redirect.addFlashAttribute("mensajeExito", mensaje);
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        // Redirecting after the POST keeps a page refresh from resubmitting the action, and flash
        // attributes carry the messages across the redirect.
        return "redirect:/partes-trabajo/" + id;
    }
}

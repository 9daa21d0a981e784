/*
 * Manages gift cards for staff through server-rendered pages under /giftcards. The list view
 * gathers cards by state together with payment and WhatsApp settings. Each POST action calls
 * GiftCardService and redirects with a flash "mensaje" or "error". Issuing a card, or confirming
 * its payment, can chain into a WhatsApp image send. When that send is not reported ok, the user
 * lands on /{id}/enviar with the fallback WhatsApp URL carried as a flash attribute. Handlers that
 * record who acted resolve the Usuario the same way, and that Usuario may be null.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.giftcard.GiftCard;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.service.giftcard.GiftCardService;
import com.velrifen.velrifen.service.membresia.MembresiaService;

import java.math.BigDecimal;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/giftcards")
public class GiftCardController {

    private final GiftCardService giftCardService;
    private final MembresiaService membresiaService;
    private final UsuarioRepository usuarioRepository;

    public GiftCardController(GiftCardService giftCardService,
                               MembresiaService membresiaService,
                               UsuarioRepository usuarioRepository) {
        this.giftCardService = giftCardService;
        this.membresiaService = membresiaService;
        this.usuarioRepository = usuarioRepository;
    }

    /**
     * Yields null when the request is unauthenticated or the username has no Usuario row. Callers
     * pass that null straight to the service.
     */
    private Usuario usuarioAutenticado(Authentication authentication) {
        if (authentication != null && authentication.isAuthenticated()) {
            return usuarioRepository.findByUsername(authentication.getName()).orElse(null);
        }
        return null;
    }

    /**
     * Fills one page with four card lists (pending payment, available, redeemed, all), the allowed
     * amounts, the portal payment details, the Nequi phone and holder from MembresiaService, the
     * gift configuration and whether the WhatsApp API is connected. Nothing here is caught, so a
     * service failure surfaces as an error page rather than as a flash message.
     */
    @GetMapping
    public String lista(Model model) {
        model.addAttribute("pendientes", giftCardService.pendientesPago());
        model.addAttribute("disponibles", giftCardService.disponibles());
        model.addAttribute("canjeadas", giftCardService.canjeadas());
        model.addAttribute("todas", giftCardService.listarTodas());
        model.addAttribute("montosGift", giftCardService.montosDisponibles());
        model.addAttribute("pagoInfo", giftCardService.infoPagoPortal());
        model.addAttribute("nequiTelefono", membresiaService.nequiTelefono());
        model.addAttribute("nequiTitular", membresiaService.nequiTitular());
        model.addAttribute("configGift", giftCardService.obtenerConfiguracion());
        model.addAttribute("whatsappApi", giftCardService.whatsAppApiConectada());
        return "giftcards/lista";
    }

    /**
     * Issues a card paid outside the system. The enviarWhatsApp checkbox counts only when it
     * equals "true" exactly; an absent (null) or any other value skips the send. A successful send
     * returns the user to the list. Otherwise, or when no send was requested, the user goes to the
     * card's enviar page to deliver it by hand.
     */
    @PostMapping("/emitir-manual")
    public String emitirManual(@RequestParam BigDecimal monto,
                               @RequestParam String nombrePropietario,
                               @RequestParam String telefonoPropietario,
                               @RequestParam(required = false) String nombreRegalante,
                               @RequestParam String metodoPago,
                               @RequestParam(required = false) Long compradorId,
                               @RequestParam(required = false) String enviarWhatsApp,
                               Authentication authentication,
                               RedirectAttributes redirect) {
        try {
            Usuario usuario = usuarioAutenticado(authentication);
            GiftCard g = giftCardService.emitirManual(
                    usuario, monto, nombrePropietario, telefonoPropietario,
                    nombreRegalante, metodoPago, compradorId);
            if ("true".equals(enviarWhatsApp)) {
                GiftCardService.ResultadoEnvioGiftCard envio =
                        giftCardService.enviarImagenPorWhatsApp(g.getId(), usuario);
                if (envio.ok()) {
                    redirect.addFlashAttribute("mensaje", "Gift card emitida y enviada por WhatsApp: "
                            + g.getCodigo() + " · $" + g.getMonto().toPlainString());
                    return "redirect:/giftcards";
                }
                // A failed send still leaves the card issued. The service's message, or a default
                // prompt, is shown along with the fallback WhatsApp URL and public image URL as
                // flash attributes, which survive exactly one redirect.
                redirect.addFlashAttribute("mensaje", "Gift card emitida (" + g.getCodigo()
                        + "). " + (envio.mensaje() != null ? envio.mensaje() : "Envíe la imagen por WhatsApp."));
                redirect.addFlashAttribute("waUrlGift", envio.waUrl());
                redirect.addFlashAttribute("imagenPublicaUrl", envio.imagenPublicaUrl());
                return "redirect:/giftcards/" + g.getId() + "/enviar";
            }
            redirect.addFlashAttribute("mensaje", "Gift card emitida: " + g.getCodigo()
                    + " · $" + g.getMonto().toPlainString()
                    + " · Lista para canjear. Puede enviar la imagen por WhatsApp.");
            return "redirect:/giftcards/" + g.getId() + "/enviar";
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
            return "redirect:/giftcards";
        }
    }

    /**
     * All four fields are optional and are passed on as given, possibly null. Any exception
     * guardarTransferencia throws becomes the flash error.
     */
    @PostMapping("/transferencia")
    public String guardarTransferencia(@RequestParam(required = false) String banco,
                                        @RequestParam(required = false) String cuenta,
                                        @RequestParam(required = false) String titular,
                                        @RequestParam(required = false) String tipoCuenta,
                                        RedirectAttributes redirect) {
        try {
            giftCardService.guardarTransferencia(banco, cuenta, titular, tipoCuenta);
            redirect.addFlashAttribute("mensaje", "Datos de transferencia bancaria guardados.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/giftcards";
    }

    /**
     * Confirming payment is always followed at once by a WhatsApp image send. The send result only
     * decides the redirect: the list on success, or the enviar page with the fallback links
     * otherwise.
     */
    @PostMapping("/{id}/confirmar")
    public String confirmar(@PathVariable Long id, Authentication authentication, RedirectAttributes redirect) {
        try {
            Usuario usuario = usuarioAutenticado(authentication);
            GiftCard g = giftCardService.confirmarPagoYEmitir(id, usuario);
            GiftCardService.ResultadoEnvioGiftCard envio =
                    giftCardService.enviarImagenPorWhatsApp(g.getId(), usuario);
            if (envio.ok()) {
                redirect.addFlashAttribute("mensaje",
                        "Pago confirmado y gift card enviada por WhatsApp (con imagen) al destinatario.");
                return "redirect:/giftcards";
            }
            redirect.addFlashAttribute("mensaje", "Pago confirmado. "
                    + (envio.mensaje() != null ? envio.mensaje() : "Envíe la imagen por WhatsApp."));
            redirect.addFlashAttribute("waUrlGift", envio.waUrl());
            redirect.addFlashAttribute("imagenPublicaUrl", envio.imagenPublicaUrl());
            return "redirect:/giftcards/" + g.getId() + "/enviar";
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
            return "redirect:/giftcards";
        }
    }

    /**
     * Builds the manual delivery page from the stored card, with the WhatsApp URL, public image
     * URL and message text taken from the service. If the card cannot be loaded, the user is sent
     * back to the list with the error.
     */
    @GetMapping("/{id}/enviar")
    public String enviar(@PathVariable Long id, Model model, RedirectAttributes redirect) {
        try {
            GiftCard g = giftCardService.obtener(id);
            model.addAttribute("card", g);
            model.addAttribute("waUrl", giftCardService.urlWhatsAppEntrega(g));
            model.addAttribute("imagenPublicaUrl", giftCardService.urlPublicaImagen(g));
            model.addAttribute("mensajeWa", giftCardService.mensajeWhatsAppEntrega(g));
            model.addAttribute("whatsappApi", giftCardService.whatsAppApiConectada());
            return "giftcards/enviar";
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
            return "redirect:/giftcards";
        }
    }

    /**
     * Unlike the other actions, both a failed send and an exception return to this card's enviar
     * page, so the user can retry or use the manual link. Only the WhatsApp URL, not the image
     * URL, is added as a flash attribute here.
     */
    @PostMapping("/{id}/enviar-whatsapp")
    public String enviarWhatsApp(@PathVariable Long id, Authentication authentication, RedirectAttributes redirect) {
        try {
            Usuario usuario = usuarioAutenticado(authentication);
            GiftCardService.ResultadoEnvioGiftCard envio =
                    giftCardService.enviarImagenPorWhatsApp(id, usuario);
            if (envio.ok()) {
                redirect.addFlashAttribute("mensaje", envio.mensaje());
                return "redirect:/giftcards";
            }
            redirect.addFlashAttribute("mensaje", envio.mensaje());
            redirect.addFlashAttribute("waUrlGift", envio.waUrl());
            return "redirect:/giftcards/" + id + "/enviar";
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
            return "redirect:/giftcards/" + id + "/enviar";
        }
    }

    /**
     * The cancellation reason is fixed text, so every cancellation from this screen carries the
     * same note.
     */
    @PostMapping("/{id}/cancelar")
    public String cancelar(@PathVariable Long id, RedirectAttributes redirect) {
        try {
            giftCardService.cancelar(id, "Cancelada por el personal");
            redirect.addFlashAttribute("mensaje", "Gift card cancelada.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/giftcards";
    }

    @PostMapping("/{id}/anular-canje")
    public String anularCanje(@PathVariable Long id, Authentication authentication, RedirectAttributes redirect) {
        try {
            Usuario usuario = usuarioAutenticado(authentication);
            // The POS hint is appended only when the card's notes contain "venta #". For example,
            // notes of "Canjeada en venta #42" add the sentence, while null notes do not.
            GiftCard g = giftCardService.anularCanje(id, usuario);
            redirect.addFlashAttribute("mensaje",
                    "Canje anulado: " + g.getCodigo() + " vuelve a estar disponible para canjear."
                            + (g.getNotas() != null && g.getNotas().contains("venta #")
                            ? " Revise la venta en POS si hace falta corregir el cobro." : ""));
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/giftcards";
    }

    @PostMapping("/{id}/eliminar")
    public String eliminar(@PathVariable Long id, RedirectAttributes redirect) {
        try {
            giftCardService.eliminar(id);
            redirect.addFlashAttribute("mensaje", "Gift card eliminada.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/giftcards";
    }

    /**
     * Redeems by code rather than by id. The success message warns staff that the card cannot be
     * reused, and any rejection from the service comes back as the flash error.
     */
    @PostMapping("/canjear")
    public String canjear(@RequestParam String codigo,
                          Authentication authentication,
                          RedirectAttributes redirect) {
        try {
            Usuario usuario = usuarioAutenticado(authentication);
            GiftCard g = giftCardService.canjear(codigo, usuario);
            redirect.addFlashAttribute("mensaje", "Gift card canjeada: " + g.getCodigo()
                    + " · $" + g.getMonto().toPlainString()
                    + " · Para " + g.getNombrePropietario() + ". Ya no se puede volver a usar.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/giftcards";
    }
}

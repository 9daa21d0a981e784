/*
 * Serves the accounting page for WhatsApp messaging. It shows the stored configuration with a
 * masked token and the latest send records, saves edits, checks the API connection and sends a
 * test message. Every POST handler ends with a redirect back to the same page, carrying its
 * outcome in flash attributes so it shows once after the reload. The test send normalizes the
 * phone with the configured country prefix. It then either builds a manual chat link, when the
 * configuration reports no connection, or calls the API, and both routes store an EnvioWhatsApp
 * record through the repository.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.ConfiguracionWhatsApp;
import com.velrifen.velrifen.model.EnvioWhatsApp;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.EnvioWhatsAppRepository;
import com.velrifen.velrifen.service.whatsapp.ConfiguracionWhatsAppService;
import com.velrifen.velrifen.service.whatsapp.WhatsAppService;
import com.velrifen.velrifen.util.TelefonoUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/contabilidad/whatsapp")
public class WhatsAppController {

    @Autowired
    private ConfiguracionWhatsAppService configWhatsAppService;

    @Autowired
    private WhatsAppService whatsAppService;

    @Autowired
    private EnvioWhatsAppRepository envioWhatsAppRepository;

    @GetMapping
    public String configuracion(Model model) {
        model.addAttribute("seccionContabilidad", "whatsapp");
        ConfiguracionWhatsApp config = configWhatsAppService.obtener();
        model.addAttribute("config", config);
        model.addAttribute("tokenEnmascarado", configWhatsAppService.tokenEnmascarado());
        model.addAttribute("apiConectada", config.estaConectado());
        // Alias de apiConectada
        model.addAttribute("conectado", config.estaConectado());
        // The history is capped at 30 rows, newest first by fechaHora.
        model.addAttribute("enviosRecientes", envioWhatsAppRepository.findTop30ByOrderByFechaHoraDesc());
        return "contabilidad/whatsapp";
    }

    @PostMapping
    public String guardar(@ModelAttribute ConfiguracionWhatsApp config,
                          @RequestParam(defaultValue = "false") boolean activo,
                          @RequestParam(defaultValue = "false") boolean enviarAutoPos,
                          RedirectAttributes redirect) {
        // Unticked checkboxes submit nothing, so both flags come in as separate parameters that
        // default to false and are written over the bound object; this is what lets the form
        // switch them off.
        config.setActivo(activo);
        config.setEnviarAutoPos(enviarAutoPos);
        configWhatsAppService.guardar(config);
        redirect.addFlashAttribute("mensaje", "Configuración de WhatsApp guardada.");
        return "redirect:/contabilidad/whatsapp";
    }

    @PostMapping("/probar")
    public String probarConexion(RedirectAttributes redirect) {
        // Tests the configuration loaded from storage, not the form, so unsaved edits are not what
        // gets checked.
        WhatsAppService.ResultadoEnvio res = whatsAppService.probarConexion(configWhatsAppService.obtener());
        if (res.ok()) {
            redirect.addFlashAttribute("mensaje", res.mensaje());
        } else {
            redirect.addFlashAttribute("error", res.mensaje());
        }
        return "redirect:/contabilidad/whatsapp";
    }

    @PostMapping("/enviar-prueba")
    public String enviarPrueba(@RequestParam String telefono,
                               @ModelAttribute("usuarioActual") Usuario usuario,
                               RedirectAttributes redirect) {
        ConfiguracionWhatsApp config = configWhatsAppService.obtener();
        // A null result is the only case treated as an invalid phone, and it is checked before any
        // message is built or any record is stored.
        String telNorm = TelefonoUtils.normalizarWhatsApp(telefono, config.getPrefijoPais());
        if (telNorm == null) {
            redirect.addFlashAttribute("error", "Indique un teléfono válido.");
            return "redirect:/contabilidad/whatsapp";
        }
        // Falls back to a generic shop name when none is configured.
        String mensaje = "✅ Prueba SoftOptica — " +
                (config.getNombreOptica() != null ? config.getNombreOptica() : "Óptica") +
                ".\n\nSi ve este mensaje, el envío por WhatsApp Business funciona.";
        // Without a connection no API call is made: the send is logged as ENVIADO through
        // registrarManual, and the link reaches the page in the waEnlace flash attribute for the
        // user to open.
        if (!config.estaConectado()) {
            String enlace = TelefonoUtils.enlaceWaMe(telNorm, mensaje);
            registrarManual(EnvioWhatsApp.TipoEnvio.PRUEBA, telNorm, usuario);
            redirect.addFlashAttribute("waEnlace", enlace);
            redirect.addFlashAttribute("mensaje",
                    "Modo WhatsApp Business (sin API): pulse «Abrir WhatsApp» y envíe el mensaje.");
            return "redirect:/contabilidad/whatsapp";
        }
        WhatsAppService.ResultadoEnvio res = whatsAppService.enviarTexto(config, telNorm, mensaje);
        EnvioWhatsApp envio = new EnvioWhatsApp();
        envio.setTipo(EnvioWhatsApp.TipoEnvio.PRUEBA);
        envio.setTelefonoDestino(telNorm);
        // Success stores ENVIADO with no error text; failure stores ERROR with the service's own
        // message.
        envio.setEstado(res.ok() ? EnvioWhatsApp.EstadoEnvio.ENVIADO : EnvioWhatsApp.EstadoEnvio.ERROR);
        envio.setMensajeError(res.ok() ? null : res.mensaje());
        envio.setUsuario(usuario);
        envioWhatsAppRepository.save(envio);

        if (res.ok()) {
            redirect.addFlashAttribute("mensaje", "Mensaje de prueba enviado por API.");
        } else {
            // On API failure the manual link is still offered, so the user can send the message by
            // hand.
            redirect.addFlashAttribute("waEnlace", TelefonoUtils.enlaceWaMe(telNorm, mensaje));
            redirect.addFlashAttribute("error", res.mensaje() + " — Puede enviarlo manualmente con el botón de WhatsApp.");
        }
        return "redirect:/contabilidad/whatsapp";
    }

    /**
     * Stores a record marked ENVIADO whose mensajeError holds a fixed marker text, which sets
     * manual sends apart from API sends in the history.
     */
    private void registrarManual(EnvioWhatsApp.TipoEnvio tipo, String tel, Usuario usuario) {
        EnvioWhatsApp envio = new EnvioWhatsApp();
        envio.setTipo(tipo);
        envio.setTelefonoDestino(tel);
        envio.setEstado(EnvioWhatsApp.EstadoEnvio.ENVIADO);
        envio.setMensajeError("Manual wa.me");
        envio.setUsuario(usuario);
        envioWhatsAppRepository.save(envio);
    }
}

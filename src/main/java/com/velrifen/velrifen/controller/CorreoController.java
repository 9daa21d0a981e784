/*
 * Serves the mail settings page under /contabilidad/correo: the GET handler shows the stored
 * configuration with a masked password and a readiness flag. The save handler stores the bound
 * form after setting three checkbox flags, and the test handler sends a test email to an address
 * the user enters. Both POST handlers redirect back with a flash message.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.ConfiguracionCorreo;
import com.velrifen.velrifen.service.correo.ConfiguracionCorreoService;
import com.velrifen.velrifen.service.correo.CorreoService;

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
@RequestMapping("/contabilidad/correo")
public class CorreoController {

    @Autowired
    private ConfiguracionCorreoService configuracionCorreoService;

    @Autowired
    private CorreoService correoService;

    @GetMapping
    public String pagina(Model model) {
        model.addAttribute("seccionContabilidad", "correo");
        // One configuration object feeds both the form and the "listo" flag, so they stay
        // consistent within one render.
        var config = configuracionCorreoService.obtener();
        model.addAttribute("config", config);
        // The password is masked by the service so the raw value is not sent to the page.
        model.addAttribute("passwordEnmascarada", configuracionCorreoService.passwordEnmascarada());
        model.addAttribute("listo", config.estaListo());
        return "contabilidad/correo";
    }

    @PostMapping
    public String guardar(@ModelAttribute ConfiguracionCorreo config,
                          @RequestParam(defaultValue = "false") boolean activo,
                          @RequestParam(defaultValue = "false") boolean avisarLaboratorio,
                          @RequestParam(defaultValue = "false") boolean usarTls,
                          RedirectAttributes redirect) {
        // The three flags are copied onto the bound object before saving, so an unchecked box is
        // stored as false.
        config.setActivo(activo);
        config.setAvisarLaboratorio(avisarLaboratorio);
        config.setUsarTls(usarTls);
        configuracionCorreoService.guardar(config);
        redirect.addFlashAttribute("mensaje", "Configuración de correo guardada.");
        return "redirect:/contabilidad/correo";
    }

    @PostMapping("/probar")
    public String probar(@RequestParam String emailPrueba, RedirectAttributes redirect) {
        // The test email goes to the address typed on the page; the service result decides whether
        // the page shows a message or an error.
        var res = correoService.enviarPrueba(emailPrueba);
        if (res.ok()) {
            redirect.addFlashAttribute("mensaje", res.mensaje());
        } else {
            redirect.addFlashAttribute("error", res.mensaje());
        }
        return "redirect:/contabilidad/correo";
    }
}

/*
 * Serves the electronic-invoicing settings page under /contabilidad/alegra: the GET handler loads
 * the stored configuration and exposes it with a masked token and two readiness flags. The save
 * handler binds the form, adjusts two flags and stores it. The test handler asks the sync service
 * to try the connection. Both POST handlers redirect back to the page and pass their result as a
 * flash message.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.ConfiguracionAlegra;
import com.velrifen.velrifen.service.alegra.AlegraSyncService;
import com.velrifen.velrifen.service.alegra.ConfiguracionAlegraService;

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
@RequestMapping("/contabilidad/alegra")
public class AlegraController {

    @Autowired
    private ConfiguracionAlegraService configuracionAlegraService;

    @Autowired
    private AlegraSyncService alegraSyncService;

    @GetMapping
    public String pagina(Model model) {
        model.addAttribute("seccionContabilidad", "alegra");
        // The configuration is fetched once and reused, so the "conectado" and "listo" flags
        // describe the same object the view renders.
        var config = configuracionAlegraService.obtener();
        model.addAttribute("config", config);
        // The view gets a masked token from the service instead of the raw value held in the
        // configuration.
        model.addAttribute("tokenEnmascarado", configuracionAlegraService.tokenEnmascarado());
        model.addAttribute("conectado", config.estaConectado());
        model.addAttribute("listo", config.listoParaSincronizar());
        return "contabilidad/alegra";
    }

    @PostMapping
    public String guardar(@ModelAttribute ConfiguracionAlegra config,
                          @RequestParam(defaultValue = "false") boolean activo,
                          RedirectAttributes redirect) {
        // An unchecked checkbox sends no parameter, so the request-param default of false is what
        // turns the integration off; the bound object alone would not reflect the unchecked state.
        config.setActivo(activo);
        // Automatic point-of-sale sync is forced off on every save, whatever the form submitted.
        config.setSincronizarAutoPos(false);
        configuracionAlegraService.guardar(config);
        redirect.addFlashAttribute("mensaje", "Factura electrónica configurada.");
        return "redirect:/contabilidad/alegra";
    }

    @PostMapping("/probar")
    public String probar(RedirectAttributes redirect) {
        var res = alegraSyncService.probarConexion();
        // A successful result goes under "mensaje" and a failed one under "error", so the page can
        // style each differently.
        if (res.ok()) {
            redirect.addFlashAttribute("mensaje", res.mensaje());
        } else {
            redirect.addFlashAttribute("error", res.mensaje());
        }
        return "redirect:/contabilidad/alegra";
    }
}

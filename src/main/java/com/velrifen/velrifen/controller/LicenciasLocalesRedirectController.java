/*
 * Sends the short paths /licencias-locales and /licencias-locales/ on to the control panel.
 */
package com.velrifen.velrifen.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Redirección al panel en {@code /control/licencias-locales}.
 */
@Controller
public class LicenciasLocalesRedirectController {

    @GetMapping({ "/licencias-locales", "/licencias-locales/" })
    public String redirigirAlPanel() {
        return "redirect:/control/licencias-locales";
    }
}

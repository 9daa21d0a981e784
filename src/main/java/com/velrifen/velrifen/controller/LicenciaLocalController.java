/*
 * Shows the local licence summary and lets the user run an immediate check against the cloud.
 * After the check, the user goes to the dashboard or back to the licence page, depending on the
 * resulting block state.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.sync.LicenciaLocalService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class LicenciaLocalController {

    private final LicenciaLocalService licenciaLocalService;

    public LicenciaLocalController(LicenciaLocalService licenciaLocalService) {
        this.licenciaLocalService = licenciaLocalService;
    }

    @GetMapping("/local/licencia")
    public String licencia(Model model) {
        model.addAttribute("licenciaLocal", licenciaLocalService.resumenUi());
        return "local/licencia";
    }

    @PostMapping("/local/licencia/verificar")
    public String verificarAhora() {
        licenciaLocalService.verificarConNube();
        // The block state is read after the check. A check that lifts the block sends the user
        // straight to the dashboard, while a node that is still blocked returns to the licence
        // page and its updated summary.
        if (!licenciaLocalService.isAccesoBloqueado()) {
            return "redirect:/dashboard";
        }
        return "redirect:/local/licencia";
    }
}

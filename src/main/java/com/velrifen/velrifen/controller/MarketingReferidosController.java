/*
 * Staff marketing pages under /marketing, where the bare path redirects to the referral page. The
 * referral page lists every invitation together with the referral settings: the first-purchase
 * discount, the days allowed to register a link and to redeem it, and the referrer's points. The
 * birthday page lists birthdays within a window of days, narrowed by optional search text,
 * alongside a calendar summary.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.service.CumpleanosService;
import com.velrifen.velrifen.service.referidos.ReferidoService;

import java.time.LocalDate;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/marketing")
public class MarketingReferidosController {

    private final ReferidoService referidoService;
    private final CumpleanosService cumpleanosService;

    public MarketingReferidosController(ReferidoService referidoService, CumpleanosService cumpleanosService) {
        this.referidoService = referidoService;
        this.cumpleanosService = cumpleanosService;
    }

    @GetMapping({"", "/"})
    public String marketingHome() {
        return "redirect:/marketing/referidos";
    }

    @GetMapping("/referidos")
    public String referidos(Model model) {
        model.addAttribute("invitaciones", referidoService.listarTodasParaStaff());
        model.addAttribute("descuentoPct", referidoService.getProperties().getDescuentoPrimeraCompraPct());
        model.addAttribute("diasCaducidad", referidoService.getProperties().getDiasParaRegistrarEnlace());
        model.addAttribute("diasCanje", referidoService.getProperties().getDiasParaCanjear());
        model.addAttribute("puntosReferidor", referidoService.getProperties().getPuntosReferidor());
        return "marketing/referidos";
    }

    @GetMapping("/cumpleanos")
    public String cumpleanos(@RequestParam(defaultValue = "90") int dias,
                             @RequestParam(required = false) String q,
                             Model model) {
        // Negative or zero windows become 0, so dias=-5 gives 0. An absent parameter gives 90, and
        // a non-numeric one fails binding before this method runs.
        int ventana = dias <= 0 ? 0 : dias;
        model.addAttribute("filas", cumpleanosService.listarCalendario(ventana, q));
        model.addAttribute("resumen", cumpleanosService.resumenCalendario());
        model.addAttribute("dias", ventana);
        // Only the text echoed back to the view is trimmed, with null becoming empty. The service
        // receives q untouched, possibly null.
        model.addAttribute("q", q != null ? q.trim() : "");
        // The year is taken from the server's default clock and time zone.
        model.addAttribute("anio", LocalDate.now().getYear());
        return "marketing/cumpleanos";
    }
}

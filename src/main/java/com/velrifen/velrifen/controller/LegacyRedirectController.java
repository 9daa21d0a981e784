/*
 * Keeps old catalogue and point-of-sale URLs working by redirecting them to their current
 * locations under /ventas.
 */
package com.velrifen.velrifen.controller;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class LegacyRedirectController {

    @GetMapping({"/catalogo", "/catalogo/"})
    public String redirectCatalogoRoot() {
        return "redirect:/ventas/catalogo";
    }

    @GetMapping("/catalogo/**")
    public String redirectCatalogo(HttpServletRequest request) {
        // Rewrites the received path, so /catalogo/item/5 becomes /ventas/catalogo/item/5. The
        // servlet path carries no query string, so request parameters are not added to the
        // redirect.
        return "redirect:" + request.getServletPath().replace("/catalogo", "/ventas/catalogo");
    }

    @GetMapping("/contabilidad/pos")
    public String redirectPos() {
        return "redirect:/ventas/pos";
    }
}

/*
 * Exposes the CIE-11 service as JSON: a status map and a search by text, both passed through
 * unchanged.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.service.cie11.Cie11ApiService;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cie11")
public class Cie11Controller {

    private final Cie11ApiService cie11ApiService;

    public Cie11Controller(Cie11ApiService cie11ApiService) {
        this.cie11ApiService = cie11ApiService;
    }

    /**
     * Returns whatever the service reports as its status, with no mapping done here.
     */
    @GetMapping("/estado")
    public Map<String, Object> estado() {
        return cie11ApiService.estado();
    }

    @GetMapping("/buscar")
    public List<Map<String, String>> buscar(@RequestParam String q) {
        // The query string goes to the service unchanged, and its list of string maps is returned
        // as the response body.
        return cie11ApiService.buscar(q);
    }
}

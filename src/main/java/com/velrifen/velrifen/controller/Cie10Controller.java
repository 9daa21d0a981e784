/*
 * Read-only JSON endpoints over the CIE-10 repository: a short autocomplete search and an exact
 * lookup by code.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Cie10;
import com.velrifen.velrifen.repository.Cie10Repository;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cie10")
public class Cie10Controller {

    private final Cie10Repository cie10Repository;

    public Cie10Controller(Cie10Repository cie10Repository) {
        this.cie10Repository = cie10Repository;
    }

    @GetMapping("/buscar")
    public List<Cie10> buscar(@RequestParam String q) {
        // The derived query ORs two clauses that each repeat the activo condition, so q is passed
        // twice; it matches active rows by code or by pathology, case-insensitively, capped at ten
        // results.
        return cie10Repository.findTop10ByActivoTrueAndCodigoContainingIgnoreCaseOrActivoTrueAndPatologiaContainingIgnoreCase(q, q);
    }

    @GetMapping("/codigo/{codigo}")
    public Cie10 buscarPorCodigo(@PathVariable String codigo) {
        // An unknown code returns null, which Spring writes as an empty 200 response instead of a
        // 404.
        return cie10Repository.findByCodigoIgnoreCase(codigo).orElse(null);
    }
}

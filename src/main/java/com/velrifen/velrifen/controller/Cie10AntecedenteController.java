/*
 * Read-only JSON endpoint for antecedent autocompletion that delegates to two repository queries.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Cie10Antecedente;
import com.velrifen.velrifen.repository.Cie10AntecedenteRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Autocompletado de antecedentes CIE-10: busca por descripción y, si no hay
 * resultados, por código.
 */
@RestController
@RequestMapping("/api/cie10-antecedentes")
public class Cie10AntecedenteController {

    @Autowired
    private Cie10AntecedenteRepository repository;

    @GetMapping("/buscar")
    public List<Cie10Antecedente> buscar(@RequestParam String q) {
        // Description matching runs first, so a term that matches both a description and a code
        // returns only the description matches.
        List<Cie10Antecedente> resultados = repository.findByDescripcionContainingIgnoreCase(q);
        // The code query runs only when the description query found nothing, and its result, even
        // if empty, is returned as is.
        if (resultados.isEmpty()) {
            resultados = repository.findByCodigoContainingIgnoreCase(q);
        }
        return resultados;
    }
}

/*
 * Returns, as JSON for the point-of-sale screen, the final prescription from a patient's most
 * recent clinical history. The single handler fetches that history through the repository. It
 * flattens the right-eye and left-eye fields into two nested maps and passes every text field
 * through limpiar.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.HistoriaClinica;
import com.velrifen.velrifen.repository.HistoriaClinicaRepository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Fórmula optométrica del POS (datos de la última historia clínica del paciente).
 */
@RestController
@RequestMapping("/ventas")
public class PosRxApiController {

    @Autowired
    private HistoriaClinicaRepository historiaClinicaRepository;

    /**
     * Every response carries ok and encontrada. ok is false only when pacienteId is missing. A
     * patient with no history gives ok true and encontrada false.
     */
    @GetMapping("/api/ultima-rx")
    @ResponseBody
    public Map<String, Object> apiUltimaRx(@RequestParam(name = "pacienteId", required = false) Long pacienteId) {
        // LinkedHashMap keeps the keys in insertion order in the JSON output.
        Map<String, Object> respuesta = new LinkedHashMap<>();
        if (pacienteId == null) {
            respuesta.put("ok", false);
            respuesta.put("encontrada", false);
            respuesta.put("mensaje", "pacienteId requerido");
            return respuesta;
        }
        // Picks the latest history by fecha; the higher id breaks ties between histories on the
        // same date.
        Optional<HistoriaClinica> historiaOpt = historiaClinicaRepository
                .findFirstByPacienteIdOrderByFechaDescIdDesc(pacienteId);
        if (historiaOpt.isEmpty()) {
            respuesta.put("ok", true);
            respuesta.put("encontrada", false);
            respuesta.put("mensaje", "Sin historia clínica");
            return respuesta;
        }
        HistoriaClinica historia = historiaOpt.get();
        respuesta.put("ok", true);
        respuesta.put("encontrada", true);
        respuesta.put("historiaId", historia.getId());
        // A missing date is sent as JSON null rather than an empty string.
        respuesta.put("fecha", historia.getFecha() != null ? historia.getFecha().toString() : null);

        // od and oi use the same five keys in the same order, so the client can read both eyes the
        // same way.
        Map<String, String> od = new LinkedHashMap<>();
        od.put("esfera", limpiar(historia.getRxFinalOdEsfera()));
        od.put("cilindro", limpiar(historia.getRxFinalOdCilindro()));
        od.put("eje", limpiar(historia.getRxFinalOdEje()));
        od.put("avi", limpiar(historia.getRxFinalOdAvi()));
        od.put("adicion", limpiar(historia.getRxFinalOdAdicion()));

        Map<String, String> oi = new LinkedHashMap<>();
        oi.put("esfera", limpiar(historia.getRxFinalOiEsfera()));
        oi.put("cilindro", limpiar(historia.getRxFinalOiCilindro()));
        oi.put("eje", limpiar(historia.getRxFinalOiEje()));
        oi.put("avi", limpiar(historia.getRxFinalOiAvi()));
        oi.put("adicion", limpiar(historia.getRxFinalOiAdicion()));

        respuesta.put("od", od);
        respuesta.put("oi", oi);
        respuesta.put("vpAdicion", limpiar(historia.getVpAdicion()));
        return respuesta;
    }

    /**
     * Null becomes an empty string and other values are trimmed, so prescription fields in the
     * response are never null.
     */
    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}

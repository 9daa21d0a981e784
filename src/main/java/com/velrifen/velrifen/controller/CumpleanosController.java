/*
 * Exposes three POST endpoints under /cumpleanos that act on a patient's birthday: sending a gift
 * card with a WhatsApp message, sending a greeting only, or skipping it. Each handler resolves the
 * logged-in Usuario, passes it and the patient id to CumpleanosService, and returns the service
 * result as a 200 JSON body. Any exception goes to the shared error helper, which answers with a
 * 400 ok/error map, so callers get one failure shape.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.service.CumpleanosService;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/cumpleanos")
public class CumpleanosController {

    private final CumpleanosService cumpleanosService;
    private final UsuarioRepository usuarioRepository;

    public CumpleanosController(CumpleanosService cumpleanosService,
                                UsuarioRepository usuarioRepository) {
        this.cumpleanosService = cumpleanosService;
        this.usuarioRepository = usuarioRepository;
    }

    /**
     * Returns null instead of throwing when there is no authenticated principal or no Usuario has
     * that username. The null is passed to the service unchanged.
     */
    private Usuario usuarioAutenticado(Authentication authentication) {
        if (authentication != null && authentication.isAuthenticated()) {
            return usuarioRepository.findByUsername(authentication.getName()).orElse(null);
        }
        return null;
    }

    @PostMapping("/enviar-gift")
    @ResponseBody
    public ResponseEntity<?> enviarGift(@RequestParam Long pacienteId,
                                        @RequestParam BigDecimal monto,
                                        @RequestParam int diasVigencia,
                                        Authentication authentication) {
        try {
            // A missing or non-numeric monto or diasVigencia fails during Spring parameter
            // binding, before this try block runs, so error() never sees it.
            return ResponseEntity.ok(cumpleanosService.enviarGiftYWhatsApp(
                    pacienteId, monto, diasVigencia, usuarioAutenticado(authentication)));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/felicitar")
    @ResponseBody
    public ResponseEntity<?> felicitar(@RequestParam Long pacienteId, Authentication authentication) {
        try {
            return ResponseEntity.ok(cumpleanosService.felicitarSinGift(pacienteId, usuarioAutenticado(authentication)));
        } catch (Exception e) {
            return error(e);
        }
    }

    @PostMapping("/omitir")
    @ResponseBody
    public ResponseEntity<?> omitir(@RequestParam Long pacienteId, Authentication authentication) {
        try {
            return ResponseEntity.ok(cumpleanosService.omitir(pacienteId, usuarioAutenticado(authentication)));
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * LinkedHashMap keeps "ok" before "error" in the JSON. A null exception message, such as that
     * of a bare NullPointerException, falls back to the fixed Spanish text.
     */
    private ResponseEntity<Map<String, Object>> error(Exception e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", false);
        m.put("error", e.getMessage() != null ? e.getMessage() : "No se pudo completar la acción.");
        return ResponseEntity.badRequest().body(m);
    }
}

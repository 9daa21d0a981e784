/*
 * Keeps the chat URLs mapped but sends every GET and POST to the home page.
 */
package com.velrifen.velrifen.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Chat desactivado: las rutas existen pero redirigen al inicio.
 */
@Controller
public class ChatController {

    /**
     * Both the inbox path and the path with a receiver id land here, and the id is ignored.
     */
    @GetMapping({"/chat", "/chat/{receptorId}"})
    public String bandejaDesactivada() {
        return "redirect:/";
    }

    @PostMapping("/chat/enviar")
    public String enviarDesactivado() {
        return "redirect:/";
    }
}

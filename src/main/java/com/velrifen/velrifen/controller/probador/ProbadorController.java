/*
 * Runs the virtual try-on module. Its parts are a session-based unlock gate, an admin panel that
 * creates, toggles and deletes frames and saves the algorithm weights, and JSON endpoints that
 * feed the client page its frames and settings. The gate stores access in the HTTP session under
 * the key "probador": /acceso skips the form for sessions already unlocked, and /desbloquear
 * checks a token and unlocks the session. Each panel action catches any exception, shows its
 * message as the flash "error" and redirects to the panel whether it succeeded or failed. All
 * catalogue and config work goes through ProbadorCatalogoService.
 */
package com.velrifen.velrifen.controller.probador;

import com.velrifen.velrifen.model.probador.ProbadorConfig;
import com.velrifen.velrifen.model.probador.ProbadorMontura;
import com.velrifen.velrifen.service.probador.ProbadorCatalogoService;
import com.velrifen.velrifen.service.saas.AccesoPrivadoService;

import jakarta.servlet.http.HttpSession;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/probador")
public class ProbadorController {

    /**
     * Both collaborators are injected through the constructor and never reassigned.
     */
    private final ProbadorCatalogoService catalogoService;
    private final AccesoPrivadoService accesoPrivadoService;

    public ProbadorController(ProbadorCatalogoService catalogoService,
                              AccesoPrivadoService accesoPrivadoService) {
        this.catalogoService = catalogoService;
        this.accesoPrivadoService = accesoPrivadoService;
    }

    @GetMapping("/acceso")
    public String acceso(Model model, HttpSession session) {
        // A session that is already unlocked goes straight to the module instead of seeing the
        // token form again.
        if (accesoPrivadoService.tieneAcceso(session, "probador")) {
            return "redirect:/probador";
        }
        model.addAttribute("titulo", "Probador Virtual — Acceso restringido");
        return "probador/acceso";
    }

    @PostMapping("/desbloquear")
    public String desbloquear(@RequestParam String token, HttpSession session, RedirectAttributes ra) {
        // Checking the token and unlocking the session happen in one call; on failure the user
        // goes back to the access form with an error.
        if (accesoPrivadoService.validarYDesbloquear(session, token, "probador")) {
            ra.addFlashAttribute("mensaje", "Acceso concedido. Módulo en desarrollo — úsalo con precaución.");
            return "redirect:/probador";
        }
        ra.addFlashAttribute("error", "Token inválido o inactivo. Solicítalo en el panel central SoftOptica.");
        return "redirect:/probador/acceso";
    }

    @GetMapping({"", "/"})
    public String index(Model model) {
        model.addAttribute("titulo", "Probador Virtual");
        return "probador/index";
    }

    @GetMapping("/panel")
    public String panel(Model model) {
        model.addAttribute("monturas", catalogoService.listarTodas());
        model.addAttribute("config", catalogoService.obtenerConfig());
        model.addAttribute("nueva", new ProbadorMontura());
        return "probador/panel";
    }

    @GetMapping("/api/frames")
    @ResponseBody
    public List<Map<String, Object>> framesApi() {
        // Only active frames are listed, each turned by monturaApi into a map that Spring
        // serialises as one JSON object in the array.
        return catalogoService.listarActivas().stream()
            .map(catalogoService::monturaApi)
            .toList();
    }

    @GetMapping("/api/config")
    @ResponseBody
    public Map<String, Object> configApi() {
        // Returns the map built by the service as is, for the client-side code to read.
        return catalogoService.configApi();
    }

    @PostMapping("/panel/monturas")
    public String guardarMontura(
            @RequestParam String codigo,
            @RequestParam String nombre,
            @RequestParam(required = false) String marca,
            @RequestParam(required = false) String modelo,
            @RequestParam(required = false) String forma,
            @RequestParam(required = false) String color,
            @RequestParam(required = false) String imagenUrl,
            @RequestParam(required = false) Integer frameWidthMm,
            @RequestParam(required = false) Integer lensWidthMm,
            @RequestParam(required = false) Integer bridgeWidthMm,
            @RequestParam(required = false) Integer templeLengthMm,
            @RequestParam(required = false) String genero,
            @RequestParam(required = false) BigDecimal precio,
            @RequestParam(required = false, defaultValue = "false") boolean stock,
            @RequestParam(required = false, defaultValue = "false") boolean activo,
            RedirectAttributes ra) {
        try {
            // A new entity is built on every submit and no id is set on it.
            ProbadorMontura m = new ProbadorMontura();
            m.setCodigo(codigo);
            m.setNombre(nombre);
            m.setMarca(marca);
            m.setModelo(modelo);
            m.setForma(forma);
            m.setColor(color);
            m.setImagenUrl(imagenUrl);
            m.setFrameWidthMm(frameWidthMm);
            m.setLensWidthMm(lensWidthMm);
            m.setBridgeWidthMm(bridgeWidthMm);
            m.setTempleLengthMm(templeLengthMm);
            // A missing or blank gender, for example "  ", becomes "unisex".
            m.setGenero(genero != null && !genero.isBlank() ? genero : "unisex");
            // A missing price is stored as zero, so the entity never holds a null price.
            m.setPrecio(precio != null ? precio : BigDecimal.ZERO);
            // Both checkboxes default to false when unticked, so a frame saved without ticking
            // them is out of stock and inactive.
            m.setStock(stock);
            m.setActivo(activo);
            catalogoService.guardar(m);
            ra.addFlashAttribute("mensaje", "Montura guardada.");
        } catch (Exception e) {
            // Any failure, such as a lookup or save that throws, is shown as its exception
            // message, and the user still lands on the panel.
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/probador/panel";
    }

    @PostMapping("/panel/monturas/{id}/toggle")
    public String toggle(@PathVariable Long id, RedirectAttributes ra) {
        try {
            ProbadorMontura m = catalogoService.obtener(id);
            // Flips the stored flag and saves. The message is chosen after the flip, so a frame
            // that was active becomes inactive and reports "Montura desactivada."
            m.setActivo(!m.isActivo());
            catalogoService.guardar(m);
            ra.addFlashAttribute("mensaje", m.isActivo() ? "Montura activada." : "Montura desactivada.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/probador/panel";
    }

    @PostMapping("/panel/monturas/{id}/eliminar")
    public String eliminar(@PathVariable Long id, RedirectAttributes ra) {
        try {
            // Errors from the delete, such as an unknown id, end up in the catch below rather than
            // failing the request.
            catalogoService.eliminar(id);
            ra.addFlashAttribute("mensaje", "Montura eliminada.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/probador/panel";
    }

    @PostMapping("/panel/config")
    public String guardarConfig(@ModelAttribute ProbadorConfig config, RedirectAttributes ra) {
        try {
            // The config object is bound from form fields by name before it reaches the service.
            catalogoService.guardarConfig(config);
            ra.addFlashAttribute("mensaje", "Pesos del algoritmo actualizados.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/probador/panel";
    }

    /** Solo confirma la recepción; no se almacena nada en el servidor (tampoco la foto). */
    @PostMapping("/api/sesion")
    @ResponseBody
    public ResponseEntity<?> guardarSesion(@RequestBody Map<String, Object> body) {
        // The request body is accepted but never read, so any JSON object gets the same fixed
        // reply with ok set to true.
        return ResponseEntity.ok(Map.of(
            "ok", true,
            "mensaje", "Preferencias recibidas. La foto no se almacena en el servidor."
        ));
    }
}

/*
 * Manages the single WhatsApp settings row and the messages built from its templates. obtener
 * reads the first stored row, creating one if none exists, and fills any blank ready-at-shop,
 * appointment or receipt template with a default, saving only when something changed. guardar
 * merges form input into that row. The message helpers fill {placeholder} tokens by plain string
 * replacement after turning literal "\n" sequences into real newlines. Every public method goes
 * through obtener, so even reads can write to the repository.
 */
package com.velrifen.velrifen.service.whatsapp;

import com.velrifen.velrifen.model.ConfiguracionWhatsApp;
import com.velrifen.velrifen.repository.ConfiguracionWhatsAppRepository;
import com.velrifen.velrifen.util.TelefonoUtils;

import org.springframework.stereotype.Service;

@Service
public class ConfiguracionWhatsAppService {

    /**
     * Placeholders are {nombre}, {optica}, {orden} and {recogida}. {recogida} expands to ". Fecha
     * prevista: <date>" or to nothing, which is why it sits directly after {orden}.
     */
    public static final String PLANTILLA_LISTO_OPTICA_DEFECTO =
            "Hola {nombre}, ¡buenas noticias! Sus gafas ya están listas para recoger en {optica}. " +
                    "Orden {orden}{recogida}. ¡Le esperamos!";

    private final ConfiguracionWhatsAppRepository repository;

    public ConfiguracionWhatsAppService(ConfiguracionWhatsAppRepository repository) {
        this.repository = repository;
    }

    public ConfiguracionWhatsApp obtener() {
        // Takes the first row in findAll order. No sort is given, so if several rows exist, the
        // repository's order decides which one is used.
        ConfiguracionWhatsApp config = repository.findAll().stream()
                .findFirst()
                .orElseGet(this::crearPorDefecto);
        // Tracks whether any default was filled in, so a complete row is returned without a save.
        boolean dirty = false;
        if (config.getPlantillaListoOptica() == null || config.getPlantillaListoOptica().isBlank()) {
            config.setPlantillaListoOptica(PLANTILLA_LISTO_OPTICA_DEFECTO);
            dirty = true;
        }
        if (config.getPlantillaCita() == null || config.getPlantillaCita().isBlank()) {
            config.setPlantillaCita(
                    "Hola, le escribimos de {optica}.\n\n"
                            + "Reserve su cita aquí:\n{enlace}\n\n"
                            + "¡Le esperamos!");
            dirty = true;
        }
        if (config.getPlantillaRecibo() == null || config.getPlantillaRecibo().isBlank()) {
            config.setPlantillaRecibo(
                    "Hola {nombre}, gracias por confiar en {optica}.\n\n"
                            + "Le enviamos su comprobante {factura} por un total de {total}.\n\n"
                            + "¡Gracias por su preferencia!");
            dirty = true;
        }
        return dirty ? repository.save(config) : config;
    }

    public ConfiguracionWhatsApp guardar(ConfiguracionWhatsApp incoming) {
        // Starts from the stored row, so fields not copied below keep their stored values.
        ConfiguracionWhatsApp config = obtener();
        config.setActivo(incoming.isActivo());
        // The phone number id and shop name are overwritten even when the input is null, unlike
        // the token and the templates.
        config.setPhoneNumberId(trim(incoming.getPhoneNumberId()));
        // The token is kept when the input is blank or contains the mask dots that
        // tokenEnmascarado produces, so resubmitting the masked value does not replace the real
        // token.
        if (incoming.getAccessToken() != null && !incoming.getAccessToken().isBlank()
                && !incoming.getAccessToken().contains("••••")) {
            config.setAccessToken(incoming.getAccessToken().trim());
        }
        config.setNombreOptica(trim(incoming.getNombreOptica()));
        // Only a null prefix falls back to "57". A blank one trims to "" and is stored as "".
        config.setPrefijoPais(trim(incoming.getPrefijoPais()) != null
                ? trim(incoming.getPrefijoPais()) : "57");
        config.setEnviarAutoPos(incoming.isEnviarAutoPos());
        // Templates are replaced only by non-blank input, so clearing a template field keeps the
        // old text.
        if (incoming.getPlantillaRecibo() != null && !incoming.getPlantillaRecibo().isBlank()) {
            config.setPlantillaRecibo(normalizarSaltosLinea(incoming.getPlantillaRecibo().trim()));
        }
        if (incoming.getPlantillaAbono() != null && !incoming.getPlantillaAbono().isBlank()) {
            config.setPlantillaAbono(normalizarSaltosLinea(incoming.getPlantillaAbono().trim()));
        }
        if (incoming.getPlantillaCita() != null && !incoming.getPlantillaCita().isBlank()) {
            config.setPlantillaCita(normalizarSaltosLinea(incoming.getPlantillaCita().trim()));
        }
        if (incoming.getPlantillaListoOptica() != null && !incoming.getPlantillaListoOptica().isBlank()) {
            config.setPlantillaListoOptica(normalizarSaltosLinea(incoming.getPlantillaListoOptica().trim()));
        }
        return repository.save(config);
    }

    /**
     * Reemplaza variables en la plantilla de aviso de laboratorio a la óptica.
     */
    public String aplicarPlantillaLaboratorio(String plantilla, String nombre, String optica,
                                              String orden, String trabajo, String fechaRecogida) {
        // Placeholders other than these five are left untouched. Example: for the order "15" with
        // no pickup date, "Orden {orden}{recogida}." becomes "Orden 15.".
        String p = plantilla != null && !plantilla.isBlank()
                ? normalizarSaltosLinea(plantilla)
                : PLANTILLA_LISTO_OPTICA_DEFECTO;
        String recogidaTxt = fechaRecogida != null && !fechaRecogida.isBlank()
                ? ". Fecha prevista: " + fechaRecogida.trim()
                : "";
        return p.replace("{nombre}", nombre != null && !nombre.isBlank() ? nombre.trim() : "cliente")
                .replace("{optica}", optica != null && !optica.isBlank() ? optica.trim() : "Óptica")
                .replace("{orden}", orden != null && !orden.isBlank() ? orden.trim() : "—")
                .replace("{trabajo}", trabajo != null && !trabajo.isBlank() ? trabajo.trim() : "sus gafas")
                .replace("{recogida}", recogidaTxt);
    }

    /**
     * Texto listo para WhatsApp con el enlace de reserva del propio cliente.
     */
    public String mensajeReservaCita(String enlaceReserva) {
        ConfiguracionWhatsApp c = obtener();
        String optica = c.getNombreOptica() != null && !c.getNombreOptica().isBlank()
                ? c.getNombreOptica().trim()
                : "Óptica";
        String enlace = enlaceReserva != null ? enlaceReserva.trim() : "";
        if (!enlace.isBlank() && !enlace.startsWith("http://") && !enlace.startsWith("https://")) {
            enlace = "https://" + enlace;
        }
        // obtener has normally filled this template already; the inline fallback covers a blank
        // value anyway.
        String plantilla = c.getPlantillaCita();
        if (plantilla == null || plantilla.isBlank()) {
            plantilla = "Hola, le escribimos de {optica}.\n\n"
                    + "Reserve su cita aquí:\n{enlace}\n\n"
                    + "¡Le esperamos!";
        }
        return normalizarSaltosLinea(plantilla)
                .replace("{optica}", optica)
                .replace("{enlace}", enlace);
    }

    /**
     * Abre WhatsApp con el mensaje de reserva en un solo clic (wa.me).
     */
    public String enlaceWaMeReserva(String telefono, String enlaceReserva) {
        // Uses the same country prefix as the lab notices, and the message text comes from
        // mensajeReservaCita.
        ConfiguracionWhatsApp c = obtener();
        String tel = TelefonoUtils.normalizarWhatsApp(telefono, c.getPrefijoPais());
        return TelefonoUtils.enlaceWaMe(tel, mensajeReservaCita(enlaceReserva));
    }

    /**
     * Shows eight mask dots followed by the last four characters. A token shorter than 8
     * characters, or none at all, gives "".
     */
    public String tokenEnmascarado() {
        ConfiguracionWhatsApp c = obtener();
        if (c.getAccessToken() == null || c.getAccessToken().length() < 8) {
            return "";
        }
        return "••••••••" + c.getAccessToken().substring(c.getAccessToken().length() - 4);
    }

    /**
     * A new row gets the ready-at-shop and appointment templates. The receipt template is filled
     * by obtener on the same call, which then saves a second time.
     */
    private ConfiguracionWhatsApp crearPorDefecto() {
        ConfiguracionWhatsApp c = new ConfiguracionWhatsApp();
        c.setPlantillaCita("Hola, le escribimos de {optica}.\n\n"
                + "Reserve su cita aquí:\n{enlace}\n\n"
                + "¡Le esperamos!");
        c.setPlantillaListoOptica(PLANTILLA_LISTO_OPTICA_DEFECTO);
        return repository.save(c);
    }

    private String trim(String s) {
        return s != null ? s.trim() : null;
    }

    /** Corrige valores guardados como {@code "\\n"} (literal) en la base de datos. */
    static String normalizarSaltosLinea(String texto) {
        if (texto == null || texto.isBlank()) {
            return texto;
        }
        String s = texto;
        // Each pass turns literal backslash-r-backslash-n, backslash-n and backslash-r into real
        // newlines. The pair is replaced first, so it becomes one newline instead of two. The loop
        // stops when none remain or after five passes.
        for (int i = 0; i < 5 && (s.contains("\\n") || s.contains("\\r")); i++) {
            s = s.replace("\\r\\n", "\n")
                    .replace("\\n", "\n")
                    .replace("\\r", "\n");
        }
        return s;
    }
}

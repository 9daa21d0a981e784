/*
 * Sends plain-text SMTP mail using the stored mail configuration, which is read again on every
 * call so edits apply to the next message without a restart. avisarCambioLaboratorio and
 * enviarPrueba validate their inputs and then delegate to enviar, which builds a new mail sender
 * from the configuration each time. Laboratory notices take their subject and body from the work
 * order's state, and the "ready" body comes from the WhatsApp template service. Send failures are
 * logged and returned as a ResultadoCorreo instead of being thrown, so callers branch on ok.
 */
package com.velrifen.velrifen.service.correo;

import com.velrifen.velrifen.model.ConfiguracionCorreo;
import com.velrifen.velrifen.model.ConfiguracionWhatsApp;
import com.velrifen.velrifen.model.EstadoParteTrabajo;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.service.whatsapp.ConfiguracionWhatsAppService;

import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
public class CorreoService {

    private static final Logger log = LoggerFactory.getLogger(CorreoService.class);

    private final ConfiguracionCorreoService configuracionCorreoService;
    private final ConfiguracionWhatsAppService configuracionWhatsAppService;

    public CorreoService(ConfiguracionCorreoService configuracionCorreoService,
                         ConfiguracionWhatsAppService configuracionWhatsAppService) {
        this.configuracionCorreoService = configuracionCorreoService;
        this.configuracionWhatsAppService = configuracionWhatsAppService;
    }

    /**
     * Outcome of a send attempt: ok tells whether it succeeded, and mensaje is user-facing text in
     * both cases.
     */
    public record ResultadoCorreo(boolean ok, String mensaje) {
        public static ResultadoCorreo ok(String m) { return new ResultadoCorreo(true, m); }
        public static ResultadoCorreo error(String m) { return new ResultadoCorreo(false, m); }
    }

    /**
     * Readiness is decided by the stored configuration's estaListo. Reading the configuration may
     * create the default row.
     */
    public boolean estaConfigurado() {
        return configuracionCorreoService.obtener().estaListo();
    }

    /**
     * Checks run in this order: notices switched on, configuration ready, patient email present.
     * The first one that fails becomes the message. Any exception, including one raised while
     * building the subject or body, is caught and reported as an error result.
     */
    public ResultadoCorreo avisarCambioLaboratorio(ParteTrabajo parte) {
        try {
            ConfiguracionCorreo config = configuracionCorreoService.obtener();
            if (!config.isAvisarLaboratorio()) {
                return ResultadoCorreo.error("Avisos de laboratorio por correo desactivados.");
            }
            if (!config.estaListo()) {
                return ResultadoCorreo.error("Correo no configurado.");
            }
            Paciente paciente = parte.getPaciente();
            if (paciente == null || paciente.getEmail() == null || paciente.getEmail().isBlank()) {
                return ResultadoCorreo.error("El paciente no tiene email registrado.");
            }
            // The subject uses the sender name exactly as stored, while the body applies its own
            // blank check.
            String asunto = asuntoPorEstado(parte, config.getNombreRemitente());
            String cuerpo = mensajeLaboratorio(parte, config.getNombreRemitente());
            // enviar reads the configuration again and repeats the readiness check before sending.
            return enviar(paciente.getEmail().trim(), asunto, cuerpo);
        } catch (Exception e) {
            log.warn("No se pudo enviar correo de laboratorio: {}", e.getMessage());
            return ResultadoCorreo.error("Error al enviar correo: " + e.getMessage());
        }
    }

    /**
     * Unlike the laboratory notice, this ignores the avisarLaboratorio flag, so SMTP can be tested
     * while notices are off. Only the destination is trimmed; its format is left to the mail
     * library.
     */
    public ResultadoCorreo enviarPrueba(String destino) {
        ConfiguracionCorreo config = configuracionCorreoService.obtener();
        if (!config.estaListo()) {
            return ResultadoCorreo.error("Configure SMTP (host, usuario, contraseña y remitente) y active el correo.");
        }
        if (destino == null || destino.isBlank()) {
            return ResultadoCorreo.error("Indique un email de destino.");
        }
        return enviar(destino.trim(),
                "Prueba SoftOptica — " + config.getNombreRemitente(),
                "Este es un correo de prueba desde SoftOptica ERP.\n\nSi lo recibió, la configuración SMTP es correcta.");
    }

    /**
     * destino is passed as a single address. The body is sent as-is, so callers supply the full
     * text.
     */
    public ResultadoCorreo enviar(String destino, String asunto, String cuerpoTexto) {
        ConfiguracionCorreo config = configuracionCorreoService.obtener();
        if (!config.estaListo()) {
            return ResultadoCorreo.error("Correo no configurado.");
        }
        try {
            // A new sender is built for each message, so no connection or session is kept between
            // calls.
            JavaMailSenderImpl sender = crearSender(config);
            MimeMessage message = sender.createMimeMessage();
            // false makes a simple non-multipart message, and UTF-8 keeps accented subjects and
            // bodies intact.
            MimeMessageHelper helper = new MimeMessageHelper(message, false, "UTF-8");
            helper.setFrom(config.getRemitente(), config.getNombreRemitente());
            helper.setTo(destino);
            helper.setSubject(asunto);
            // false sends the body as plain text, not HTML.
            helper.setText(cuerpoTexto, false);
            sender.send(message);
            return ResultadoCorreo.ok("Correo enviado a " + destino);
        } catch (Exception e) {
            log.warn("Fallo SMTP: {}", e.getMessage());
            return ResultadoCorreo.error("No se pudo enviar: " + e.getMessage());
        }
    }

    private JavaMailSenderImpl crearSender(ConfiguracionCorreo config) {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(config.getHost());
        // Same 587 fallback as guardar, used for a row whose port is null.
        sender.setPort(config.getPuerto() != null ? config.getPuerto() : 587);
        sender.setUsername(config.getUsuario());
        sender.setPassword(config.getPassword());
        Properties props = sender.getJavaMailProperties();
        props.put("mail.transport.protocol", "smtp");
        // Authentication is always requested, so the server must accept the stored username and
        // password.
        props.put("mail.smtp.auth", "true");
        // STARTTLS follows the usarTls flag; for example, true becomes the string "true".
        props.put("mail.smtp.starttls.enable", String.valueOf(config.isUsarTls()));
        // Connect, read and write each give up after 8000 ms, so an unreachable server fails the
        // request within seconds instead of hanging it.
        props.put("mail.smtp.connectiontimeout", "8000");
        props.put("mail.smtp.timeout", "8000");
        props.put("mail.smtp.writetimeout", "8000");
        return sender;
    }

    /**
     * The sender name is used whenever it is not null, so a blank name gives a subject that starts
     * with the separator.
     */
    private String asuntoPorEstado(ParteTrabajo parte, String optica) {
        String nombre = optica != null ? optica : "Óptica";
        // A null state throws here. In avisarCambioLaboratorio that exception is caught and
        // returned as an error.
        return switch (parte.getEstado()) {
            case EN_OPTICA -> nombre + " — Encargo registrado";
            case EN_LABORATORIO -> nombre + " — Sus gafas fueron a laboratorio";
            case LISTO_EN_OPTICA -> nombre + " — ¡Sus gafas están listas!";
            case ENTREGADO -> nombre + " — Entrega confirmada";
            default -> nombre + " — Actualización de su encargo";
        };
    }

    /**
     * A missing patient name, order number or description is replaced by generic words. The brand
     * falls back to the default sender name when it is null or blank.
     */
    private String mensajeLaboratorio(ParteTrabajo parte, String optica) {
        Paciente p = parte.getPaciente();
        String nombre = p != null && p.getNombre() != null ? p.getNombre().trim() : "cliente";
        String marca = optica != null && !optica.isBlank() ? optica.trim() : "Visión Aurora";
        String orden = parte.getNumeroOrden() != null ? parte.getNumeroOrden() : "—";
        String trabajo = parte.getDescripcion() != null ? parte.getDescripcion() : "sus gafas";
        // El aviso de "listo" reutiliza la plantilla configurada para WhatsApp
        if (parte.getEstado() == EstadoParteTrabajo.LISTO_EN_OPTICA) {
            // The pickup date is passed in its toString form, or null when unset, and the sign-off
            // is appended after the filled template.
            ConfiguracionWhatsApp wa = configuracionWhatsAppService.obtener();
            String plantilla = wa.getPlantillaListoOptica();
            String cuerpo = configuracionWhatsAppService.aplicarPlantillaLaboratorio(
                    plantilla, nombre, marca, orden, trabajo,
                    parte.getFechaRecogidaPrevista() != null ? parte.getFechaRecogidaPrevista().toString() : null);
            return cuerpo + "\n\nSaludos,\n" + marca;
        }
        // States without their own case get the generic update text. LISTO_EN_OPTICA never reaches
        // this switch because it returned above.
        return switch (parte.getEstado()) {
            case EN_OPTICA -> "Hola " + nombre + ",\n\nEn " + marca + " registramos su encargo (" + trabajo + "). Orden "
                    + orden + ".\nPronto lo enviaremos al laboratorio.\n\nSaludos,\n" + marca;
            case EN_LABORATORIO -> "Hola " + nombre + ",\n\nSus gafas (" + trabajo + ") fueron enviadas al laboratorio. Orden "
                    + orden + ".\nLe avisaremos cuando estén listas para recoger.\n\nSaludos,\n" + marca;
            case ENTREGADO -> "Hola " + nombre + ",\n\nConfirmamos la entrega de sus gafas en " + marca + ".\nOrden "
                    + orden + ".\n\n¡Gracias por su confianza!\n" + marca;
            default -> "Hola " + nombre + ",\n\nHay una actualización de su encargo " + orden + " en " + marca + ".\n\nSaludos,\n" + marca;
        };
    }
}

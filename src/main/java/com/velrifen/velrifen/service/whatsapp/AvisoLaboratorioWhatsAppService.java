/*
 * Builds a wa.me link that tells a patient about the state of a lab work order. construirAviso
 * checks that a patient and a usable phone exist, normalises the number with the country prefix
 * from the WhatsApp settings, and writes a message chosen by the order's state. The ready-at-shop
 * state uses the configurable template; the other states use fixed text. Each call loads the
 * settings through ConfiguracionWhatsAppService.obtener, which may also save defaults.
 */
package com.velrifen.velrifen.service.whatsapp;

import com.velrifen.velrifen.model.ConfiguracionWhatsApp;
import com.velrifen.velrifen.model.EstadoParteTrabajo;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.util.TelefonoUtils;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AvisoLaboratorioWhatsAppService {

    @Autowired
    private ConfiguracionWhatsAppService configWhatsAppService;

    /**
     * Either ok with a link and a null message, or failed with a Spanish error message and a null
     * link.
     */
    public record AvisoWhatsApp(boolean ok, String enlace, String mensajeError) {

        public static AvisoWhatsApp ok(String enlace) {
            return new AvisoWhatsApp(true, enlace, null);
        }

        public static AvisoWhatsApp error(String msg) {
            return new AvisoWhatsApp(false, null, msg);
        }
    }

    public AvisoWhatsApp construirAviso(ParteTrabajo parte) {
        if (parte == null || parte.getPaciente() == null) {
            return AvisoWhatsApp.error("El encargo no tiene paciente.");
        }

        ConfiguracionWhatsApp config = configWhatsAppService.obtener();
        Paciente paciente = parte.getPaciente();
        // A null from normalizarWhatsApp is treated as having no phone on record.
        String telefono = TelefonoUtils.normalizarWhatsApp(paciente.getTelefono(), config.getPrefijoPais());
        if (telefono == null) {
            return AvisoWhatsApp.error("El paciente no tiene teléfono registrado.");
        }

        String mensaje = construirMensaje(parte, config);
        return AvisoWhatsApp.ok(TelefonoUtils.enlaceWaMe(telefono, mensaje));
    }

    public Optional<String> enlaceSiHayTelefono(ParteTrabajo parte) {
        AvisoWhatsApp aviso = construirAviso(parte);
        // Drops the error message and keeps only the link, if there is one.
        return aviso.ok() ? Optional.of(aviso.enlace()) : Optional.empty();
    }

    /**
     * Performs the same patient and phone checks as construirAviso without building a message, and
     * still loads the settings on each call.
     */
    public boolean tieneTelefono(ParteTrabajo parte) {
        if (parte == null || parte.getPaciente() == null) {
            return false;
        }
        ConfiguracionWhatsApp config = configWhatsAppService.obtener();
        return TelefonoUtils.normalizarWhatsApp(parte.getPaciente().getTelefono(), config.getPrefijoPais()) != null;
    }

    private String construirMensaje(ParteTrabajo parte, ConfiguracionWhatsApp config) {
        Paciente p = parte.getPaciente();
        // Fallbacks: "cliente" for the name, a fixed shop name when the setting is blank, "—" for
        // the order number, and "sus gafas" for the job.
        String nombre = p.getNombre() != null ? p.getNombre().trim() : "cliente";
        String optica = config.getNombreOptica() != null && !config.getNombreOptica().isBlank()
                ? config.getNombreOptica().trim()
                : "Óptica Mirador";
        String orden = parte.getNumeroOrden() != null && !parte.getNumeroOrden().isBlank()
                ? parte.getNumeroOrden()
                : "—";
        String trabajo = parte.getDescripcion() != null ? parte.getDescripcion().trim() : "sus gafas";
        // Formatted with the date's toString; null means the template's {recogida} expands to
        // nothing.
        String recogida = parte.getFechaRecogidaPrevista() != null
                ? parte.getFechaRecogidaPrevista().toString()
                : null;

        EstadoParteTrabajo estado = parte.getEstado();
        // The ready state is handled before the switch through the stored template, which
        // aplicarPlantillaLaboratorio fills, using its default when the template is blank.
        if (estado == EstadoParteTrabajo.LISTO_EN_OPTICA) {
            return configWhatsAppService.aplicarPlantillaLaboratorio(
                    config.getPlantillaListoOptica(),
                    nombre, optica, orden, trabajo, recogida);
        }
        // Precondition: estado must not be null, because switching on a null enum throws
        // NullPointerException. Any state without its own case, including states added later, gets
        // the generic update text.
        return switch (estado) {
            case EN_LABORATORIO ->
                    "Hola " + nombre + ", sus gafas (" + trabajo + ") fueron enviadas al laboratorio. "
                            + "Orden " + orden + ". Le avisaremos cuando estén listas para recoger. — " + optica;
            case EN_OPTICA ->
                    "Hola " + nombre + ", en " + optica + " ya registramos su encargo (" + trabajo + "). "
                            + "Orden " + orden + ". Pronto lo enviaremos al laboratorio.";
            case ENTREGADO ->
                    "Hola " + nombre + ", confirmamos la entrega de sus gafas en " + optica + ". "
                            + "Orden " + orden + ". ¡Gracias por su confianza!";
            case ANULADO ->
                    "Hola " + nombre + ", le informamos sobre su encargo " + orden + " en " + optica + ".";
            default ->
                    "Hola " + nombre + ", hay una actualización de su encargo " + orden + " en " + optica + ".";
        };
    }
}

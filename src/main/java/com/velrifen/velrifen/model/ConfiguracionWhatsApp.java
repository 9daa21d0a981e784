/*
 * JPA entity with the WhatsApp sending settings and four message templates that have default text.
 * The templates contain brace placeholders such as {nombre}, {optica} or {total}, which this class
 * never fills in. estaConectado checks that the phone number id and the access token are both
 * filled. whatsAppHabilitado returns only the activo switch and ignores the credentials, so the
 * two checks are independent of each other.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Configuración del envío de mensajes por WhatsApp y sus plantillas.
 */
@Entity
@Table(name = "configuracion_whatsapp")
public class ConfiguracionWhatsApp {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Starts off; whatsAppHabilitado reads only this flag.
     */
    private boolean activo = false;

    @Column(length = 64)
    private String phoneNumberId;

    @Column(length = 512)
    private String accessToken;

    @Column(length = 120)
    private String nombreOptica = "Visión Norte";

    /**
     * Country dialing prefix stored as plain digits, four characters at most, with no plus sign in
     * the default.
     */
    @Column(length = 4)
    private String prefijoPais = "57";

    /**
     * Unlike activo, this starts true, so a fresh configuration asks for automatic sending as soon
     * as activo is switched on.
     */
    private boolean enviarAutoPos = true;

    /**
     * Column limits differ per template (1000, 500, 800 and 1000 characters), so an edited
     * template has to fit its own column.
     */
    @Column(length = 1000)
    private String plantillaRecibo =
            "Hola {nombre}, gracias por confiar en {optica}.\n\n"
          + "Le enviamos su comprobante {factura} por un total de {total}.\n\n"
          + "¡Gracias por su preferencia!";

    @Column(length = 500)
    private String plantillaAbono =
            "Hola {nombre}, {optica} confirma su abono de {importe} al crédito {credito}.\n"
          + "Saldo pendiente: {saldo}.";

    @Column(length = 800)
    private String plantillaCita =
            "Hola, le escribimos de {optica}.\n\n"
          + "Reserve su cita aquí (elige fecha y hora):\n{enlace}\n\n"
          + "¡Le esperamos!";

    /**
     * {recogida} follows {orden} directly with no separator before the period, so whatever
     * replaces it has to bring its own leading text.
     */
    @Column(length = 1000)
    private String plantillaListoOptica =
            "Hola {nombre}, ¡buenas noticias! Sus gafas ya están listas para recoger "
          + "en {optica}. Orden {orden}{recogida}. ¡Le esperamos!";

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
    public String getPhoneNumberId() { return phoneNumberId; }
    public void setPhoneNumberId(String phoneNumberId) { this.phoneNumberId = phoneNumberId; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getNombreOptica() { return nombreOptica; }
    public void setNombreOptica(String nombreOptica) { this.nombreOptica = nombreOptica; }
    public String getPrefijoPais() { return prefijoPais; }
    public void setPrefijoPais(String prefijoPais) { this.prefijoPais = prefijoPais; }
    public boolean isEnviarAutoPos() { return enviarAutoPos; }
    public void setEnviarAutoPos(boolean enviarAutoPos) { this.enviarAutoPos = enviarAutoPos; }
    public String getPlantillaRecibo() { return plantillaRecibo; }
    public void setPlantillaRecibo(String plantillaRecibo) { this.plantillaRecibo = plantillaRecibo; }
    public String getPlantillaAbono() { return plantillaAbono; }
    public void setPlantillaAbono(String plantillaAbono) { this.plantillaAbono = plantillaAbono; }
    public String getPlantillaCita() { return plantillaCita; }
    public void setPlantillaCita(String plantillaCita) { this.plantillaCita = plantillaCita; }
    public String getPlantillaListoOptica() { return plantillaListoOptica; }
    public void setPlantillaListoOptica(String plantillaListoOptica) { this.plantillaListoOptica = plantillaListoOptica; }

    /**
     * Same null-or-blank test as the Alegra configuration: both values need at least one
     * non-whitespace character.
     */
    public boolean estaConectado() {
        return phoneNumberId != null && !phoneNumberId.isBlank()
                && accessToken != null && !accessToken.isBlank();
    }

    public boolean whatsAppHabilitado() {
        return activo;
    }
}

/*
 * Stores the SMTP settings used to send mail, as a JPA entity with defaults of port 587, TLS on,
 * laboratory notices on and sending off. estaListo combines the on/off switch with the presence of
 * the four text fields needed to connect and send. It gives callers a single check to make before
 * they try to deliver anything.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Configuración SMTP para el envío de correos (avisos de laboratorio y pruebas).
 */
@Entity
@Table(name = "configuracion_correo")
public class ConfiguracionCorreo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Starts false, so a new configuration never counts as ready until it is switched on
     * explicitly.
     */
    private boolean activo = false;

    @Column(length = 200)
    private String host;

    /**
     * Boxed, so it can be null. estaListo does not check it, so a null port still counts as ready.
     */
    private Integer puerto = 587;

    @Column(length = 200)
    private String usuario;

    @Column(length = 255)
    private String password;

    @Column(length = 200)
    private String remitente;

    @Column(length = 120)
    private String nombreRemitente = "Visión Aurora";

    private boolean usarTls = true;

    private boolean avisarLaboratorio = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public Integer getPuerto() { return puerto; }
    public void setPuerto(Integer puerto) { this.puerto = puerto; }
    public String getUsuario() { return usuario; }
    public void setUsuario(String usuario) { this.usuario = usuario; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getRemitente() { return remitente; }
    public void setRemitente(String remitente) { this.remitente = remitente; }
    public String getNombreRemitente() { return nombreRemitente; }
    public void setNombreRemitente(String nombreRemitente) { this.nombreRemitente = nombreRemitente; }
    public boolean isUsarTls() { return usarTls; }
    public void setUsarTls(boolean usarTls) { this.usarTls = usarTls; }
    public boolean isAvisarLaboratorio() { return avisarLaboratorio; }
    public void setAvisarLaboratorio(boolean avisarLaboratorio) { this.avisarLaboratorio = avisarLaboratorio; }

    /** Listo para enviar: activo y con host, usuario, contraseña y remitente. */
    public boolean estaListo() {
        // Each of the four text fields must be non-null and hold at least one non-whitespace
        // character. For example, a host of three spaces makes the result false even when activo
        // is true. Port, TLS and the sender display name are not checked.
        return activo
                && host != null && !host.isBlank()
                && usuario != null && !usuario.isBlank()
                && password != null && !password.isBlank()
                && remitente != null && !remitente.isBlank();
    }
}

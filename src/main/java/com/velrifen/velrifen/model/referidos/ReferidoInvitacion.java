/*
 * Stores one referral invitation from an existing patient (the referidor) to an invitee, who is
 * known by name, phone and document and reached through a unique link token. A new invitation
 * starts in PENDIENTE. Its dates record creation, expiry before registration, the moment of
 * registration on the link and the deadline to redeem. The class never moves between states by
 * itself: estado, the dates and the two flags change only through setters, so the transition rules
 * live with the callers. etiquetaEstado reads estado and fechaRegistroEnlace to build a display
 * label.
 */
package com.velrifen.velrifen.model.referidos;

import com.velrifen.velrifen.model.Paciente;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Invitación de referidos con enlace público: nombre y CC del invitado.
 */
@Entity
@Table(name = "referido_invitacion", indexes = {
    @Index(name = "idx_referido_token", columnList = "tokenEnlace", unique = true)
})
public class ReferidoInvitacion {

    // The database assigns the id on insert; it stays null until the entity is persisted, and
    // there is no setter.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // optional=false makes the referrer required, so an invitation cannot be saved without one.
    @ManyToOne(optional = false)
    @JoinColumn(name = "referidor_id")
    private Paciente referidor;

    // The invitee name is the only required invitee field, up to 120 characters.
    @Column(length = 120, nullable = false)
    private String nombreInvitado;

    @Column(length = 40)
    private String telefonoInvitado;

    @Column(length = 40)
    private String ccInvitado;

    // The token is unique and is also indexed as idx_referido_token; it may be left null until the
    // caller sets it.
    @Column(length = 48, unique = true)
    private String tokenEnlace;

    // Stored as the constant name, so renaming a constant breaks rows already saved; 20 characters
    // fit the longest name, DESCUENTO_USADO.
    @Enumerated(EnumType.STRING)
    @Column(length = 20, nullable = false)
    private EstadoReferidoInvitacion estado = EstadoReferidoInvitacion.PENDIENTE;

    // This second patient reference is optional and stays null until setPacienteVinculado is
    // called.
    @ManyToOne
    @JoinColumn(name = "paciente_vinculado_id")
    private Paciente pacienteVinculado;

    // Filled from the JVM clock when the object is built, not at insert time; when a row is
    // loaded, JPA overwrites it.
    private LocalDateTime fechaCreacion = LocalDateTime.now();

    /** Caducidad sin ningún registro en el enlace. */
    private LocalDateTime fechaExpiracion;

    /** Marca cuándo hubo registro en el enlace. */
    private LocalDateTime fechaRegistroEnlace;

    /** Límite para canjear el descuento una vez registrado en el enlace. */
    private LocalDateTime fechaLimiteCanje;

    // A plain flag, false by default, that is not kept in line with estado here.
    private boolean enlaceUsado;

    /** Indica si ya se otorgaron los puntos de esta invitación. */
    private boolean puntosOtorgados;

    public Long getId() {
        return id;
    }

    public Paciente getReferidor() {
        return referidor;
    }

    public void setReferidor(Paciente referidor) {
        this.referidor = referidor;
    }

    public String getNombreInvitado() {
        return nombreInvitado;
    }

    public void setNombreInvitado(String nombreInvitado) {
        this.nombreInvitado = nombreInvitado;
    }

    public String getTelefonoInvitado() {
        return telefonoInvitado;
    }

    public void setTelefonoInvitado(String telefonoInvitado) {
        this.telefonoInvitado = telefonoInvitado;
    }

    public String getCcInvitado() {
        return ccInvitado;
    }

    public void setCcInvitado(String ccInvitado) {
        this.ccInvitado = ccInvitado;
    }

    public String getTokenEnlace() {
        return tokenEnlace;
    }

    public void setTokenEnlace(String tokenEnlace) {
        this.tokenEnlace = tokenEnlace;
    }

    public EstadoReferidoInvitacion getEstado() {
        return estado;
    }

    public void setEstado(EstadoReferidoInvitacion estado) {
        this.estado = estado;
    }

    public Paciente getPacienteVinculado() {
        return pacienteVinculado;
    }

    public void setPacienteVinculado(Paciente pacienteVinculado) {
        this.pacienteVinculado = pacienteVinculado;
    }

    public LocalDateTime getFechaCreacion() {
        return fechaCreacion;
    }

    public void setFechaCreacion(LocalDateTime fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
    }

    public LocalDateTime getFechaExpiracion() {
        return fechaExpiracion;
    }

    public void setFechaExpiracion(LocalDateTime fechaExpiracion) {
        this.fechaExpiracion = fechaExpiracion;
    }

    public LocalDateTime getFechaRegistroEnlace() {
        return fechaRegistroEnlace;
    }

    public void setFechaRegistroEnlace(LocalDateTime fechaRegistroEnlace) {
        this.fechaRegistroEnlace = fechaRegistroEnlace;
    }

    public LocalDateTime getFechaLimiteCanje() {
        return fechaLimiteCanje;
    }

    public void setFechaLimiteCanje(LocalDateTime fechaLimiteCanje) {
        this.fechaLimiteCanje = fechaLimiteCanje;
    }

    public boolean isEnlaceUsado() {
        return enlaceUsado;
    }

    public void setEnlaceUsado(boolean enlaceUsado) {
        this.enlaceUsado = enlaceUsado;
    }

    public boolean isPuntosOtorgados() {
        return puntosOtorgados;
    }

    public void setPuntosOtorgados(boolean puntosOtorgados) {
        this.puntosOtorgados = puntosOtorgados;
    }

    /** Etiqueta legible del estado. */
    public String etiquetaEstado() {
        // A null estado yields a dash instead of throwing.
        if (estado == null) {
            return "—";
        }
        // The switch covers all five constants, so adding a constant to the enum without a case
        // here stops compilation.
        return switch (estado) {
            case PENDIENTE -> "Pendiente (sin registrar en enlace)";
            case ACTIVADO -> "Activado — pendiente de canjear";
            case EN_OPTICA -> "En óptica — descuento pendiente";
            case DESCUENTO_USADO -> "Descuento usado";
            // A registration date separates the two kinds of expiry: registered but not redeemed
            // in time, or never registered at all.
            case CADUCADO -> fechaRegistroEnlace != null
                ? "Caducado — no canjeó a tiempo"
                : "Caducado — no registró en el enlace";
        };
    }
}

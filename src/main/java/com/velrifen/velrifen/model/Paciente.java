/*
 * Models a patient as a JPA entity: identity, contact details, optional guardian data and referral
 * fields. Age is kept both as a birth date and as a stored number. esMenorDeEdad prefers the birth
 * date and falls back to the stored number. sincronizarEdadDesdeNacimiento copies the computed age
 * into the stored field so the two agree as of that call.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.Period;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Paciente de la óptica, con datos del tutor si es menor y datos del programa de referidos.
 */
@Entity
@Table(name = "paciente")
public class Paciente {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nombre;

    private String apellidos;

    /** Cédula (documento de identidad). */
    private String cc;

    /**
     * Lets Spring bind form input in ISO yyyy-MM-dd format straight into this LocalDate.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate fechaNacimiento;

    /**
     * Stored age, which can drift from fechaNacimiento as time passes until
     * sincronizarEdadDesdeNacimiento runs again.
     */
    private Integer edad;

    private String ocupacion;

    private String telefono;

    private String email;

    private String tutorNombre;

    private String tutorParentesco;

    private String tutorCc;

    private String tutorTelefono;

    /**
     * Unique at the database level, so saving a second patient with an existing code fails when it
     * is written.
     */
    @Column(length = 20, unique = true)
    private String codigoReferido;

    /**
     * Id of the referring patient as a plain value with no mapped foreign key, so the database
     * does not tie it to an existing patient row.
     */
    private Long referidoPorPacienteId;

    /**
     * Starts false. Nothing in this class sets it, so the one-time use of the referral discount is
     * recorded by whoever calls the setter.
     */
    private boolean descuentoReferidoUsado = false;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getApellidos() { return apellidos; }
    public void setApellidos(String apellidos) { this.apellidos = apellidos; }
    public String getCc() { return cc; }
    public void setCc(String cc) { this.cc = cc; }
    public LocalDate getFechaNacimiento() { return fechaNacimiento; }
    public void setFechaNacimiento(LocalDate fechaNacimiento) { this.fechaNacimiento = fechaNacimiento; }
    public Integer getEdad() { return edad; }
    public void setEdad(Integer edad) { this.edad = edad; }
    public String getOcupacion() { return ocupacion; }
    public void setOcupacion(String ocupacion) { this.ocupacion = ocupacion; }
    public String getTelefono() { return telefono; }
    public void setTelefono(String telefono) { this.telefono = telefono; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getTutorNombre() { return tutorNombre; }
    public void setTutorNombre(String tutorNombre) { this.tutorNombre = tutorNombre; }
    public String getTutorParentesco() { return tutorParentesco; }
    public void setTutorParentesco(String tutorParentesco) { this.tutorParentesco = tutorParentesco; }
    public String getTutorCc() { return tutorCc; }
    public void setTutorCc(String tutorCc) { this.tutorCc = tutorCc; }
    public String getTutorTelefono() { return tutorTelefono; }
    public void setTutorTelefono(String tutorTelefono) { this.tutorTelefono = tutorTelefono; }
    public String getCodigoReferido() { return codigoReferido; }
    public void setCodigoReferido(String codigoReferido) { this.codigoReferido = codigoReferido; }
    public Long getReferidoPorPacienteId() { return referidoPorPacienteId; }
    public void setReferidoPorPacienteId(Long referidoPorPacienteId) { this.referidoPorPacienteId = referidoPorPacienteId; }
    public boolean isDescuentoReferidoUsado() { return descuentoReferidoUsado; }
    public void setDescuentoReferidoUsado(boolean descuentoReferidoUsado) { this.descuentoReferidoUsado = descuentoReferidoUsado; }

    /** Menor de 18 años según la fecha de nacimiento o, si falta, la edad registrada. */
    public boolean esMenorDeEdad() {
        // Period.between counts whole years. Someone one day short of their 18th birthday gets 17
        // and is a minor; on the birthday they get 18 and are not. The stored edad is used only
        // when fechaNacimiento is null.
        Integer anios = fechaNacimiento != null
                ? Integer.valueOf(Period.between(fechaNacimiento, LocalDate.now()).getYears()) : edad;
        // When both the birth date and the stored age are null, the patient is treated as not a
        // minor.
        return anios != null && anios < 18;
    }

    /** Recalcula la edad a partir de la fecha de nacimiento, si la hay. */
    public void sincronizarEdadDesdeNacimiento() {
        if (fechaNacimiento != null) {
            // Does nothing when the birth date is null, so a manually entered age is left
            // untouched.
            edad = Period.between(fechaNacimiento, LocalDate.now()).getYears();
        }
    }
}

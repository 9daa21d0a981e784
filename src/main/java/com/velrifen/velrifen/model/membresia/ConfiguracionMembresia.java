/*
 * JPA entity holding the Nequi phone number and account holder used to show payment details for
 * memberships; it carries only data.
 */
package com.velrifen.velrifen.model.membresia;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** Datos para el pago por Nequi de membresías. */
@Entity
@Table(name = "configuracion_membresia")
public class ConfiguracionMembresia {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(length = 30)
    private String nequiTelefono;

    @Column(length = 120)
    private String nequiTitular;

    /**
     * There is no setId, so the id can only come from the database identity on insert.
     */
    public Long getId() { return id; }

    public String getNequiTelefono() { return nequiTelefono; }
    public void setNequiTelefono(String nequiTelefono) { this.nequiTelefono = nequiTelefono; }

    public String getNequiTitular() { return nequiTitular; }
    public void setNequiTitular(String nequiTitular) { this.nequiTitular = nequiTitular; }
}

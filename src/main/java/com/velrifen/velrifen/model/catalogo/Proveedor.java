/*
 * Holds a merchandise supplier with its name, tax id, contact details, notes, an active flag and a
 * creation timestamp, and has no logic of its own.
 */
package com.velrifen.velrifen.model.catalogo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Proveedor de mercancía de la óptica.
 */
@Entity
@Table(name = "proveedor")
public class Proveedor {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and up to 160 characters; the other text columns are optional.
     */
    @Column(nullable = false, length = 160)
    private String nombre;

    /**
     * No unique constraint, so two suppliers can share the same tax id at the schema level.
     */
    @Column(length = 40)
    private String nit;

    @Column(length = 40)
    private String telefono;

    @Column(length = 120)
    private String email;

    @Column(length = 500)
    private String notas;

    /**
     * New instances start active; the flag lets a supplier be marked inactive while the row stays
     * in place.
     */
    private boolean activo = true;

    /**
     * Not set automatically; it stays null unless assigned.
     */
    private LocalDateTime fechaCreacion;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getNit() { return nit; }
    public void setNit(String nit) { this.nit = nit; }
    public String getTelefono() { return telefono; }
    public void setTelefono(String telefono) { this.telefono = telefono; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
    public LocalDateTime getFechaCreacion() { return fechaCreacion; }
    public void setFechaCreacion(LocalDateTime fechaCreacion) { this.fechaCreacion = fechaCreacion; }
}

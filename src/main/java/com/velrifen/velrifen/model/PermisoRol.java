/*
 * Maps, as a JPA entity, whether one role has one permission switched on. The unique constraint on
 * rol and permiso allows at most one row per pair. Changing access therefore means updating
 * habilitado on the existing row rather than inserting another row.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * Indica si un rol tiene habilitado un permiso.
 */
@Entity
@Table(name = "permiso_rol", uniqueConstraints = @UniqueConstraint(name = "uk_permiso_rol", columnNames = {"rol", "permiso"}))
public class PermisoRol {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Stored as the enum constant's name. If a Rol or Permiso constant is renamed, existing rows
    // no longer match it unless the data is updated as well.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private Rol rol;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 40)
    private Permiso permiso;

    @Column(nullable = false)
    private boolean habilitado = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Rol getRol() { return rol; }
    public void setRol(Rol rol) { this.rol = rol; }
    public Permiso getPermiso() { return permiso; }
    public void setPermiso(Permiso permiso) { this.permiso = permiso; }
    public boolean isHabilitado() { return habilitado; }
    public void setHabilitado(boolean habilitado) { this.habilitado = habilitado; }
}

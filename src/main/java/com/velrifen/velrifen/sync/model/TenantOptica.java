/*
 * JPA entity for one registered optician (tenant): a unique slug, its trade name, an active flag
 * and the moment it was registered.
 */
package com.velrifen.velrifen.sync.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Óptica (tenant) registrada en la nube SoftOptica para sincronización y licencias locales.
 */
@Entity
@Table(name = "tenant_optica")
public class TenantOptica {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and at most 64 characters, so inserting a duplicate slug fails.
     */
    @Column(nullable = false, unique = true, length = 64)
    private String slug;

    @Column(nullable = false, length = 160)
    private String nombreComercial;

    /**
     * New tenants start active, and the column does not accept null.
     */
    @Column(nullable = false)
    private boolean activo = true;

    /**
     * Defaults to the moment the object is built. Unlike the other columns, this one is nullable.
     */
    private Instant fechaAlta = Instant.now();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getSlug() { return slug; }
    public void setSlug(String slug) { this.slug = slug; }
    public String getNombreComercial() { return nombreComercial; }
    public void setNombreComercial(String nombreComercial) { this.nombreComercial = nombreComercial; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
    public Instant getFechaAlta() { return fechaAlta; }
    public void setFechaAlta(Instant fechaAlta) { this.fechaAlta = fechaAlta; }
}

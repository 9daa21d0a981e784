/*
 * Describes, as a JPA entity, an outside laboratory that jobs are sent to, whether it is active,
 * and a running order counter.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Laboratorio externo al que se envían los trabajos, con su último número de orden usado.
 */
@Entity
@Table(name = "laboratorio_externo")
public class LaboratorioExterno {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(length = 150, nullable = false)
    private String nombre;

    private boolean activo = true;

    /**
     * Last order number used, starting at 0 for a new laboratory. The entity has no increment
     * method, so whoever issues a number reads this value, adds one and stores it back; for
     * example, 0 becomes 1 for the first order.
     */
    private int ultimoNumeroOrden = 0;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
    public int getUltimoNumeroOrden() { return ultimoNumeroOrden; }
    public void setUltimoNumeroOrden(int ultimoNumeroOrden) { this.ultimoNumeroOrden = ultimoNumeroOrden; }
}

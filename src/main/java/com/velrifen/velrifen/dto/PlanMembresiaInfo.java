/*
 * Describes one membership plan on offer for display: the plan enum with its name, price, length,
 * description and benefit. It is a mutable bean filled by its caller.
 */
package com.velrifen.velrifen.dto;

import com.velrifen.velrifen.model.membresia.PlanMembresia;

import java.math.BigDecimal;

public class PlanMembresiaInfo {

    private PlanMembresia plan;
    private String nombre;
    private BigDecimal precio;
    /**
     * Length of the plan in whole months; an unset instance reads 0.
     */
    private int duracionMeses;
    private String descripcion;
    private String beneficio;

    public PlanMembresia getPlan() { return plan; }
    public void setPlan(PlanMembresia plan) { this.plan = plan; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public BigDecimal getPrecio() { return precio; }
    public void setPrecio(BigDecimal precio) { this.precio = precio; }
    public int getDuracionMeses() { return duracionMeses; }
    public void setDuracionMeses(int duracionMeses) { this.duracionMeses = duracionMeses; }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }
    public String getBeneficio() { return beneficio; }
    public void setBeneficio(String beneficio) { this.beneficio = beneficio; }
}

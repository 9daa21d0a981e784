/*
 * Carries a membership situation for display: whether one exists, which plan and state it has, its
 * dates and price, flags for validity and pending payment, the benefit text, and payment details.
 * Every field is mutable and set by the caller. No field is derived from another here.
 */
package com.velrifen.velrifen.dto;

import com.velrifen.velrifen.model.membresia.EstadoMembresia;
import com.velrifen.velrifen.model.membresia.PlanMembresia;

import java.math.BigDecimal;
import java.time.LocalDate;

public class MembresiaEstadoDto {

    /**
     * Primitive flag defaulting to false, so a fresh instance reads as having no membership.
     */
    private boolean tiene;
    private Long membresiaId;
    private PlanMembresia plan;
    /**
     * The display name and the state label are kept next to their enums, so views do not turn the
     * enums into text themselves.
     */
    private String nombrePlan;
    private EstadoMembresia estado;
    private String etiquetaEstado;
    private LocalDate fechaActivacion;
    private LocalDate fechaExpiracion;
    private BigDecimal precio;
    /**
     * vigente and pendientePago are set by the caller, and nothing here keeps them consistent with
     * estado or fechaExpiracion.
     */
    private boolean vigente;
    private boolean pendientePago;
    private String beneficio;
    /**
     * The payment method is plain text, unlike plan and estado, which are enums.
     */
    private String metodoPago;
    /**
     * The Nequi phone and the account holder are separate strings with no link to metodoPago
     * enforced here.
     */
    private String nequiTelefono;
    private String nequiTitular;

    public boolean isTiene() { return tiene; }
    public void setTiene(boolean tiene) { this.tiene = tiene; }
    public Long getMembresiaId() { return membresiaId; }
    public void setMembresiaId(Long membresiaId) { this.membresiaId = membresiaId; }
    public PlanMembresia getPlan() { return plan; }
    public void setPlan(PlanMembresia plan) { this.plan = plan; }
    public String getNombrePlan() { return nombrePlan; }
    public void setNombrePlan(String nombrePlan) { this.nombrePlan = nombrePlan; }
    public EstadoMembresia getEstado() { return estado; }
    public void setEstado(EstadoMembresia estado) { this.estado = estado; }
    public String getEtiquetaEstado() { return etiquetaEstado; }
    public void setEtiquetaEstado(String etiquetaEstado) { this.etiquetaEstado = etiquetaEstado; }
    public LocalDate getFechaActivacion() { return fechaActivacion; }
    public void setFechaActivacion(LocalDate fechaActivacion) { this.fechaActivacion = fechaActivacion; }
    public LocalDate getFechaExpiracion() { return fechaExpiracion; }
    public void setFechaExpiracion(LocalDate fechaExpiracion) { this.fechaExpiracion = fechaExpiracion; }
    public BigDecimal getPrecio() { return precio; }
    public void setPrecio(BigDecimal precio) { this.precio = precio; }
    public boolean isVigente() { return vigente; }
    public void setVigente(boolean vigente) { this.vigente = vigente; }
    public boolean isPendientePago() { return pendientePago; }
    public void setPendientePago(boolean pendientePago) { this.pendientePago = pendientePago; }
    public String getBeneficio() { return beneficio; }
    public void setBeneficio(String beneficio) { this.beneficio = beneficio; }
    public String getMetodoPago() { return metodoPago; }
    public void setMetodoPago(String metodoPago) { this.metodoPago = metodoPago; }
    public String getNequiTelefono() { return nequiTelefono; }
    public void setNequiTelefono(String nequiTelefono) { this.nequiTelefono = nequiTelefono; }
    public String getNequiTitular() { return nequiTitular; }
    public void setNequiTitular(String nequiTitular) { this.nequiTitular = nequiTitular; }
}

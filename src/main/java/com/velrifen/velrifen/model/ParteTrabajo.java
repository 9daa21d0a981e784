/*
 * JPA entity for one laboratory work order tied to a required patient, with optional links to a
 * sale, an external laboratory and a branch. It tracks the order's state through
 * EstadoParteTrabajo and keeps four dates for ordering, planned pickup, readiness and delivery. It
 * also holds warranty data and two money values: what the lab charges and how much has already
 * been paid toward it. The getter for pagadoLaboratorio never returns null, so it can be
 * subtracted from costeLaboratorio, which may be null, to get the outstanding balance. Nothing
 * here keeps the dates or the paid total in step with estado or with AbonoLaboratorio rows.
 */
package com.velrifen.velrifen.model;

import com.velrifen.velrifen.model.contabilidad.Venta;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Parte de trabajo de laboratorio (seguimiento de gafas).
 */
@Entity
@Table(name = "parte_trabajo")
public class ParteTrabajo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * optional=false makes this join non-nullable, so a work order cannot be saved without a
     * patient.
     */
    @ManyToOne(optional = false)
    private Paciente paciente;

    /**
     * Optional link; nothing here stops several work orders from pointing at the same sale.
     */
    @ManyToOne
    private Venta venta;

    @ManyToOne
    private LaboratorioExterno laboratorioExterno;

    /**
     * Loaded lazily, unlike the other many-to-one links here, which use JPA's eager default.
     * Reading it outside an open persistence context can throw a lazy-initialization error.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    /**
     * Order and invoice numbers are free text of up to 20 characters; nothing in this class
     * generates or checks them.
     */
    @Column(length = 20)
    private String numeroOrden;

    /** Nº de factura asociado al trabajo de laboratorio. */
    @Column(length = 20)
    private String numeroFactura;

    /**
     * Required, with a limit of 500 characters.
     */
    @Column(nullable = false, length = 500)
    private String descripcion;

    /**
     * Stored by name in a NOT NULL column; the setter accepts any state, with no transition rules.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private EstadoParteTrabajo estado = EstadoParteTrabajo.EN_OPTICA;

    /**
     * Each date is set on its own: changing estado does not fill fechaListoEnOptica or
     * fechaEntrega.
     */
    private LocalDate fechaEncargo;
    private LocalDate fechaRecogidaPrevista;
    private LocalDate fechaListoEnOptica;
    private LocalDate fechaEntrega;

    @Column(length = 1000)
    private String notas;

    /** Garantía del cristal si el cliente notifica fallo. */
    private Integer mesesGarantia;
    /**
     * Stored rather than derived from mesesGarantia; for example, changing mesesGarantia from 6 to
     * 12 leaves this date unchanged.
     */
    private LocalDate fechaFinGarantia;

    /** Especificaciones de la garantía (texto de sus términos y condiciones). Es distinto
     *  de {@link #notas}. */
    @Column(columnDefinition = "TEXT")
    private String especificacionGarantia;

    /**
     * Coste que nos cobra el laboratorio por este trabajo.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal costeLaboratorio;

    /** Total ya pagado (abonado) al laboratorio por este trabajo
     *  ({@link AbonoLaboratorio}). */
    @Column(precision = 14, scale = 2)
    private BigDecimal pagadoLaboratorio = BigDecimal.ZERO;

    /**
     * Creation time taken from the local clock when the object is constructed.
     */
    private LocalDateTime fechaCreacion = LocalDateTime.now();

    public Long getId() { return id; }
    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }
    public Venta getVenta() { return venta; }
    public void setVenta(Venta venta) { this.venta = venta; }
    public LaboratorioExterno getLaboratorioExterno() { return laboratorioExterno; }
    public void setLaboratorioExterno(LaboratorioExterno laboratorioExterno) { this.laboratorioExterno = laboratorioExterno; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
    public String getNumeroOrden() { return numeroOrden; }
    public void setNumeroOrden(String numeroOrden) { this.numeroOrden = numeroOrden; }
    public String getNumeroFactura() { return numeroFactura; }
    public void setNumeroFactura(String numeroFactura) { this.numeroFactura = numeroFactura; }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }
    public EstadoParteTrabajo getEstado() { return estado; }
    public void setEstado(EstadoParteTrabajo estado) { this.estado = estado; }
    public LocalDate getFechaEncargo() { return fechaEncargo; }
    public void setFechaEncargo(LocalDate fechaEncargo) { this.fechaEncargo = fechaEncargo; }
    public LocalDate getFechaRecogidaPrevista() { return fechaRecogidaPrevista; }
    public void setFechaRecogidaPrevista(LocalDate fechaRecogidaPrevista) { this.fechaRecogidaPrevista = fechaRecogidaPrevista; }
    public LocalDate getFechaListoEnOptica() { return fechaListoEnOptica; }
    public void setFechaListoEnOptica(LocalDate fechaListoEnOptica) { this.fechaListoEnOptica = fechaListoEnOptica; }
    public LocalDate getFechaEntrega() { return fechaEntrega; }
    public void setFechaEntrega(LocalDate fechaEntrega) { this.fechaEntrega = fechaEntrega; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public Integer getMesesGarantia() { return mesesGarantia; }
    public void setMesesGarantia(Integer mesesGarantia) { this.mesesGarantia = mesesGarantia; }
    public LocalDate getFechaFinGarantia() { return fechaFinGarantia; }
    public void setFechaFinGarantia(LocalDate fechaFinGarantia) { this.fechaFinGarantia = fechaFinGarantia; }
    public String getEspecificacionGarantia() { return especificacionGarantia; }
    public void setEspecificacionGarantia(String especificacionGarantia) { this.especificacionGarantia = especificacionGarantia; }
    public BigDecimal getCosteLaboratorio() { return costeLaboratorio; }
    public void setCosteLaboratorio(BigDecimal costeLaboratorio) { this.costeLaboratorio = costeLaboratorio; }

    /**
     * The field can still be null after JPA loads a row with a NULL column, because field access
     * skips the setter; returning zero covers that case. For example, a cost of 200.00 minus this
     * value gives 200.00 for an order with no payments.
     */
    public BigDecimal getPagadoLaboratorio() {
        return pagadoLaboratorio != null ? pagadoLaboratorio : BigDecimal.ZERO;
    }
    /**
     * Turns null into zero. The value is not compared with costeLaboratorio, so a total above the
     * cost is accepted.
     */
    public void setPagadoLaboratorio(BigDecimal pagadoLaboratorio) {
        this.pagadoLaboratorio = pagadoLaboratorio != null ? pagadoLaboratorio : BigDecimal.ZERO;
    }

    public LocalDateTime getFechaCreacion() { return fechaCreacion; }
    public void setFechaCreacion(LocalDateTime fechaCreacion) { this.fechaCreacion = fechaCreacion; }
}

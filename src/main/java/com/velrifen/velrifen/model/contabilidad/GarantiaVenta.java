/*
 * Stores a warranty given to a patient on a sold item or a delivered lab work. It keeps a coverage
 * window and optional links to the sale, invoice, catalog product and work order. The mapping
 * requires only the patient and descripcionProducto; every other link may be null. isVigente reads
 * fechaFin alone. fechaInicio and meses are kept as data, and nothing here derives the end date
 * from them, so the caller must set fechaFin for the warranty to count as current.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.model.catalogo.Producto;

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

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Garantía dada al cliente sobre un producto vendido o un trabajo de laboratorio entregado.
 */
@Entity
@Table(name = "garantia_venta")
public class GarantiaVenta {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The only required relation; loaded eagerly.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    private Paciente paciente;

    /**
     * Many-to-one, so several warranties can share one sale. The same holds for factura and
     * producto.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Venta venta;

    @ManyToOne(fetch = FetchType.LAZY)
    private Factura factura;

    @ManyToOne(fetch = FetchType.EAGER)
    private Producto producto;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parte_trabajo_id")
    private ParteTrabajo parteTrabajo;

    /**
     * Required text kept alongside producto, so a warranty still has a description when no catalog
     * product is linked.
     */
    @Column(nullable = false, length = 255)
    private String descripcionProducto;

    /**
     * Stored by constant name in a 40-character column.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    private TipoProductoVenta tipo;

    /**
     * Primitive int, so it reads 0 rather than null when never set.
     */
    private int meses;

    private LocalDate fechaInicio;

    /**
     * The only field isVigente reads. This class never computes it from fechaInicio and meses.
     */
    private LocalDate fechaFin;

    @Column(columnDefinition = "TEXT")
    private String notas;

    private LocalDateTime fechaCreacion;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }
    public Venta getVenta() { return venta; }
    public void setVenta(Venta venta) { this.venta = venta; }
    public Factura getFactura() { return factura; }
    public void setFactura(Factura factura) { this.factura = factura; }
    public Producto getProducto() { return producto; }
    public void setProducto(Producto producto) { this.producto = producto; }
    public ParteTrabajo getParteTrabajo() { return parteTrabajo; }
    public void setParteTrabajo(ParteTrabajo parteTrabajo) { this.parteTrabajo = parteTrabajo; }
    public String getDescripcionProducto() { return descripcionProducto; }
    public void setDescripcionProducto(String descripcionProducto) { this.descripcionProducto = descripcionProducto; }
    public TipoProductoVenta getTipo() { return tipo; }
    public void setTipo(TipoProductoVenta tipo) { this.tipo = tipo; }
    public int getMeses() { return meses; }
    public void setMeses(int meses) { this.meses = meses; }
    public LocalDate getFechaInicio() { return fechaInicio; }
    public void setFechaInicio(LocalDate fechaInicio) { this.fechaInicio = fechaInicio; }
    public LocalDate getFechaFin() { return fechaFin; }
    public void setFechaFin(LocalDate fechaFin) { this.fechaFin = fechaFin; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public LocalDateTime getFechaCreacion() { return fechaCreacion; }
    public void setFechaCreacion(LocalDateTime fechaCreacion) { this.fechaCreacion = fechaCreacion; }

    /** Vigente hasta el último día de cobertura, inclusive. */
    public boolean isVigente() {
        // Uses the system clock and default zone. With fechaFin equal to today, isBefore is false
        // and the result is true. From the next day on it is false, and a null fechaFin always
        // gives false.
        return fechaFin != null && !fechaFin.isBefore(LocalDate.now());
    }
}

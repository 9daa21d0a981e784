/*
 * Persists an invoice issued for a sale: number, dates, patient, the linked sale, amounts, state
 * and its lines, plus fields that record its electronic issuance. LineaFactura.factura holds the
 * foreign key for the lines, and cascade ALL carries saves and deletes from the invoice down to
 * them. Amounts are stored as given, and nothing here sums them from the lines. The two helper
 * methods read only alegraId and alegraNumero. From those fields they decide whether the invoice
 * counts as issued electronically and which label to show.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.Paciente;

import jakarta.persistence.CascadeType;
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Factura emitida por una venta, con su posible emisión electrónica en Alegra.
 */
@Entity
@Table(name = "factura")
public class Factura {

    /**
     * Assigned by the database on insert (IDENTITY), so it stays null on a new instance until the
     * entity is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Mapped as required and unique, at most 50 characters, so a second invoice with the same
     * number breaks the unique constraint this mapping declares.
     */
    @Column(nullable = false, unique = true, length = 50)
    private String numero;

    private LocalDate fecha;

    private LocalDateTime fechaHora;

    /**
     * Fetched eagerly, so the patient is loaded every time the invoice is.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private Paciente paciente;

    /**
     * Lazy one-to-one through column venta_id; reading it after the persistence context has closed
     * can throw instead of loading.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "venta_id")
    private Venta venta;

    /**
     * Starts at zero rather than null. Precision 14 and scale 2 allow up to twelve integer digits
     * and two decimals.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal subtotal = BigDecimal.ZERO;

    /**
     * Also starts at zero and is set independently of subtotal and of the lines.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;

    /**
     * Stored as the constant's name, so renaming EMITIDA would make existing rows fail to load.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private EstadoFactura estado = EstadoFactura.EMITIDA;

    /**
     * LineaFactura.factura owns the foreign key, so a line added to this list is saved against
     * this invoice only if its factura field is set too. Cascade ALL persists and removes lines
     * together with the invoice.
     */
    @OneToMany(mappedBy = "factura", cascade = CascadeType.ALL)
    private List<LineaFactura> lineas = new ArrayList<>();

    @Column(length = 1000)
    private String observaciones;

    /** Id de la factura electrónica en Alegra. */
    @Column(length = 64)
    private String alegraId;

    /** Número legal (prefijo + consecutivo) que asigna Alegra. */
    @Column(length = 64)
    private String alegraNumero;

    private LocalDateTime alegraSincronizadoEn;

    /**
     * TEXT column, so the stored error message has no length limit in this mapping.
     */
    @Column(columnDefinition = "TEXT")
    private String alegraUltimoError;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumero() { return numero; }
    public void setNumero(String numero) { this.numero = numero; }
    public LocalDate getFecha() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha = fecha; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }
    public Venta getVenta() { return venta; }
    public void setVenta(Venta venta) { this.venta = venta; }
    public BigDecimal getSubtotal() { return subtotal; }
    public void setSubtotal(BigDecimal subtotal) { this.subtotal = subtotal; }
    public BigDecimal getTotal() { return total; }
    public void setTotal(BigDecimal total) { this.total = total; }
    public EstadoFactura getEstado() { return estado; }
    public void setEstado(EstadoFactura estado) { this.estado = estado; }
    public List<LineaFactura> getLineas() { return lineas; }
    public void setLineas(List<LineaFactura> lineas) { this.lineas = lineas; }
    public String getObservaciones() { return observaciones; }
    public void setObservaciones(String observaciones) { this.observaciones = observaciones; }
    public String getAlegraId() { return alegraId; }
    public void setAlegraId(String alegraId) { this.alegraId = alegraId; }
    public String getAlegraNumero() { return alegraNumero; }
    public void setAlegraNumero(String alegraNumero) { this.alegraNumero = alegraNumero; }
    public LocalDateTime getAlegraSincronizadoEn() { return alegraSincronizadoEn; }
    public void setAlegraSincronizadoEn(LocalDateTime alegraSincronizadoEn) { this.alegraSincronizadoEn = alegraSincronizadoEn; }
    public String getAlegraUltimoError() { return alegraUltimoError; }
    public void setAlegraUltimoError(String alegraUltimoError) { this.alegraUltimoError = alegraUltimoError; }

    /** Ya emitida electrónicamente en Alegra. */
    public boolean isSincronizadaAlegra() {
        // A whitespace-only id counts as missing: "  " gives false, just as null does.
        return alegraId != null && !alegraId.isBlank();
    }

    /** Número de Alegra, o su id con «#» si aún no se conoce el número; null si no está emitida. */
    public String getAlegraEtiqueta() {
        // The legal number wins whenever it has visible characters, even if alegraId is blank.
        if (alegraNumero != null && !alegraNumero.isBlank()) {
            return alegraNumero;
        }
        // Fallback case: with alegraNumero null and alegraId "123" the label is "#123". If both
        // are null or blank the result is null.
        return isSincronizadaAlegra() ? "#" + alegraId : null;
    }
}

/*
 * JPA entity for one payment made to the external laboratory against a ParteTrabajo. Each row must
 * point to exactly one work order through the parte_trabajo_id join column, and several rows may
 * point to the same order. Each row also stores an amount, a timestamp, the user who recorded it,
 * a payment method saved by enum name, and free notes. This class does not update the running
 * pagadoLaboratorio total kept on ParteTrabajo.
 */
package com.velrifen.velrifen.model;

import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Abono / pago parcial al laboratorio externo sobre un pedido de trabajo
 * ({@link ParteTrabajo}).
 */
@Entity
@Table(name = "abono_laboratorio")
public class AbonoLaboratorio {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Pedido al que se aplica el pago. */
    @ManyToOne(optional = false)
    @JoinColumn(name = "parte_trabajo_id")
    private ParteTrabajo parteTrabajo;

    /**
     * Allows up to 14 digits with 2 after the decimal point, so the largest value is
     * 999999999999.99. It starts at zero so a new entity has an amount before setImporte is
     * called.
     */
    @Column(precision = 14, scale = 2, nullable = false)
    private BigDecimal importe = BigDecimal.ZERO;

    /**
     * Takes the JVM's local time when the object is constructed, not when it is persisted;
     * setFechaHora replaces it.
     */
    private LocalDateTime fechaHora = LocalDateTime.now();

    @ManyToOne
    private Usuario usuario;

    /**
     * Stored as the constant's name in up to 30 characters, so renaming a MetodoPagoContable
     * constant leaves existing rows without a matching value.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private MetodoPagoContable metodoPago;

    @Column(length = 500)
    private String notas;

    public Long getId() { return id; }
    public ParteTrabajo getParteTrabajo() { return parteTrabajo; }
    public void setParteTrabajo(ParteTrabajo parteTrabajo) { this.parteTrabajo = parteTrabajo; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public MetodoPagoContable getMetodoPago() { return metodoPago; }
    public void setMetodoPago(MetodoPagoContable metodoPago) { this.metodoPago = metodoPago; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
}

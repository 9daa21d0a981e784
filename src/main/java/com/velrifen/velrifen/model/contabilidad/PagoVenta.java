/*
 * Persists one payment, or applied discount, of a sale by a single method. A sale can have several
 * of these rows.
 */
package com.velrifen.velrifen.model.contabilidad;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * Pago (o descuento aplicado) de una venta por un método concreto.
 */
@Entity
@Table(name = "pago_venta")
public class PagoVenta {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required many-to-one, so one sale can carry several payments; loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Venta venta;

    /**
     * Nullable enum, stored by name.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    private MetodoPagoContable metodo;

    /**
     * Starts at zero rather than null.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal importe = BigDecimal.ZERO;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Venta getVenta() { return venta; }
    public void setVenta(Venta venta) { this.venta = venta; }
    public MetodoPagoContable getMetodo() { return metodo; }
    public void setMetodo(MetodoPagoContable metodo) { this.metodo = metodo; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
}

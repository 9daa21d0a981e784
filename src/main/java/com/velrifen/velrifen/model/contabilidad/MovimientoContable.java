/*
 * Persists one journal entry: day and timestamp, user, movement type, amount, concept, payment
 * method and an optional cash session. The origin record is linked loosely through referenciaId
 * plus referenciaTipo. These are plain columns with no foreign key, so the pair must be read
 * together, and the database does not check that the referenced record exists. numeroFactura is
 * transient. It is never saved and stays null after loading until something sets it.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.Usuario;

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
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Asiento del libro diario: entrada o salida de dinero.
 */
@Entity
@Table(name = "movimiento_contable")
public class MovimientoContable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both fecha and fechaHora are plain columns with no defaults; the day is stored apart from
     * the timestamp.
     */
    private LocalDate fecha;

    private LocalDateTime fechaHora;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_id")
    private Usuario usuario;

    /**
     * Stored by constant name in 40 characters. No other field here records whether money came in
     * or went out.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    private TipoMovimientoContable tipo;

    /**
     * No default, so an unset amount stays null; scale 2.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal importe;

    @Column(length = 500)
    private String concepto;

    /**
     * Nullable, and stored by name like tipo.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    private MetodoPagoContable metodoPago;

    /**
     * Optional session, loaded eagerly. Many movements may belong to one session.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sesion_caja_id")
    private SesionCaja sesionCaja;

    /** Id del registro de origen (venta, crédito, sesión...). */
    private Long referenciaId;

    /** Tipo del registro de origen: VENTA, CREDITO, COBRO_DIFERIDO, SESION_CAJA... */
    @Column(length = 40)
    private String referenciaTipo;

    /** Nº de factura relacionado, calculado al listar (no se guarda). */
    @Transient
    private String numeroFactura;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public LocalDate getFecha() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha = fecha; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public TipoMovimientoContable getTipo() { return tipo; }
    public void setTipo(TipoMovimientoContable tipo) { this.tipo = tipo; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
    public String getConcepto() { return concepto; }
    public void setConcepto(String concepto) { this.concepto = concepto; }
    public MetodoPagoContable getMetodoPago() { return metodoPago; }
    public void setMetodoPago(MetodoPagoContable metodoPago) { this.metodoPago = metodoPago; }
    public SesionCaja getSesionCaja() { return sesionCaja; }
    public void setSesionCaja(SesionCaja sesionCaja) { this.sesionCaja = sesionCaja; }
    public Long getReferenciaId() { return referenciaId; }
    public void setReferenciaId(Long referenciaId) { this.referenciaId = referenciaId; }
    public String getReferenciaTipo() { return referenciaTipo; }
    public void setReferenciaTipo(String referenciaTipo) { this.referenciaTipo = referenciaTipo; }
    public String getNumeroFactura() { return numeroFactura; }
    public void setNumeroFactura(String numeroFactura) { this.numeroFactura = numeroFactura; }
}

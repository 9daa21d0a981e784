/*
 * JPA entity for one patient's membership request under a plan. A row starts as PENDIENTE_PAGO
 * with the request time and Nequi as the default payment method. Activation and expiration dates,
 * the price, the payment confirmation time and the links to a sale and an accounting movement are
 * filled in later by whoever processes it. estaVigente derives whether the membership is currently
 * valid from estado and fechaExpiracion.
 */
package com.velrifen.velrifen.model.membresia;

import com.velrifen.velrifen.model.Paciente;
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
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Membresía de un paciente (Básica o Premium).
 */
@Entity
@Table(name = "membresia_paciente")
public class MembresiaPaciente {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * optional=false makes the patient required at the JPA level; the join column itself carries
     * no nullable flag.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "paciente_id")
    private Paciente paciente;

    @Enumerated(EnumType.STRING)
    @Column(length = 20, nullable = false)
    private PlanMembresia plan;

    /**
     * Every new membership starts awaiting payment; this class never changes estado on its own.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20, nullable = false)
    private EstadoMembresia estado = EstadoMembresia.PENDIENTE_PAGO;

    /**
     * Defaults to construction time but has no not-null constraint, so a caller can overwrite it
     * with null.
     */
    private LocalDateTime fechaSolicitud = LocalDateTime.now();

    /**
     * Both are date-only; fechaExpiracion is compared against today's date in estaVigente.
     */
    private LocalDate fechaActivacion;

    private LocalDate fechaExpiracion;

    /** Precio pagado. */
    @Column(precision = 14, scale = 2)
    private BigDecimal precio;

    /**
     * Defaults to NEQUI, matching the Nequi-only payment configuration; it stays nullable.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private MetodoPagoContable metodoPago = MetodoPagoContable.NEQUI;

    private LocalDateTime fechaConfirmacionPago;

    /** Código referencial del producto. */
    @Column(length = 40)
    private String codigoProducto;

    /** Venta asociada. */
    private Long ventaId;

    /** Movimiento contable asociado. */
    private Long movimientoContableId;

    @Column(length = 255)
    private String notas;

    /**
     * There is no setter for id; it is assigned by the database identity column on insert.
     */
    public Long getId() { return id; }

    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }

    public PlanMembresia getPlan() { return plan; }
    public void setPlan(PlanMembresia plan) { this.plan = plan; }

    public EstadoMembresia getEstado() { return estado; }
    public void setEstado(EstadoMembresia estado) { this.estado = estado; }

    public LocalDateTime getFechaSolicitud() { return fechaSolicitud; }
    public void setFechaSolicitud(LocalDateTime fechaSolicitud) { this.fechaSolicitud = fechaSolicitud; }

    public LocalDate getFechaActivacion() { return fechaActivacion; }
    public void setFechaActivacion(LocalDate fechaActivacion) { this.fechaActivacion = fechaActivacion; }

    public LocalDate getFechaExpiracion() { return fechaExpiracion; }
    public void setFechaExpiracion(LocalDate fechaExpiracion) { this.fechaExpiracion = fechaExpiracion; }

    public BigDecimal getPrecio() { return precio; }
    public void setPrecio(BigDecimal precio) { this.precio = precio; }

    public MetodoPagoContable getMetodoPago() { return metodoPago; }
    public void setMetodoPago(MetodoPagoContable metodoPago) { this.metodoPago = metodoPago; }

    public LocalDateTime getFechaConfirmacionPago() { return fechaConfirmacionPago; }
    public void setFechaConfirmacionPago(LocalDateTime fechaConfirmacionPago) { this.fechaConfirmacionPago = fechaConfirmacionPago; }

    public String getCodigoProducto() { return codigoProducto; }
    public void setCodigoProducto(String codigoProducto) { this.codigoProducto = codigoProducto; }

    public Long getVentaId() { return ventaId; }
    public void setVentaId(Long ventaId) { this.ventaId = ventaId; }

    public Long getMovimientoContableId() { return movimientoContableId; }
    public void setMovimientoContableId(Long movimientoContableId) { this.movimientoContableId = movimientoContableId; }

    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }

    /**
     * Valid only when estado is ACTIVA and an expiration date is set. The expiration day itself
     * still counts, because isBefore is false for today. For example, a membership expiring today
     * returns true, one that expired yesterday returns false, and an ACTIVA membership with a null
     * fechaExpiracion returns false. An expired membership left as ACTIVA therefore reads as not
     * valid even though its estado was never switched to VENCIDA.
     */
    public boolean estaVigente() {
        if (estado != EstadoMembresia.ACTIVA || fechaExpiracion == null) return false;
        return !fechaExpiracion.isBefore(LocalDate.now());
    }
}

/*
 * Tracks an amount that an external financing provider owes the store for a sale and will pay on a
 * later date. The row links to the sale, optionally to the patient and to the sale payment it came
 * from. It stores the acceptance date and the scheduled collection date with an optional
 * business-day term. It moves from PENDIENTE to COBRADO, when fechaCobroReal and a ledger movement
 * id can be recorded.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.Paciente;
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

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Cobro que Sistecredito o Addi pagan a la óptica en una fecha posterior a la venta.
 */
@Entity
@Table(name = "cobro_diferido_externo")
public class CobroDiferidoExterno {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and lazy, so reading the sale outside an open persistence context can fail with a
     * lazy loading error.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "venta_id", nullable = false)
    private Venta venta;

    /**
     * Optional and eager, unlike venta and pagoVenta, which load lazily.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "paciente_id")
    private Paciente paciente;

    /**
     * Optional link to the specific payment on the sale that gave rise to this collection.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pago_venta_id")
    private PagoVenta pagoVenta;

    /**
     * Required and stored by enum name, up to 30 characters; it holds the method that produced
     * this deferred collection.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private MetodoPagoContable metodo;

    /**
     * Required amount with two decimals; the class sets no default, so it must be assigned before
     * persisting.
     */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal importe;

    /**
     * Date only, with no time; both this and fechaCobroProgramada are required.
     */
    @Column(nullable = false)
    private LocalDate fechaAceptacion;

    @Column(nullable = false)
    private LocalDate fechaCobroProgramada;

    /**
     * Nullable Integer: the scheduled date is stored on its own and is not computed from this
     * count here.
     */
    private Integer diasHabilesPlazo;

    @Column(length = 255)
    private String detallePlazo;

    /**
     * New rows start as PENDIENTE.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private EstadoCobroDiferido estado = EstadoCobroDiferido.PENDIENTE;

    /**
     * A date-time, unlike the two plain dates above, and null until set.
     */
    private LocalDateTime fechaCobroReal;

    /**
     * Loose id of a ledger movement, not a JPA relation, so the database does not enforce that the
     * movement exists.
     */
    private Long movimientoContableId;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_registro_id")
    private Usuario usuarioRegistro;

    @Column(length = 500)
    private String notas;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Venta getVenta() { return venta; }
    public void setVenta(Venta venta) { this.venta = venta; }
    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }
    public PagoVenta getPagoVenta() { return pagoVenta; }
    public void setPagoVenta(PagoVenta pagoVenta) { this.pagoVenta = pagoVenta; }
    public MetodoPagoContable getMetodo() { return metodo; }
    public void setMetodo(MetodoPagoContable metodo) { this.metodo = metodo; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
    public LocalDate getFechaAceptacion() { return fechaAceptacion; }
    public void setFechaAceptacion(LocalDate fechaAceptacion) { this.fechaAceptacion = fechaAceptacion; }
    public LocalDate getFechaCobroProgramada() { return fechaCobroProgramada; }
    public void setFechaCobroProgramada(LocalDate fechaCobroProgramada) { this.fechaCobroProgramada = fechaCobroProgramada; }
    public Integer getDiasHabilesPlazo() { return diasHabilesPlazo; }
    public void setDiasHabilesPlazo(Integer diasHabilesPlazo) { this.diasHabilesPlazo = diasHabilesPlazo; }
    public String getDetallePlazo() { return detallePlazo; }
    public void setDetallePlazo(String detallePlazo) { this.detallePlazo = detallePlazo; }
    public EstadoCobroDiferido getEstado() { return estado; }
    public void setEstado(EstadoCobroDiferido estado) { this.estado = estado; }
    public LocalDateTime getFechaCobroReal() { return fechaCobroReal; }
    public void setFechaCobroReal(LocalDateTime fechaCobroReal) { this.fechaCobroReal = fechaCobroReal; }
    public Long getMovimientoContableId() { return movimientoContableId; }
    public void setMovimientoContableId(Long movimientoContableId) { this.movimientoContableId = movimientoContableId; }
    public Usuario getUsuarioRegistro() { return usuarioRegistro; }
    public void setUsuarioRegistro(Usuario usuarioRegistro) { this.usuarioRegistro = usuarioRegistro; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
}

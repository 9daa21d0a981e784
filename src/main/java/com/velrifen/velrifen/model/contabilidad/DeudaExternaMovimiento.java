/*
 * Records one movement in the store's debt to its owner: an opening balance, a loan, a repayment
 * or an expense the owner paid. Each movement has an amount, a date, an optional concept and
 * notes, the user who recorded it, and an optional ledger movement id. aumentaDeuda tells callers
 * whether the movement raises or lowers the balance. etiquetaTipo gives the label shown for each
 * type.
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

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Movimiento de la deuda de la óptica con su dueño (préstamos y devoluciones).
 */
@Entity
@Table(name = "deuda_externa_movimiento")
public class DeudaExternaMovimiento {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and stored by enum name; both helper methods depend on it.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private TipoDeudaExterna tipo;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal importe;

    /**
     * Both fecha (date only) and fechaHora are required and are stored independently; neither is
     * filled from the other.
     */
    @Column(nullable = false)
    private LocalDate fecha;

    @Column(nullable = false)
    private LocalDateTime fechaHora;

    private String concepto;

    @Column(columnDefinition = "TEXT")
    private String notas;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_id")
    private Usuario usuario;

    /**
     * Loose id of the related ledger movement, not a JPA relation, so the database does not
     * enforce that it exists.
     */
    private Long movimientoContableId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public TipoDeudaExterna getTipo() { return tipo; }
    public void setTipo(TipoDeudaExterna tipo) { this.tipo = tipo; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
    public LocalDate getFecha() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha = fecha; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public String getConcepto() { return concepto; }
    public void setConcepto(String concepto) { this.concepto = concepto; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public Long getMovimientoContableId() { return movimientoContableId; }
    public void setMovimientoContableId(Long movimientoContableId) { this.movimientoContableId = movimientoContableId; }

    /** Saldo inicial, préstamos y gastos pagados por el dueño suben la deuda; la devolución la baja. */
    public boolean aumentaDeuda() {
        // Returns false for DEVOLUCION and also when tipo is null. For example, with a
        // SALDO_INICIAL of 500 and a DEVOLUCION of 200, adding amounts where this is true and
        // subtracting them otherwise gives 300.
        return tipo == TipoDeudaExterna.SALDO_INICIAL
                || tipo == TipoDeudaExterna.PRESTAMO
                || tipo == TipoDeudaExterna.PAGO_GASTO;
    }

    /**
     * Returns an empty string when tipo is null. The switch expression has no default and compiles
     * only because it covers every constant of TipoDeudaExterna. Adding a constant to that enum
     * therefore breaks compilation here until a label is added.
     */
    public String etiquetaTipo() {
        if (tipo == null) {
            return "";
        }
        return switch (tipo) {
            case SALDO_INICIAL -> "Saldo inicial";
            case PRESTAMO -> "Préstamo";
            case DEVOLUCION -> "Devolución";
            case PAGO_GASTO -> "Gasto pagado por el dueño";
        };
    }
}

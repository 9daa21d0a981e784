/*
 * Records one day's card sales for a branch as three stored amounts: the gross sold, the net
 * received and the commission. It also keeps the optional id of the ledger movement that holds
 * that commission, and who registered the row and when. The three amounts are independent columns.
 * The class derives none of them from the others, so each must be set.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * Conciliación de un día de ventas con tarjeta Bold: bruto vendido, neto recibido y comisión.
 */
@Entity
@Table(name = "conciliacion_tarjeta_bold")
public class ConciliacionTarjetaBold {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Date only and required.
     */
    @Column(nullable = false)
    private LocalDate fechaVenta;

    /**
     * Optional, so a day's reconciliation can be stored without a branch.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    /**
     * The three amounts start at zero in Java and are not null in the schema, so an unset amount
     * is persisted as 0.00 rather than null.
     */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal importeBruto = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal importeNeto = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal comision = BigDecimal.ZERO;

    /** Movimiento del libro diario con la comisión (si la hubo). */
    private Long movimientoComisionId;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_registro_id")
    private Usuario usuarioRegistro;

    /**
     * Required, but the class gives it no default, so the caller must set it.
     */
    @Column(nullable = false)
    private LocalDateTime fechaRegistro;

    @Column(length = 500)
    private String notas;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public LocalDate getFechaVenta() { return fechaVenta; }
    public void setFechaVenta(LocalDate fechaVenta) { this.fechaVenta = fechaVenta; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
    public BigDecimal getImporteBruto() { return importeBruto; }
    public void setImporteBruto(BigDecimal importeBruto) { this.importeBruto = importeBruto; }
    public BigDecimal getImporteNeto() { return importeNeto; }
    public void setImporteNeto(BigDecimal importeNeto) { this.importeNeto = importeNeto; }
    public BigDecimal getComision() { return comision; }
    public void setComision(BigDecimal comision) { this.comision = comision; }
    public Long getMovimientoComisionId() { return movimientoComisionId; }
    public void setMovimientoComisionId(Long movimientoComisionId) { this.movimientoComisionId = movimientoComisionId; }
    public Usuario getUsuarioRegistro() { return usuarioRegistro; }
    public void setUsuarioRegistro(Usuario usuarioRegistro) { this.usuarioRegistro = usuarioRegistro; }
    public LocalDateTime getFechaRegistro() { return fechaRegistro; }
    public void setFechaRegistro(LocalDateTime fechaRegistro) { this.fechaRegistro = fechaRegistro; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
}

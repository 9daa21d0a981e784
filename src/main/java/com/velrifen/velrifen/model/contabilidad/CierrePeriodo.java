/*
 * Records the accounting close of one month, identified by anio and mes, with the users and
 * timestamps of closing and reopening. It also holds a set of stored figures captured for that
 * month. The unique constraint allows only one row per year and month. The cerrado flag, the
 * reopening fields and the snapshot values therefore describe that single row's latest state. The
 * class computes no figures; each snapshot holds whatever was assigned to it.
 */
package com.velrifen.velrifen.model.contabilidad;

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
import jakarta.persistence.UniqueConstraint;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Cierre contable de un mes, con una foto de sus cifras principales.
 */
@Entity
@Table(name = "cierre_periodo",
        uniqueConstraints = @UniqueConstraint(name = "uk_cierre_anio_mes", columnNames = {"anio", "mes"}))
public class CierrePeriodo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Together with mes, must be unique across the table (uk_cierre_anio_mes).
    @Column(nullable = false)
    private int anio;

    // A plain int with no range check here, so values outside 1 to 12 are not rejected by this
    // class.
    @Column(nullable = false)
    private int mes;

    // Defaults to true, so a newly created row represents a closed month until the flag is set to
    // false.
    @Column(nullable = false)
    private boolean cerrado = true;

    // Neither timestamp is filled in automatically; both stay null unless set.
    private LocalDateTime fechaCierre;

    private LocalDateTime fechaReapertura;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_cierre_id")
    private Usuario usuarioCierre;

    // Optional, like usuarioCierre; it is null on a month that has never been reopened, unless it
    // is assigned.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_reapertura_id")
    private Usuario usuarioReapertura;

    // Mapped to a TEXT column, so it has no 500-character limit like the notes in other entities.
    @Column(columnDefinition = "TEXT")
    private String notas;

    // Each snap column has precision 14 and scale 2 (up to 12 integer digits) and is nullable, so
    // a close can be saved without its figures.
    @Column(precision = 14, scale = 2)
    private BigDecimal snapVentas;

    @Column(precision = 14, scale = 2)
    private BigDecimal snapCobrado;

    @Column(precision = 14, scale = 2)
    private BigDecimal snapCompras;

    @Column(precision = 14, scale = 2)
    private BigDecimal snapGastos;

    // Stored as set; the entity does not derive it from the other snapshot values.
    @Column(precision = 14, scale = 2)
    private BigDecimal snapResultado;

    @Column(precision = 14, scale = 2)
    private BigDecimal snapCreditosCliente;

    @Column(precision = 14, scale = 2)
    private BigDecimal snapDeudaProveedor;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getAnio() { return anio; }
    public void setAnio(int anio) { this.anio = anio; }
    public int getMes() { return mes; }
    public void setMes(int mes) { this.mes = mes; }
    public boolean isCerrado() { return cerrado; }
    public void setCerrado(boolean cerrado) { this.cerrado = cerrado; }
    public LocalDateTime getFechaCierre() { return fechaCierre; }
    public void setFechaCierre(LocalDateTime fechaCierre) { this.fechaCierre = fechaCierre; }
    public LocalDateTime getFechaReapertura() { return fechaReapertura; }
    public void setFechaReapertura(LocalDateTime fechaReapertura) { this.fechaReapertura = fechaReapertura; }
    public Usuario getUsuarioCierre() { return usuarioCierre; }
    public void setUsuarioCierre(Usuario usuarioCierre) { this.usuarioCierre = usuarioCierre; }
    public Usuario getUsuarioReapertura() { return usuarioReapertura; }
    public void setUsuarioReapertura(Usuario usuarioReapertura) { this.usuarioReapertura = usuarioReapertura; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public BigDecimal getSnapVentas() { return snapVentas; }
    public void setSnapVentas(BigDecimal snapVentas) { this.snapVentas = snapVentas; }
    public BigDecimal getSnapCobrado() { return snapCobrado; }
    public void setSnapCobrado(BigDecimal snapCobrado) { this.snapCobrado = snapCobrado; }
    public BigDecimal getSnapCompras() { return snapCompras; }
    public void setSnapCompras(BigDecimal snapCompras) { this.snapCompras = snapCompras; }
    public BigDecimal getSnapGastos() { return snapGastos; }
    public void setSnapGastos(BigDecimal snapGastos) { this.snapGastos = snapGastos; }
    public BigDecimal getSnapResultado() { return snapResultado; }
    public void setSnapResultado(BigDecimal snapResultado) { this.snapResultado = snapResultado; }
    public BigDecimal getSnapCreditosCliente() { return snapCreditosCliente; }
    public void setSnapCreditosCliente(BigDecimal snapCreditosCliente) { this.snapCreditosCliente = snapCreditosCliente; }
    public BigDecimal getSnapDeudaProveedor() { return snapDeudaProveedor; }
    public void setSnapDeudaProveedor(BigDecimal snapDeudaProveedor) { this.snapDeudaProveedor = snapDeudaProveedor; }
}

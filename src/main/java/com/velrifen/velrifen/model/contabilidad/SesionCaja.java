/*
 * Persists a cash-drawer session from opening to closing. It records who opened and closed it, in
 * which branch, and several amounts: the opening float, the closing fund, the expected amount, the
 * difference and the amount suggested at opening, plus notes. No value here is computed. Every
 * amount, date and the state are stored exactly as a caller sets them, and none has a default.
 * MovimientoContable rows can point to a session, so one session can group many movements.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.Sucursal;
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
 * Sesión de caja (cajón de efectivo) desde su apertura hasta su cierre.
 */
@Entity
@Table(name = "sesion_caja")
public class SesionCaja {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Calendar day kept next to the opening and closing timestamps; none of the three is filled
     * automatically.
     */
    private LocalDate fecha;

    private LocalDateTime fechaApertura;

    private LocalDateTime fechaCierre;

    /**
     * Separate eager links, so the user who closes the session can differ from the one who opened
     * it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_apertura_id")
    private Usuario usuarioApertura;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_cierre_id")
    private Usuario usuarioCierre;

    /**
     * Each amount in this class is a nullable BigDecimal with scale 2 and no default.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal montoInicial;

    /** Fondo que queda en el cajón al cerrar. */
    @Column(precision = 14, scale = 2)
    private BigDecimal montoCierre;

    @Column(precision = 14, scale = 2)
    private BigDecimal montoEsperado;

    /**
     * Stored rather than computed. This class does not subtract montoEsperado from montoCierre, or
     * the other way round.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal diferencia;

    /** Monto del último cierre sugerido al abrir. */
    @Column(precision = 14, scale = 2)
    private BigDecimal montoEsperadoApertura;

    /**
     * Free text of any length. Comparing montoEsperadoApertura with montoInicial, for example
     * 200000.00 suggested and 180000.00 opened, shows a 20000.00 gap that no field stores.
     */
    @Column(columnDefinition = "TEXT")
    private String justificacionApertura;

    @Column(columnDefinition = "TEXT")
    private String observaciones;

    /**
     * No default, so a new session has a null state until set. Stored by name as ABIERTA or
     * CERRADA.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private EstadoSesionCaja estado;

    /**
     * Nullable branch, loaded eagerly.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public LocalDate getFecha() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha = fecha; }
    public LocalDateTime getFechaApertura() { return fechaApertura; }
    public void setFechaApertura(LocalDateTime fechaApertura) { this.fechaApertura = fechaApertura; }
    public LocalDateTime getFechaCierre() { return fechaCierre; }
    public void setFechaCierre(LocalDateTime fechaCierre) { this.fechaCierre = fechaCierre; }
    public Usuario getUsuarioApertura() { return usuarioApertura; }
    public void setUsuarioApertura(Usuario usuarioApertura) { this.usuarioApertura = usuarioApertura; }
    public Usuario getUsuarioCierre() { return usuarioCierre; }
    public void setUsuarioCierre(Usuario usuarioCierre) { this.usuarioCierre = usuarioCierre; }
    public BigDecimal getMontoInicial() { return montoInicial; }
    public void setMontoInicial(BigDecimal montoInicial) { this.montoInicial = montoInicial; }
    public BigDecimal getMontoCierre() { return montoCierre; }
    public void setMontoCierre(BigDecimal montoCierre) { this.montoCierre = montoCierre; }
    public BigDecimal getMontoEsperado() { return montoEsperado; }
    public void setMontoEsperado(BigDecimal montoEsperado) { this.montoEsperado = montoEsperado; }
    public BigDecimal getDiferencia() { return diferencia; }
    public void setDiferencia(BigDecimal diferencia) { this.diferencia = diferencia; }
    public BigDecimal getMontoEsperadoApertura() { return montoEsperadoApertura; }
    public void setMontoEsperadoApertura(BigDecimal montoEsperadoApertura) { this.montoEsperadoApertura = montoEsperadoApertura; }
    public String getJustificacionApertura() { return justificacionApertura; }
    public void setJustificacionApertura(String justificacionApertura) { this.justificacionApertura = justificacionApertura; }
    public String getObservaciones() { return observaciones; }
    public void setObservaciones(String observaciones) { this.observaciones = observaciones; }
    public EstadoSesionCaja getEstado() { return estado; }
    public void setEstado(EstadoSesionCaja estado) { this.estado = estado; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
}

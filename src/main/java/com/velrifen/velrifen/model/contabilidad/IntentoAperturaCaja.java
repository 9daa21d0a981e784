/*
 * Logs a refused attempt to open a cash session. It keeps when it happened, who tried, in which
 * branch, the amount declared, the amount expected and a short reason. Only the user and the
 * branch are optional.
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
import java.time.LocalDateTime;

/**
 * Intento rechazado de abrir caja con un monto distinto al del último cierre.
 */
@Entity
@Table(name = "intento_apertura_caja")
public class IntentoAperturaCaja {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required, and nothing here sets it automatically.
     */
    @Column(nullable = false)
    private LocalDateTime fechaHora;

    /**
     * User and branch are both nullable and are loaded eagerly with the record.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_id")
    private Usuario usuario;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    /**
     * Required amounts with scale 2. For example, declaring 150000.00 against an expected
     * 200000.00 gives a 50000.00 gap. That gap is not stored; it follows from the two values.
     */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal montoDeclarado;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal montoEsperado;

    /**
     * Required short reason, at most 80 characters.
     */
    @Column(nullable = false, length = 80)
    private String motivo;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }
    public BigDecimal getMontoDeclarado() { return montoDeclarado; }
    public void setMontoDeclarado(BigDecimal montoDeclarado) { this.montoDeclarado = montoDeclarado; }
    public BigDecimal getMontoEsperado() { return montoEsperado; }
    public void setMontoEsperado(BigDecimal montoEsperado) { this.montoEsperado = montoEsperado; }
    public String getMotivo() { return motivo; }
    public void setMotivo(String motivo) { this.motivo = motivo; }
}

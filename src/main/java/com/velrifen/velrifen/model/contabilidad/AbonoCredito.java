/*
 * Records one payment made against a customer credit: the amount, the time, who took it and the
 * payment method. Its credito field is the owning side of the one-to-many relation that Credito
 * exposes as abonos. The foreign key therefore comes from this field, not from that list.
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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Abono a un crédito de cliente.
 */
@Entity
@Table(name = "abono_credito")
public class AbonoCredito {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Credito credito;

    /**
     * Starts at zero in Java but is not declared not null, so null can still be stored if it is
     * set explicitly.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal importe = BigDecimal.ZERO;

    private LocalDateTime fechaHora;

    /**
     * Optional and eager; the column name is likewise defaulted by JPA, here usuario_id.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private Usuario usuario;

    /**
     * Stored by enum name, up to 40 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 40)
    private MetodoPagoContable metodoPago;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Credito getCredito() { return credito; }
    public void setCredito(Credito credito) { this.credito = credito; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public MetodoPagoContable getMetodoPago() { return metodoPago; }
    public void setMetodoPago(MetodoPagoContable metodoPago) { this.metodoPago = metodoPago; }
}

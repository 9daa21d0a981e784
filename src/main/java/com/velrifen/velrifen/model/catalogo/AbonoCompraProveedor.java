/*
 * Records, as a JPA entity, one payment against a supplier purchase: amount, time, the user who
 * entered it, payment method, notes and the id of an accounting entry. Each payment must belong to
 * a purchase. This class does not add its amount to the purchase's pagado or change the purchase's
 * payment state, so those updates must be made together with saving the payment.
 */
package com.velrifen.velrifen.model.catalogo;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;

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
import java.time.LocalDateTime;

/**
 * Abono (pago parcial o total) a una compra a crédito de proveedor.
 */
@Entity
@Table(name = "abono_compra_proveedor")
public class AbonoCompraProveedor {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy and required, so the purchase is loaded only when first accessed. Accessing it after
     * the persistence session has closed can raise a lazy-initialisation error.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "compra_id", nullable = false)
    private CompraProveedor compra;

    /**
     * Required decimal with up to 14 digits, 2 of them after the point. No sign check is made
     * here, so zero or negative amounts are not rejected by this class.
     */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal importe;

    private LocalDateTime fechaHora;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_id")
    private Usuario usuario;

    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private MetodoPagoContable metodoPago;

    @Column(length = 500)
    private String notas;

    /**
     * Holds only the id of the accounting entry, not a mapped relation.
     */
    private Long movimientoContableId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public CompraProveedor getCompra() { return compra; }
    public void setCompra(CompraProveedor compra) { this.compra = compra; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
    public LocalDateTime getFechaHora() { return fechaHora; }
    public void setFechaHora(LocalDateTime fechaHora) { this.fechaHora = fechaHora; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public MetodoPagoContable getMetodoPago() { return metodoPago; }
    public void setMetodoPago(MetodoPagoContable metodoPago) { this.metodoPago = metodoPago; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public Long getMovimientoContableId() { return movimientoContableId; }
    public void setMovimientoContableId(Long movimientoContableId) { this.movimientoContableId = movimientoContableId; }
}

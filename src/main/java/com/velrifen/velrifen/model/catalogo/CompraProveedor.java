/*
 * Models a purchase from a supplier as a JPA entity that owns its lines and tracks payment. total
 * and pagado start at zero, and the payment state starts as CONTADO. getSaldoPendiente derives the
 * outstanding balance from those two amounts. addLinea attaches lines by setting both sides of the
 * relation, and the cascade saves, updates and deletes lines together with the purchase.
 */
package com.velrifen.velrifen.model.catalogo;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;

import jakarta.persistence.CascadeType;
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Compra de mercancía a un proveedor, de contado o a crédito.
 */
@Entity
@Table(name = "compra_proveedor")
public class CompraProveedor {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "proveedor_id")
    private Proveedor proveedor;

    @Column(length = 80)
    private String numeroFactura;

    @Column(nullable = false)
    private LocalDate fecha;

    /**
     * Not computed from the lines here. It matches the sum of the line subtotals only if the
     * caller keeps the two in step.
     */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;

    /** Importe ya pagado al proveedor. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal pagado = BigDecimal.ZERO;

    /**
     * Defaults to CONTADO. This class never changes it based on pagado, so moving to CREDITO or
     * PAGADA is done by the caller.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private EstadoPagoCompra estadoPago = EstadoPagoCompra.CONTADO;

    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private MetodoPagoContable metodoPago;

    @Column(length = 500)
    private String notas;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "usuario_id")
    private Usuario usuario;

    /** Último asiento contable de pago. */
    private Long movimientoContableId;

    private LocalDateTime fechaRegistro;

    /**
     * mappedBy makes LineaCompraProveedor.compra the owning side, so compra_id is written from
     * each line. A line added to this list without its compra set has no purchase and breaks that
     * not-null column.
     */
    @OneToMany(mappedBy = "compra", cascade = CascadeType.ALL)
    private List<LineaCompraProveedor> lineas = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Proveedor getProveedor() { return proveedor; }
    public void setProveedor(Proveedor proveedor) { this.proveedor = proveedor; }
    public String getNumeroFactura() { return numeroFactura; }
    public void setNumeroFactura(String numeroFactura) { this.numeroFactura = numeroFactura; }
    public LocalDate getFecha() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha = fecha; }
    public BigDecimal getTotal() { return total; }
    public void setTotal(BigDecimal total) { this.total = total; }
    public BigDecimal getPagado() { return pagado; }
    public void setPagado(BigDecimal pagado) { this.pagado = pagado; }
    public EstadoPagoCompra getEstadoPago() { return estadoPago; }
    public void setEstadoPago(EstadoPagoCompra estadoPago) { this.estadoPago = estadoPago; }
    public MetodoPagoContable getMetodoPago() { return metodoPago; }
    public void setMetodoPago(MetodoPagoContable metodoPago) { this.metodoPago = metodoPago; }
    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }
    public Usuario getUsuario() { return usuario; }
    public void setUsuario(Usuario usuario) { this.usuario = usuario; }
    public Long getMovimientoContableId() { return movimientoContableId; }
    public void setMovimientoContableId(Long movimientoContableId) { this.movimientoContableId = movimientoContableId; }
    public LocalDateTime getFechaRegistro() { return fechaRegistro; }
    public void setFechaRegistro(LocalDateTime fechaRegistro) { this.fechaRegistro = fechaRegistro; }
    public List<LineaCompraProveedor> getLineas() { return lineas; }
    /**
     * Replaces the list as given and does not set each line's compra, so lines passed in here need
     * their back-reference set separately.
     */
    public void setLineas(List<LineaCompraProveedor> lineas) { this.lineas = lineas; }

    public void addLinea(LineaCompraProveedor linea) {
        // Sets the back-reference before adding, because only the line side of the relation is
        // written to the database.
        linea.setCompra(this);
        lineas.add(linea);
    }

    /** Lo que falta por pagar al proveedor. */
    public BigDecimal getSaldoPendiente() {
        // Null amounts count as zero, and the result is not clamped. Total 1000.00 with pagado
        // 250.00 gives 750.00; pagado above total gives a negative balance.
        BigDecimal t = total != null ? total : BigDecimal.ZERO;
        return t.subtract(pagado != null ? pagado : BigDecimal.ZERO);
    }
}

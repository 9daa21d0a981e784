package com.velrifen.velrifen.model.giftcard;

import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Giftcard con un código único, un nombre de propietario, el monto del regalo
 * y el nombre de quien la regala.
 */
@Entity
@Table(name = "gift_card", indexes = @Index(name = "idx_gift_card_codigo", columnList = "codigo", unique = true))
public class GiftCard {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Paciente que compró la giftcard. Puede ser null. */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "comprador_id")
    private Paciente comprador;

    /** Nombre de la persona que recibe el regalo. */
    @Column(nullable = false, length = 120)
    private String nombrePropietario;

    /** Teléfono de contacto del propietario. */
    @Column(length = 30)
    private String telefonoPropietario;

    /** Nombre libre de quien compra/regala. */
    @Column(nullable = false, length = 120)
    private String nombreRegalante;

    /**
     * Holds up to 12 integer digits and 2 decimals, for example 999999999999.99.
     */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal monto;

    /**
     * Stored by constant name, so renaming a MetodoPagoContable constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private MetodoPagoContable metodoPago;

    /**
     * New cards start unpaid and become redeemable only after being moved to DISPONIBLE.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private EstadoGiftCard estado = EstadoGiftCard.PENDIENTE_PAGO;

    /** Código único de la giftcard. */
    @Column(nullable = false, unique = true, length = 32)
    private String codigo;

    /**
     * Set when the object is built, not when the row is inserted.
     */
    @Column(nullable = false)
    private LocalDateTime fechaSolicitud = LocalDateTime.now();

    /** Momento en que se confirmó el pago. */
    private LocalDateTime fechaConfirmacionPago;

    /** Momento en que se canjeó. */
    private LocalDateTime fechaCanje;

    /** Fecha (sin hora) hasta la que es válida la giftcard, o null si no vence. */
    private LocalDate fechaExpiracion;

    /** Referencia al movimiento contable asociado. */
    private Long movimientoContableId;

    /** Venta en la que se canjeó. Null si aún no se usó. */
    private Long ventaCanjeId;

    /** Ruta de la imagen de la giftcard. */
    @Column(length = 255)
    private String imagenUrl;

    /** Nota libre. */
    @Column(length = 500)
    private String notas;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Paciente getComprador() { return comprador; }
    public void setComprador(Paciente comprador) { this.comprador = comprador; }

    public String getNombrePropietario() { return nombrePropietario; }
    public void setNombrePropietario(String nombrePropietario) { this.nombrePropietario = nombrePropietario; }

    public String getTelefonoPropietario() { return telefonoPropietario; }
    public void setTelefonoPropietario(String telefonoPropietario) { this.telefonoPropietario = telefonoPropietario; }

    public String getNombreRegalante() { return nombreRegalante; }
    public void setNombreRegalante(String nombreRegalante) { this.nombreRegalante = nombreRegalante; }

    public BigDecimal getMonto() { return monto; }
    public void setMonto(BigDecimal monto) { this.monto = monto; }

    public MetodoPagoContable getMetodoPago() { return metodoPago; }
    public void setMetodoPago(MetodoPagoContable metodoPago) { this.metodoPago = metodoPago; }

    public EstadoGiftCard getEstado() { return estado; }
    public void setEstado(EstadoGiftCard estado) { this.estado = estado; }

    public String getCodigo() { return codigo; }
    public void setCodigo(String codigo) { this.codigo = codigo; }

    public LocalDateTime getFechaSolicitud() { return fechaSolicitud; }
    public void setFechaSolicitud(LocalDateTime fechaSolicitud) { this.fechaSolicitud = fechaSolicitud; }

    public LocalDateTime getFechaConfirmacionPago() { return fechaConfirmacionPago; }
    public void setFechaConfirmacionPago(LocalDateTime fechaConfirmacionPago) { this.fechaConfirmacionPago = fechaConfirmacionPago; }

    public LocalDateTime getFechaCanje() { return fechaCanje; }
    public void setFechaCanje(LocalDateTime fechaCanje) { this.fechaCanje = fechaCanje; }

    public LocalDate getFechaExpiracion() { return fechaExpiracion; }
    public void setFechaExpiracion(LocalDate fechaExpiracion) { this.fechaExpiracion = fechaExpiracion; }

    public Long getMovimientoContableId() { return movimientoContableId; }
    public void setMovimientoContableId(Long movimientoContableId) { this.movimientoContableId = movimientoContableId; }

    public Long getVentaCanjeId() { return ventaCanjeId; }
    public void setVentaCanjeId(Long ventaCanjeId) { this.ventaCanjeId = ventaCanjeId; }

    public String getImagenUrl() { return imagenUrl; }
    public void setImagenUrl(String imagenUrl) { this.imagenUrl = imagenUrl; }

    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }

    /** Etiqueta amigable del estado. */
    public String etiquetaEstado() {
        // The switch below would throw on a null estado, so a dash is returned instead.
        if (estado == null) return "—";
        // The switch expression must cover every constant, so adding an EstadoGiftCard value
        // without a case here fails compilation.
        return switch (estado) {
            case PENDIENTE_PAGO -> "Pendiente de pago";
            case DISPONIBLE -> "Lista para canjear";
            case CANJEADA -> "Canjeada";
            case CANCELADA -> "Cancelada";
        };
    }

    /** Indica si la giftcard es válida para usarse (pagada, no usada y no vencida). */
    public boolean isCanjeable() {
        // Only paid, unused cards qualify. Pending, redeemed and cancelled cards are all rejected.
        if (estado != EstadoGiftCard.DISPONIBLE) return false;
        // The expiry day itself is still valid. A card expiring on day D passes on D and fails
        // from D+1. A null date never expires. Uses the system default time zone.
        if (fechaExpiracion != null && fechaExpiracion.isBefore(java.time.LocalDate.now())) return false;
        return true;
    }

    /** True si la giftcard está disponible pero ya pasó su fecha de expiración. */
    public boolean isVencida() {
        // Uses the same inclusive date rule as isCanjeable. Redeemed or cancelled cards past their
        // date return false, and a null date is never vencida.
        return fechaExpiracion != null
            && fechaExpiracion.isBefore(java.time.LocalDate.now())
            && estado == EstadoGiftCard.DISPONIBLE;
    }
}

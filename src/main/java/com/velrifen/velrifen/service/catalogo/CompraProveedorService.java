/*
 * Records purchases of stock from suppliers and settles what is owed on them. registrar checks the
 * input lines and builds a purchase with its lines and total, then saves it. It then updates each
 * product's cost price and records a stock receipt through InventarioService. Cash purchases also
 * post a ledger entry straight away. Credit purchases stay open until pagarCredito records one or
 * more payments. Each payment posts a ledger entry through the shared registrarAsientoPago helper
 * and saves an AbonoCompraProveedor linked to that entry. The purchase moves to PAGADA once
 * nothing is left to pay.
 */
package com.velrifen.velrifen.service.catalogo;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.AbonoCompraProveedor;
import com.velrifen.velrifen.model.catalogo.CompraProveedor;
import com.velrifen.velrifen.model.catalogo.EstadoPagoCompra;
import com.velrifen.velrifen.model.catalogo.LineaCompraProveedor;
import com.velrifen.velrifen.model.catalogo.MotivoMovimientoStock;
import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.catalogo.Proveedor;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.catalogo.AbonoCompraProveedorRepository;
import com.velrifen.velrifen.repository.catalogo.CompraProveedorRepository;
import com.velrifen.velrifen.repository.catalogo.ProductoRepository;
import com.velrifen.velrifen.service.contabilidad.CajaService;
import com.velrifen.velrifen.service.contabilidad.LibroDiarioService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompraProveedorService {

    private final CompraProveedorRepository compraRepository;
    private final AbonoCompraProveedorRepository abonoRepository;
    private final ProveedorService proveedorService;
    private final ProductoRepository productoRepository;
    private final InventarioService inventarioService;
    private final LibroDiarioService libroDiarioService;
    private final CajaService cajaService;

    /**
     * One requested purchase line. Entries with a null productoId or a quantity of zero or less
     * are skipped by registrar. A null costoUnitario falls back to the product's stored cost
     * price.
     */
    public record LineaEntrada(Long productoId, int cantidad, java.math.BigDecimal costoUnitario) {
    }

    public CompraProveedorService(CompraProveedorRepository compraRepository,
                                  AbonoCompraProveedorRepository abonoRepository,
                                  ProveedorService proveedorService,
                                  ProductoRepository productoRepository,
                                  InventarioService inventarioService,
                                  LibroDiarioService libroDiarioService,
                                  CajaService cajaService) {
        this.compraRepository = compraRepository;
        this.abonoRepository = abonoRepository;
        this.proveedorService = proveedorService;
        this.productoRepository = productoRepository;
        this.inventarioService = inventarioService;
        this.libroDiarioService = libroDiarioService;
        this.cajaService = cajaService;
    }

    /**
     * The repository query returns everything, and only the first 100 are kept, in the order the
     * query returns them.
     */
    public List<CompraProveedor> listarRecientes() {
        return compraRepository.findRecientesConDetalle().stream().limit(100).toList();
    }

    /**
     * Throws IllegalArgumentException when the id is unknown. pagarCredito relies on this to
     * reject missing purchases.
     */
    public CompraProveedor obtenerDetalle(Long id) {
        return compraRepository.findDetalleById(id)
                .orElseThrow(() -> new IllegalArgumentException("Compra no encontrada."));
    }

    public List<AbonoCompraProveedor> listarAbonos(Long compraId) {
        return abonoRepository.findByCompraIdOrderByFechaHoraDesc(compraId);
    }

    @Transactional
    public CompraProveedor registrar(Usuario usuario,
                                     Long proveedorId,
                                     String numeroFactura,
                                     LocalDate fecha,
                                     MetodoPagoContable metodoPago,
                                     String notas,
                                     List<LineaEntrada> lineas,
                                     boolean registrarContable) {
        // Maps the boolean to a payment mode: true gives CONTADO, which is paid now with a ledger
        // entry, and false gives CREDITO.
        return registrar(usuario, proveedorId, numeroFactura, fecha, metodoPago, notas, lineas,
                registrarContable ? EstadoPagoCompra.CONTADO : EstadoPagoCompra.CREDITO);
    }

    @Transactional
    public CompraProveedor registrar(Usuario usuario,
                                     Long proveedorId,
                                     String numeroFactura,
                                     LocalDate fecha,
                                     MetodoPagoContable metodoPago,
                                     String notas,
                                     List<LineaEntrada> lineas,
                                     EstadoPagoCompra formaPago) {
        if (lineas == null || lineas.isEmpty()) {
            throw new IllegalArgumentException("Añada al menos un producto a la compra.");
        }
        // A null mode defaults to CONTADO. PAGADA is the state pagarCredito sets after settlement,
        // so a new purchase sent as PAGADA takes the CONTADO path and still gets its payment
        // entry.
        EstadoPagoCompra estado = formaPago != null ? formaPago : EstadoPagoCompra.CONTADO;
        if (estado == EstadoPagoCompra.PAGADA) {
            estado = EstadoPagoCompra.CONTADO;
        }

        // A supplier is optional for cash purchases but required for credit, because a credit
        // balance must be owed to someone.
        Proveedor proveedor = proveedorId != null ? proveedorService.obtener(proveedorId) : null;
        if (estado == EstadoPagoCompra.CREDITO && proveedor == null) {
            throw new IllegalArgumentException("Para crédito de proveedor indique el proveedor.");
        }

        CompraProveedor compra = new CompraProveedor();
        compra.setProveedor(proveedor);
        // Blank text is stored as null and other text is trimmed, so the notes built later leave
        // out the invoice part when there is no invoice number.
        compra.setNumeroFactura(blankToNull(numeroFactura));
        compra.setFecha(fecha != null ? fecha : LocalDate.now());
        compra.setMetodoPago(metodoPago != null ? metodoPago : MetodoPagoContable.TRANSFERENCIA);
        compra.setNotas(blankToNull(notas));
        compra.setUsuario(usuario);
        compra.setFechaRegistro(LocalDateTime.now());
        compra.setEstadoPago(estado);
        // pagado starts at zero and is raised only after a payment entry has been posted.
        compra.setPagado(BigDecimal.ZERO);

        BigDecimal total = BigDecimal.ZERO;
        int lineasValidas = 0;
        for (LineaEntrada entrada : lineas) {
            // Invalid entries are skipped silently. An unknown product id throws instead, and
            // because the exception is unchecked, Spring rolls back the whole transaction.
            if (entrada == null || entrada.productoId() == null || entrada.cantidad() <= 0) {
                continue;
            }
            Producto producto = productoRepository.findById(entrada.productoId())
                    .orElseThrow(() -> new IllegalArgumentException("Producto no encontrado: " + entrada.productoId()));
            BigDecimal costo = entrada.costoUnitario() != null
                    ? entrada.costoUnitario()
                    : (producto.getPrecioCosto() != null ? producto.getPrecioCosto() : BigDecimal.ZERO);
            // A negative cost aborts the whole purchase, not just this line.
            if (costo.compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalArgumentException("El coste no puede ser negativo.");
            }
            // The subtotal is rounded to cents with HALF_UP. For example, 2.499 × 3 = 7.497
            // becomes 7.50. The total is the sum of these rounded subtotals.
            BigDecimal subtotal = costo.multiply(BigDecimal.valueOf(entrada.cantidad())).setScale(2, RoundingMode.HALF_UP);

            LineaCompraProveedor linea = new LineaCompraProveedor();
            linea.setProducto(producto);
            linea.setCantidad(entrada.cantidad());
            linea.setCostoUnitario(costo);
            linea.setSubtotal(subtotal);
            compra.addLinea(linea);
            total = total.add(subtotal);
            lineasValidas++;
        }

        // Reached when every entry was skipped, even though the list itself was not empty.
        if (lineasValidas == 0) {
            throw new IllegalArgumentException("Añada al menos un producto válido a la compra.");
        }
        compra.setTotal(total);
        // The purchase is saved before any stock work so that it has an id for the movement notes
        // and the inventory reference.
        compra = compraRepository.save(compra);

        for (LineaCompraProveedor linea : compra.getLineas()) {
            Producto producto = linea.getProducto();
            // A null stock is set to zero so the product carries a numeric stock before the
            // receipt movement is registered.
            if (producto.getStock() == null) {
                producto.setStock(0);
            }
            // A zero cost leaves the product's existing cost price unchanged. A positive cost
            // replaces it with the latest purchase cost.
            if (linea.getCostoUnitario().compareTo(BigDecimal.ZERO) > 0) {
                producto.setPrecioCosto(linea.getCostoUnitario());
            }
            productoRepository.save(producto);

            // Builds a note such as "Compra #15 · <supplier> · Fact. A-7". The supplier and
            // invoice parts appear only when present.
            String notaMov = "Compra #" + compra.getId()
                    + (proveedor != null ? " · " + proveedor.getNombre() : "")
                    + (compra.getNumeroFactura() != null ? " · Fact. " + compra.getNumeroFactura() : "");
            // Records the received quantity as a RECEPCION movement, linked back to this purchase
            // by its id and the "COMPRA" reference type.
            inventarioService.registrarMovimiento(
                    producto.getId(),
                    MotivoMovimientoStock.RECEPCION,
                    linea.getCantidad(),
                    notaMov,
                    usuario,
                    compra.getId(),
                    "COMPRA");
        }

        // A cash purchase with a zero total posts no entry, and its pagado stays at zero.
        if (estado == EstadoPagoCompra.CONTADO && total.compareTo(BigDecimal.ZERO) > 0) {
            registrarAsientoPago(compra, usuario, compra.getMetodoPago(), total, "Compra mercancía");
            compra.setPagado(total);
            // A second save is needed because both pagado and the movement id set by
            // registrarAsientoPago changed after the first save.
            compra = compraRepository.save(compra);
        }

        return compra;
    }

    @Transactional
    public CompraProveedor pagarCredito(Long compraId, Usuario usuario, MetodoPagoContable metodoPago) {
        // Passing a null amount makes the overload pay the whole outstanding balance.
        return pagarCredito(compraId, usuario, metodoPago, null, null);
    }

    @Transactional
    public CompraProveedor pagarCredito(Long compraId,
                                        Usuario usuario,
                                        MetodoPagoContable metodoPago,
                                        BigDecimal importe,
                                        String notas) {
        CompraProveedor compra = obtenerDetalle(compraId);
        // Only purchases still in CREDITO accept payments. CONTADO and PAGADA purchases are
        // rejected.
        if (compra.getEstadoPago() != EstadoPagoCompra.CREDITO) {
            throw new IllegalStateException("Esta compra no tiene crédito pendiente.");
        }
        BigDecimal saldo = compra.getSaldoPendiente();
        if (saldo.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalStateException("Esta compra ya está liquidada.");
        }

        // A null or non-positive amount means "pay the full balance". Otherwise the amount is
        // rounded to cents. For example, with a balance of 100.00, 30 becomes a partial payment of
        // 30.00, while 120 is rejected by the check below.
        BigDecimal aPagar = importe != null && importe.compareTo(BigDecimal.ZERO) > 0
                ? importe.setScale(2, RoundingMode.HALF_UP)
                : saldo;
        if (aPagar.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Indique un importe mayor que cero.");
        }
        if (aPagar.compareTo(saldo) > 0) {
            throw new IllegalArgumentException("El abono supera el saldo pendiente (" + saldo + ").");
        }

        MetodoPagoContable metodo = metodoPago != null ? metodoPago : MetodoPagoContable.TRANSFERENCIA;
        // Only direct payment methods are allowed for paying a supplier. Credit, mixed, points and
        // gift-card methods are refused.
        if (metodo == MetodoPagoContable.CREDITO || metodo == MetodoPagoContable.MIXTO
                || metodo == MetodoPagoContable.PUNTOS || metodo == MetodoPagoContable.GIFT_CARD) {
            throw new IllegalArgumentException("Método de pago no válido para pagar al proveedor.");
        }

        // The ledger concept says "Abono" when part of the balance remains and "Pago" when this
        // amount clears it.
        String prefijo = aPagar.compareTo(saldo) < 0 ? "Abono compra a crédito" : "Pago compra a crédito";
        // The entry is posted first so the payment record can store the id of its ledger movement.
        Long movId = registrarAsientoPago(compra, usuario, metodo, aPagar, prefijo);

        AbonoCompraProveedor abono = new AbonoCompraProveedor();
        abono.setCompra(compra);
        abono.setImporte(aPagar);
        abono.setFechaHora(LocalDateTime.now());
        abono.setUsuario(usuario);
        abono.setMetodoPago(metodo);
        abono.setNotas(blankToNull(notas));
        abono.setMovimientoContableId(movId);
        abonoRepository.save(abono);

        // For example, if pagado was 30.00 and 70.00 is paid now, pagado becomes 100.00. The most
        // recent payment method is also stored on the purchase.
        compra.setPagado(compra.getPagado().add(aPagar));
        compra.setMetodoPago(metodo);
        if (compra.getSaldoPendiente().compareTo(BigDecimal.ZERO) <= 0) {
            compra.setEstadoPago(EstadoPagoCompra.PAGADA);
            // Once the purchase reports no remaining balance it becomes PAGADA, and pagado is set
            // to exactly the total.
            compra.setPagado(compra.getTotal());
        }
        return compraRepository.save(compra);
    }

    public List<CompraProveedor> listarCreditosPendientes() {
        return compraRepository.findByEstadoPagoOrderByFechaDesc(EstadoPagoCompra.CREDITO);
    }

    public BigDecimal totalCreditoPendiente() {
        BigDecimal t = compraRepository.sumTotalCreditoPendiente();
        // The sum query can return null, for example when no credit purchases exist, so zero is
        // returned instead.
        return t != null ? t : BigDecimal.ZERO;
    }

    /**
     * Posts a COMPRA ledger entry for the given amount and returns its id. It also stores that id
     * on the purchase, replacing any id set by an earlier payment.
     */
    private Long registrarAsientoPago(CompraProveedor compra,
                                      Usuario usuario,
                                      MetodoPagoContable metodo,
                                      BigDecimal importe,
                                      String prefijoConcepto) {
        Proveedor proveedor = compra.getProveedor();
        String concepto = prefijoConcepto + " #" + compra.getId()
                + (proveedor != null ? " · " + proveedor.getNombre() : "")
                + (compra.getNumeroFactura() != null ? " · Fact. " + compra.getNumeroFactura() : "");

        // Cash payments must be tied to the currently open cash-register session and fail if there
        // is none. Other methods post with no session.
        SesionCaja sesion = metodo == MetodoPagoContable.EFECTIVO
                ? cajaService.obtenerSesionAbierta().orElse(null) : null;
        if (metodo == MetodoPagoContable.EFECTIVO && sesion == null) {
            throw new IllegalStateException("Debe abrir la caja para pagar compras en efectivo.");
        }

        MovimientoContable mov = libroDiarioService.registrar(usuario, TipoMovimientoContable.COMPRA, importe,
                concepto, metodo, sesion, compra.getId(), "COMPRA");
        compra.setMovimientoContableId(mov.getId());
        return mov.getId();
    }

    /**
     * Returns the trimmed text, or null for null or blank input.
     */
    private static String blankToNull(String v) {
        return v != null && !v.isBlank() ? v.trim() : null;
    }
}

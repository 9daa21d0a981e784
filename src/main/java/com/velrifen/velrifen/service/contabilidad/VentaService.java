/*
 * Registers point-of-sale sales and reports on them. The long registrarVenta overload builds the
 * lines and their payments from parallel per-line and per-payment lists. It then applies the
 * manual percentage discount, the referral discount, points and gift card, and issues the invoice.
 * Once a cash session is open, it routes each payment to the journal, a credit or a deferred
 * external collection. Loyalty points, the referral bonus and warranties are settled last, once
 * the sale and its invoice exist. The read-side methods list sales by period or by day and group
 * amounts by payment method or product type.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.Credito;
import com.velrifen.velrifen.model.contabilidad.EstadoCredito;
import com.velrifen.velrifen.model.contabilidad.EstadoFactura;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.LineaFactura;
import com.velrifen.velrifen.model.contabilidad.LineaVenta;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.PagoVenta;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.service.SucursalService;
import com.velrifen.velrifen.service.catalogo.InventarioService;
import com.velrifen.velrifen.service.catalogo.ProductoService;
import com.velrifen.velrifen.service.fidelidad.FidelidadService;
import com.velrifen.velrifen.service.giftcard.GiftCardService;
import com.velrifen.velrifen.service.referidos.ReferidoService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VentaService {

    /**
     * Collaborators are field-injected; the sale flow calls them in a fixed order (inventory,
     * referral, points, gift card, invoice, journal, credit, loyalty, warranty), so moving a call
     * changes what each one sees.
     */
    @Autowired private VentaRepository ventaRepository;
    @Autowired private PacienteRepository pacienteRepository;
    @Autowired private FacturaRepository facturaRepository;
    @Autowired private CreditoRepository creditoRepository;
    @Autowired private LibroDiarioService libroDiarioService;
    @Autowired private CajaService cajaService;
    @Autowired private ProductoService productoService;
    @Autowired private InventarioService inventarioService;
    @Autowired private FidelidadService fidelidadService;
    @Autowired private ReferidoService referidoService;
    @Autowired private GiftCardService giftCardService;
    @Autowired private GarantiaVentaService garantiaVentaService;
    @Autowired private CobroDiferidoExternoService cobroDiferidoExternoService;
    @Autowired private SucursalService sucursalService;

    @Transactional
    public Venta registrarVenta(Usuario usuario, Long pacienteId,
                                List<String> descripciones, List<String> tipos,
                                List<Integer> cantidades, List<BigDecimal> precios,
                                List<String> productoIds,
                                List<String> metodosPago, List<BigDecimal> importesPago,
                                LocalDate fechaLimiteCredito,
                                String notas,
                                String numeroFactura,
                                boolean encargoLaboratorio,
                                LocalDate fechaRecogidaLaboratorio,
                                Integer puntosCanjeados,
                                String giftCardCodigo) {
        // Passes null for the manual discount and both warranty lists, so no discount payment and
        // no warranties are created.
        return registrarVenta(usuario, pacienteId, descripciones, tipos, cantidades, precios, productoIds,
                metodosPago, importesPago, fechaLimiteCredito, notas, numeroFactura, encargoLaboratorio,
                fechaRecogidaLaboratorio, puntosCanjeados, giftCardCodigo, null, null, null);
    }

    @Transactional
    public Venta registrarVenta(Usuario usuario, Long pacienteId,
                                List<String> descripciones, List<String> tipos,
                                List<Integer> cantidades, List<BigDecimal> precios,
                                List<String> productoIds,
                                List<String> metodosPago, List<BigDecimal> importesPago,
                                LocalDate fechaLimiteCredito,
                                String notas,
                                String numeroFactura,
                                boolean encargoLaboratorio,
                                LocalDate fechaRecogidaLaboratorio,
                                Integer puntosCanjeados,
                                String giftCardCodigo,
                                BigDecimal descuentoPorcentaje) {
        // Same as the shorter overload, but keeps the discount percentage; warranty lists stay
        // null.
        return registrarVenta(usuario, pacienteId, descripciones, tipos, cantidades, precios, productoIds,
                metodosPago, importesPago, fechaLimiteCredito, notas, numeroFactura, encargoLaboratorio,
                fechaRecogidaLaboratorio, puntosCanjeados, giftCardCodigo, descuentoPorcentaje, null, null);
    }

    /**
     * Registra la venta y, si hay garantías activas, registra una GarantiaVenta
     * por cada línea marcada.
     *
     * @param garantiasActivas valor por línea ("1", "true", "on" o "si") indicando si lleva garantía.
     * @param garantiasMeses   meses de cobertura por línea; si falta o no es positivo se usan 12.
     */
    @Transactional
    public Venta registrarVenta(Usuario usuario, Long pacienteId,
                                List<String> descripciones, List<String> tipos,
                                List<Integer> cantidades, List<BigDecimal> precios,
                                List<String> productoIds,
                                List<String> metodosPago, List<BigDecimal> importesPago,
                                LocalDate fechaLimiteCredito,
                                String notas,
                                String numeroFactura,
                                boolean encargoLaboratorio,
                                LocalDate fechaRecogidaLaboratorio,
                                Integer puntosCanjeados,
                                String giftCardCodigo,
                                BigDecimal descuentoPorcentaje,
                                List<String> garantiasActivas,
                                List<Integer> garantiasMeses) {
        // A null or empty description list is rejected here; a list with only blank descriptions
        // gets past this check and is caught once the loop has skipped every line.
        if (descripciones == null || descripciones.isEmpty()) {
            throw new IllegalArgumentException("Debe añadir al menos una línea de venta.");
        }

        Paciente paciente = null;
        if (pacienteId != null) {
            paciente = pacienteRepository.findById(pacienteId).orElse(null);
        }

        Venta venta = new Venta();
        venta.setFecha(LocalDate.now());
        venta.setFechaHora(LocalDateTime.now());
        venta.setUsuario(usuario);
        venta.setPaciente(paciente);
        venta.setNotas(notas);

        // When no branch is returned, the sale is stored without one.
        Sucursal sucursalVenta = cajaService.sucursalActual();
        if (sucursalVenta != null) {
            venta.setSucursal(sucursalVenta);
        }

        BigDecimal total = BigDecimal.ZERO;
        List<PendienteGarantia> pendientesGarantia = new java.util.ArrayList<>();
        // All per-line lists are read by the same index i and may be shorter than descripciones: a
        // missing quantity becomes 1, a missing price 0, a missing type SERVICIO and a missing
        // product id means a free-text line.
        for (int i = 0; i < descripciones.size(); i++) {
            String desc = descripciones.get(i);
            if (desc == null || desc.isBlank()) continue;

            // The quantity and price are validated only after the defaults are applied, so an
            // absent price passes as 0 but an explicit -5 is rejected.
            int cantidad = (cantidades != null && i < cantidades.size()) ? cantidades.get(i) : 1;
            BigDecimal precioForm = (precios != null && i < precios.size() && precios.get(i) != null)
                    ? precios.get(i)
                    : BigDecimal.ZERO;
            if (precioForm.compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalArgumentException(
                        "La línea \"" + desc.trim() + "\" no puede tener precio negativo.");
            }
            if (cantidad <= 0) {
                throw new IllegalArgumentException(
                        "La línea \"" + desc.trim() + "\" debe tener una cantidad mayor que cero.");
            }
            LineaVenta linea = new LineaVenta();
            linea.setVenta(venta);
            linea.setCantidad(cantidad);

            Long productoId = parseProductoId(productoIds, i);
            Producto productoLinea = null;

            // For catalogue lines the type comes from the product and any submitted type is
            // ignored, while the unit price is the form price, not a catalogue price. Stock is
            // moved only when the product has a non-null stock value.
            if (productoId != null) {
                Producto producto = productoService.obtener(productoId);
                if (!producto.isActivo()) {
                    throw new IllegalArgumentException(
                            "El producto \"" + producto.getNombre() + "\" ya no está activo.");
                }
                productoLinea = producto;
                linea.setProducto(producto);
                linea.setDescripcion(desc.trim());
                linea.setTipo(producto.getTipo());
                linea.setPrecioUnitario(precioForm);
                if (producto.getStock() != null) {
                    inventarioService.registrarVenta(producto, cantidad, usuario, null, null);
                }
            } else {
                linea.setDescripcion(desc.trim());
                linea.setPrecioUnitario(precioForm);
                if (tipos != null && i < tipos.size() && tipos.get(i) != null && !tipos.get(i).isBlank()) {
                    // An unknown type name makes Enum.valueOf throw IllegalArgumentException,
                    // which aborts the whole sale.
                    linea.setTipo(TipoProductoVenta.valueOf(tipos.get(i)));
                } else {
                    linea.setTipo(TipoProductoVenta.SERVICIO);
                }
            }

            // Quantity times unit price, e.g. 3 × 12.50 gives 37.50, added to the running gross
            // total.
            BigDecimal subtotal = linea.getPrecioUnitario().multiply(BigDecimal.valueOf(linea.getCantidad()));
            linea.setSubtotal(subtotal);
            total = total.add(subtotal);
            venta.getLineas().add(linea);

            // Warranties are only collected here and registered at the end, once the sale and
            // invoice are persisted; a flagged line without a patient fails the whole sale.
            if (esGarantiaActiva(garantiasActivas, i)) {
                if (paciente == null) {
                    throw new IllegalArgumentException(
                            "Para dar garantía en \"" + desc.trim() + "\" debe seleccionar un paciente.");
                }
                int meses = garantiaMesesEn(garantiasMeses, i);
                pendientesGarantia.add(new PendienteGarantia(
                        linea.getDescripcion(), linea.getTipo(), productoLinea, meses));
            }
        }

        if (venta.getLineas().isEmpty()) {
            throw new IllegalArgumentException("Debe añadir al menos una línea válida.");
        }

        // Subtotal and total both start as the gross sum; total is lowered later by commercial
        // discounts.
        venta.setSubtotal(total);
        venta.setTotal(total);

        // Payments are read only when both lists are present; a method without a matching amount
        // gets 0, and blank method entries are skipped.
        if (metodosPago != null && importesPago != null) {
            for (int i = 0; i < metodosPago.size(); i++) {
                if (metodosPago.get(i) == null || metodosPago.get(i).isBlank()) continue;
                MetodoPagoContable metodo = MetodoPagoContable.valueOf(metodosPago.get(i));
                // Los métodos de descuento, puntos y gift card se tratan aparte (no son cobros en caja)
                if (metodo == MetodoPagoContable.PUNTOS
                        || metodo == MetodoPagoContable.DESCUENTO_REFERIDO
                        || metodo == MetodoPagoContable.DESCUENTO
                        || metodo == MetodoPagoContable.GIFT_CARD) continue;
                PagoVenta pago = new PagoVenta();
                pago.setVenta(venta);
                pago.setMetodo(metodo);
                pago.setImporte(i < importesPago.size() ? importesPago.get(i) : BigDecimal.ZERO);
                venta.getPagos().add(pago);
            }
        }

        // A null points value is treated as 0, so no redemption happens.
        int puntosACanjear = puntosCanjeados != null ? puntosCanjeados : 0;
        // Descuento de primera compra por referido, antes de guardar: la venta aún no cuenta como compra
        BigDecimal descuentoReferido = paciente != null
                ? referidoService.aplicarDescuentoPrimeraCompraSiCorresponde(paciente, total) : BigDecimal.ZERO;
        // This first save gives the sale an id, which the points redemption and gift card calls
        // below need as a reference.
        venta = ventaRepository.save(venta);

        // Descuento manual por porcentaje
        BigDecimal descuentoManual = BigDecimal.ZERO;
        // Zero or negative percentages are ignored and anything above 100 is rejected. For
        // example, 15% of 80.00 gives 12.00 at two decimals with HALF_UP. A result that rounds to
        // 0.00 adds no payment.
        if (descuentoPorcentaje != null && descuentoPorcentaje.compareTo(BigDecimal.ZERO) > 0) {
            if (descuentoPorcentaje.compareTo(new BigDecimal("100")) > 0) {
                throw new IllegalArgumentException("El descuento no puede superar el 100%.");
            }
            descuentoManual = total.multiply(descuentoPorcentaje)
                    .divide(new BigDecimal("100"), 2, java.math.RoundingMode.HALF_UP);
            if (descuentoManual.compareTo(BigDecimal.ZERO) > 0) {
                PagoVenta pagoDesc = new PagoVenta();
                pagoDesc.setVenta(venta);
                pagoDesc.setMetodo(MetodoPagoContable.DESCUENTO);
                pagoDesc.setImporte(descuentoManual);
                venta.getPagos().add(pagoDesc);
                venta = ventaRepository.save(venta);
            }
        }

        // Descuento de primera compra por referido, si corresponde
        if (paciente != null) {
            if (descuentoReferido.compareTo(BigDecimal.ZERO) > 0) {
                PagoVenta pagoDesc = new PagoVenta();
                pagoDesc.setVenta(venta);
                pagoDesc.setMetodo(MetodoPagoContable.DESCUENTO_REFERIDO);
                pagoDesc.setImporte(descuentoReferido);
                venta.getPagos().add(pagoDesc);
                venta = ventaRepository.save(venta);
            }
        }

        // Los descuentos reducen el total a cobrar (quedan registrados como pagos de la venta)
        BigDecimal descuentosComerciales = descuentoManual.add(descuentoReferido);
        if (descuentosComerciales.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal totalNeto = total.subtract(descuentosComerciales);
            // The net total is clamped at zero when the discounts exceed the gross total.
            if (totalNeto.compareTo(BigDecimal.ZERO) < 0) {
                totalNeto = BigDecimal.ZERO;
            }
            venta.setTotal(totalNeto);
            venta = ventaRepository.save(venta);
        }

        // Canje de puntos, registrado como pago
        if (puntosACanjear > 0) {
            if (paciente == null) {
                throw new IllegalArgumentException(
                        "Debe seleccionar un paciente para canjear puntos.");
            }
            // The redemption returns the monetary value of the points, and that value is what the
            // PUNTOS payment records.
            BigDecimal valorCanje = fidelidadService.canjear(paciente.getId(), puntosACanjear,
                    venta.getId(), "Canje en venta #" + venta.getId());

            PagoVenta pagoPuntos = new PagoVenta();
            pagoPuntos.setVenta(venta);
            pagoPuntos.setMetodo(MetodoPagoContable.PUNTOS);
            pagoPuntos.setImporte(valorCanje);
            venta.getPagos().add(pagoPuntos);
            venta = ventaRepository.save(venta);
        }

        // Gift card (pago parcial o total); el resto del total lo puede cubrir otro método o encargo
        if (giftCardCodigo != null && !giftCardCodigo.isBlank()) {
            // The amount still owed is taken against the gross total minus every non-credit
            // payment so far, including discounts and points. For example, 100 gross, 10.00
            // discount and 50.00 cash leave 40.00, which caps what the gift card may cover.
            BigDecimal cobradoSinGift = sumarCobradoExcluyendoCredito(venta);
            BigDecimal pendiente = total.subtract(cobradoSinGift);
            if (pendiente.compareTo(BigDecimal.ZERO) < 0) {
                pendiente = BigDecimal.ZERO;
            }
            BigDecimal aplicado = giftCardService.aplicarEnVenta(
                    giftCardCodigo.trim(), venta.getId(), pendiente, usuario);
            PagoVenta pagoGift = new PagoVenta();
            pagoGift.setVenta(venta);
            pagoGift.setMetodo(MetodoPagoContable.GIFT_CARD);
            pagoGift.setImporte(aplicado);
            venta.getPagos().add(pagoGift);
            venta = ventaRepository.save(venta);
        }

        // The invoice is built after all payments, so it carries the net total and the gross
        // subtotal.
        Factura factura = crearFactura(venta, numeroFactura);
        venta.setFactura(factura);

        // The open-session check comes after several saves; it throws an unchecked exception, so
        // Spring's default rule rolls back this transaction.
        SesionCaja sesion = cajaService.obtenerSesionAbierta()
                .orElseThrow(() -> new IllegalStateException(
                        "Debe abrir la caja antes de vender. Indique el efectivo con el que inicia el día."));

        // Includes discounts, points and the gift card, so these count toward settling the gross
        // total in the check below.
        BigDecimal cobradoAhora = sumarCobradoExcluyendoCredito(venta);
        boolean hayPagoCredito = venta.getPagos().stream()
                .anyMatch(p -> p.getMetodo() == MetodoPagoContable.CREDITO);

        // Lab orders may be partly paid but need a patient. Other sales must cover the gross total
        // when any payment exists, e.g. 100 total with 60 cash is rejected. A sale with no
        // payments skips this check.
        if (encargoLaboratorio) {
            if (venta.getPaciente() == null) {
                throw new IllegalArgumentException("Los encargos de laboratorio requieren un paciente.");
            }
        } else if (!venta.getPagos().isEmpty() && cobradoAhora.compareTo(total) < 0) {
            throw new IllegalArgumentException(
                    "Debe cobrar el total de la venta. Para anticipos, active el encargo de laboratorio.");
        }

        // Each payment goes to exactly one destination: CREDITO opens a credit; deferred external
        // financing with a positive amount is scheduled; other cash-like methods with a positive
        // amount go to the journal under the open session. Discount, points and gift card payments
        // never reach the journal here.
        for (PagoVenta pago : venta.getPagos()) {
            if (pago.getMetodo() == MetodoPagoContable.CREDITO) {
                crearCredito(venta, pago, fechaLimiteCredito);
            } else if (pago.getMetodo() != null && pago.getMetodo().esFinanciacionExternaDiferida()) {
                if (pago.getImporte() != null && pago.getImporte().compareTo(BigDecimal.ZERO) > 0) {
                    cobroDiferidoExternoService.programarDesdePago(venta, pago, usuario);
                }
            } else if (pago.getMetodo() != MetodoPagoContable.PUNTOS
                    && pago.getMetodo() != MetodoPagoContable.DESCUENTO_REFERIDO
                    && pago.getMetodo() != MetodoPagoContable.DESCUENTO
                    && pago.getMetodo() != MetodoPagoContable.GIFT_CARD) {
                if (pago.getImporte() != null && pago.getImporte().compareTo(BigDecimal.ZERO) > 0) {
                    libroDiarioService.registrar(
                            usuario,
                            TipoMovimientoContable.VENTA,
                            pago.getImporte(),
                            "Venta " + factura.getNumero() + " — " + pago.getMetodo(),
                            pago.getMetodo(),
                            sesion,
                            venta.getId(),
                            "VENTA");
                }
            }
        }

        // A non-lab sale with no payment rows at all is booked in full as cash; a zero total books
        // nothing.
        if (venta.getPagos().isEmpty() && !encargoLaboratorio && total.compareTo(BigDecimal.ZERO) > 0) {
            libroDiarioService.registrar(
                    usuario, TipoMovimientoContable.VENTA, total,
                    "Venta " + factura.getNumero(),
                    MetodoPagoContable.EFECTIVO, sesion, venta.getId(), "VENTA");
        }

        // For a lab order without a credit payment, the unpaid net balance becomes an
        // advance-style credit. For example, net 180 with 50 paid creates a credit with 130
        // outstanding.
        if (encargoLaboratorio && !hayPagoCredito) {
            BigDecimal cobradoNeto = sumarCobradoHaciaTotalNeto(venta);
            if (cobradoNeto.compareTo(venta.getTotal()) < 0) {
                crearAnticipoLaboratorio(venta, cobradoNeto, fechaRecogidaLaboratorio);
            }
        }

        // Saved once more so the invoice link and any state set by the calls above are persisted
        // before loyalty points accrue on the final sale.
        venta = ventaRepository.save(venta);

        fidelidadService.acumularPorVenta(venta);

        if (paciente != null && descuentoReferido.compareTo(BigDecimal.ZERO) > 0) {
            // The patient is reloaded so the referral update gets the stored entity; the in-memory
            // one is used if the lookup finds nothing.
            Paciente actualizado = pacienteRepository.findById(paciente.getId()).orElse(paciente);
            referidoService.marcarDescuentoUsadoYBonificarReferidor(actualizado, venta.getId(), "Primera compra referido");
        }

        // Registra las garantías tras confirmar la venta, factura y paciente
        if (!pendientesGarantia.isEmpty() && paciente != null) {
            // The patient check is repeated for clarity; a flagged line without a patient would
            // already have thrown inside the line loop.
            Factura facturaGarantia = venta.getFactura();
            for (PendienteGarantia pg : pendientesGarantia) {
                garantiaVentaService.registrar(paciente, venta, facturaGarantia,
                        pg.producto(), pg.descripcion(), pg.tipo(), pg.meses(), null);
            }
        }

        return venta;
    }

    /**
     * Accepted values, after trimming: "1", or "true", "on" or "si" in any case. For example, " ON
     * " is accepted and "yes" is not. A missing or null entry counts as false.
     */
    private boolean esGarantiaActiva(List<String> flags, int i) {
        if (flags == null || i >= flags.size() || flags.get(i) == null) return false;
        String v = flags.get(i).trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v)
                || "on".equalsIgnoreCase(v) || "si".equalsIgnoreCase(v);
    }

    private int garantiaMesesEn(List<Integer> meses, int i) {
        // A missing, null, zero or negative month count falls back to the service default.
        if (meses == null || i >= meses.size() || meses.get(i) == null || meses.get(i) <= 0) return GarantiaVentaService.MESES_DEFECTO;
        return meses.get(i);
    }

    /** Datos de una línea marcada con garantía, a la espera de confirmar la venta/factura/paciente. */
    private record PendienteGarantia(String descripcion, TipoProductoVenta tipo, Producto producto, int meses) {}

    /** Saldo pendiente del crédito activo o vencido asociado a la venta, si existe. */
    public BigDecimal saldoPendiente(Venta venta) {
        // An unsaved or null sale has no credit, so zero is returned without querying.
        if (venta == null || venta.getId() == null) {
            return BigDecimal.ZERO;
        }
        // Only an ACTIVO or VENCIDO credit counts; a credit in any other state, or no credit at
        // all, yields zero.
        return creditoRepository.findByVentaId(venta.getId()).stream()
                .filter(credito -> credito.getEstado() == EstadoCredito.ACTIVO
                        || credito.getEstado() == EstadoCredito.VENCIDO)
                .findFirst()
                .map(Credito::getSaldoPendiente)
                .orElse(BigDecimal.ZERO);
    }

    /** Próximo número sugerido: el menor correlativo libre del año en curso. */
    public String obtenerProximoNumeroFactura() {
        return generarNumeroFactura();
    }

    /**
     * Copies description, quantity, price and subtotal of each sale line; the line type and
     * product are not carried onto the invoice lines.
     */
    private Factura crearFactura(Venta venta, String numeroManual) {
        Factura factura = new Factura();
        factura.setNumero(resolverNumeroFactura(numeroManual));
        factura.setFecha(venta.getFecha());
        factura.setFechaHora(venta.getFechaHora());
        factura.setPaciente(venta.getPaciente());
        factura.setVenta(venta);
        factura.setSubtotal(venta.getSubtotal());
        factura.setTotal(venta.getTotal());
        factura.setEstado(EstadoFactura.EMITIDA);

        for (LineaVenta linea : venta.getLineas()) {
            LineaFactura lf = new LineaFactura();
            lf.setFactura(factura);
            lf.setDescripcion(linea.getDescripcion());
            lf.setCantidad(linea.getCantidad());
            lf.setPrecioUnitario(linea.getPrecioUnitario());
            lf.setSubtotal(linea.getSubtotal());
            factura.getLineas().add(lf);
        }
        return facturaRepository.save(factura);
    }

    /**
     * A non-blank manual number is trimmed, limited to 50 characters and must not exist yet. A
     * blank or null number falls through to the generated sequence.
     */
    private String resolverNumeroFactura(String numeroManual) {
        if (numeroManual != null && !numeroManual.isBlank()) {
            String numero = numeroManual.trim();
            if (numero.length() > 50) {
                throw new IllegalArgumentException("El número de factura no puede superar 50 caracteres.");
            }
            if (facturaRepository.existsByNumero(numero)) {
                throw new IllegalArgumentException(
                        "El número de factura \"" + numero + "\" ya está registrado.");
            }
            return numero;
        }
        return generarNumeroFactura();
    }

    /**
     * Counts every non-credit payment, discounts included; it is used to compare against the gross
     * total.
     */
    private BigDecimal sumarCobradoExcluyendoCredito(Venta venta) {
        return venta.getPagos().stream()
                .filter(pago -> pago.getMetodo() != MetodoPagoContable.CREDITO)
                .map(com.velrifen.velrifen.model.contabilidad.PagoVenta::getImporte)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Cobrado contra el total neto de la venta (excluye crédito y descuentos). */
    private BigDecimal sumarCobradoHaciaTotalNeto(Venta venta) {
        // Unlike the method above, this also leaves out both discount methods but keeps points and
        // gift card, so it compares what the customer actually paid against the net total.
        return venta.getPagos().stream()
                .filter(pago -> pago.getMetodo() != MetodoPagoContable.CREDITO
                        && pago.getMetodo() != MetodoPagoContable.DESCUENTO
                        && pago.getMetodo() != MetodoPagoContable.DESCUENTO_REFERIDO)
                .map(PagoVenta::getImporte)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private void crearAnticipoLaboratorio(Venta venta, BigDecimal cobrado, LocalDate fechaRecogida) {
        // Si ya hay crédito en la venta, no se crea otro
        if (creditoRepository.findByVentaId(venta.getId()).isPresent()) {
            return;
        }

        // A null or negative amount collected counts as no advance, and nothing is created when
        // the advance already covers the net total.
        BigDecimal anticipo = cobrado != null ? cobrado.max(BigDecimal.ZERO) : BigDecimal.ZERO;
        BigDecimal saldo = venta.getTotal().subtract(anticipo);
        if (saldo.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        Credito credito = new Credito();
        credito.setPaciente(venta.getPaciente());
        credito.setVenta(venta);
        credito.setImporteTotal(venta.getTotal());
        credito.setCuotaInicial(anticipo);
        credito.setSaldoPendiente(saldo);
        // Without a pickup date the balance falls due one month from today.
        credito.setFechaLimite(fechaRecogida != null
                ? fechaRecogida
                : LocalDate.now().plusMonths(1));
        credito.setEstado(EstadoCredito.ACTIVO);
        creditoRepository.save(credito);
    }

    private void crearCredito(Venta venta, PagoVenta pago, LocalDate fechaLimite) {
        if (venta.getPaciente() == null) {
            throw new IllegalArgumentException("Las ventas a crédito requieren un paciente.");
        }
        // The down payment is what was paid toward the net total, and the outstanding balance is
        // exactly the CREDITO payment amount. When the sale total is null, the credit total is
        // rebuilt as balance plus down payment.
        BigDecimal cobrado = sumarCobradoHaciaTotalNeto(venta);
        BigDecimal saldoCredito = pago.getImporte() != null ? pago.getImporte() : BigDecimal.ZERO;
        BigDecimal totalVenta = venta.getTotal() != null
                ? venta.getTotal()
                : saldoCredito.add(cobrado);
        Credito credito = new Credito();
        credito.setPaciente(venta.getPaciente());
        credito.setVenta(venta);
        credito.setImporteTotal(totalVenta);
        credito.setCuotaInicial(cobrado);
        credito.setSaldoPendiente(saldoCredito);
        credito.setFechaLimite(fechaLimite);
        credito.setEstado(EstadoCredito.ACTIVO);
        creditoRepository.save(credito);

        // The credit is journaled with no cash session and referenced by the credit's id, kept
        // apart from the session-bound sale entries.
        libroDiarioService.registrar(
                venta.getUsuario(),
                TipoMovimientoContable.CREDITO,
                saldoCredito,
                "Crédito venta — " + venta.getPaciente().getNombre(),
                MetodoPagoContable.CREDITO,
                null,
                credito.getId(),
                "CREDITO");
    }

    private String generarNumeroFactura() {
        int anio = LocalDate.now().getYear();
        String prefijo = "FAC-" + anio + "-";

        TreeSet<Long> usados = new TreeSet<>();
        // Every invoice is scanned, and only current-year numbers with a numeric suffix are
        // collected, so "0003" counts as 3 and a non-numeric suffix is skipped.
        for (Factura f : facturaRepository.findAll()) {
            if (f.getNumero() == null || !f.getNumero().startsWith(prefijo)) {
                continue;
            }
            String sufijo = f.getNumero().substring(prefijo.length());
            try {
                usados.add(Long.parseLong(sufijo));
            } catch (NumberFormatException ignored) {
                // Sufijo no numérico: no cuenta para el correlativo automático
            }
        }

        // Walks the sorted used numbers to find the smallest free one from 1. With {1, 2, 4}, 1
        // and 2 advance the sequence to 3, and 4 stops the walk, so 3 is returned. Zero or
        // negative suffixes never match and are passed over.
        long secuencia = 1;
        for (Long u : usados) {
            if (u == null) {
                continue;
            }
            if (u > secuencia) {
                break;
            }
            if (u.equals(secuencia)) {
                secuencia++;
            }
        }

        // The suffix is zero-padded to four digits; values above 9999 simply print wider.
        return String.format("FAC-%d-%04d", anio, secuencia);
    }

    public List<Venta> listarPorPeriodo(LocalDate desde, LocalDate hasta) {
        // Both bounds are inclusive in a Spring Data Between query; the newest sale comes first.
        return ventaRepository.findByFechaBetweenOrderByFechaHoraDesc(desde, hasta);
    }

    /** Ventas del día para diario de caja; carga líneas, pagos, factura, paciente y usuario. */
    @Transactional(readOnly = true)
    public List<Venta> listarDelDia(LocalDate fecha) {
        Sucursal s = cajaService.sucursalActual();
        List<Venta> ventas;
        // Results are filtered by branch only when the branch module is active and the current
        // branch has an id; otherwise the day's sales of every branch are returned.
        if (s != null && s.getId() != null && sucursalService.moduloActivo()) {
            ventas = ventaRepository.findByFechaAndSucursalIdOrderByFechaHoraDesc(fecha, s.getId());
        } else {
            ventas = ventaRepository.findByFechaOrderByFechaHoraDesc(fecha);
        }

        // The values read here are discarded; reading each association inside the read-only
        // transaction loads it before the list leaves the method.
        for (Venta v : ventas) {
            if (v.getLineas() != null) {
                v.getLineas().size();
            }
            if (v.getPagos() != null) {
                v.getPagos().size();
            }
            if (v.getFactura() != null) {
                v.getFactura().getNumero();
            }
            if (v.getPaciente() != null) {
                v.getPaciente().getNombre();
            }
            if (v.getUsuario() != null) {
                v.getUsuario().getNombre();
            }
        }
        return ventas;
    }

    /** Desglose por método de pago a partir de las ventas cargadas. */
    public Map<String, BigDecimal> desglosePorMetodoPago(List<Venta> ventas) {
        // LinkedHashMap keeps keys in first-seen order. Every payment row is counted, discounts,
        // points and gift card included, and null, zero or negative amounts are skipped.
        Map<String, BigDecimal> mapa = new LinkedHashMap<>();
        if (ventas == null) {
            return mapa;
        }
        for (Venta v : ventas) {
            if (v.getPagos() == null) {
                continue;
            }
            for (PagoVenta p : v.getPagos()) {
                if (p.getImporte() == null || p.getImporte().compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                String clave = p.getMetodo() != null ? p.getMetodo().getEtiqueta() : "Sin método";
                mapa.merge(clave, p.getImporte(), BigDecimal::add);
            }
        }
        return mapa;
    }

    /** Desglose por tipo de producto/servicio (subtotales de línea). */
    public Map<String, BigDecimal> desglosePorTipoProducto(List<Venta> ventas) {
        // Only line subtotals above zero are summed, grouped by type label in first-seen order;
        // lines without a type go under "Otros".
        Map<String, BigDecimal> mapa = new LinkedHashMap<>();
        if (ventas == null) {
            return mapa;
        }
        for (Venta v : ventas) {
            if (v.getLineas() == null) {
                continue;
            }
            for (LineaVenta l : v.getLineas()) {
                if (l.getSubtotal() == null || l.getSubtotal().compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                String clave = l.getTipo() != null ? l.getTipo().getEtiqueta() : "Otros";
                mapa.merge(clave, l.getSubtotal(), BigDecimal::add);
            }
        }
        return mapa;
    }

    /**
     * A missing, blank or non-numeric id yields null, which makes the caller treat the line as
     * free text rather than a catalogue product.
     */
    private Long parseProductoId(List<String> productoIds, int index) {
        if (productoIds == null || index >= productoIds.size()) {
            return null;
        }
        String raw = productoIds.get(index);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

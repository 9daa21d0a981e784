/*
 * Serves the sales section: a daily summary page, the point-of-sale screen, opening and closing
 * the cash drawer, recording a POS sale, and the sale-warranty pages. The JSON endpoints under
 * /ventas/api feed the POS screen with patient lookups, loyalty, referral, membership and
 * gift-card status, and the list of pending supplier and lab payments, which can be paid from
 * there. Page handlers fill the Spring Model and return a template name. Form posts put a
 * "mensaje" or "error" flash attribute and redirect. The three @ModelAttribute methods run before
 * every handler in this controller, so their values reach every view unless a handler overrides
 * them.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.dto.MembresiaEstadoDto;
import com.velrifen.velrifen.model.ConfiguracionContabilidad;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.CompraProveedor;
import com.velrifen.velrifen.model.contabilidad.CobroDiferidoExterno;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.service.LaboratorioExternoService;
import com.velrifen.velrifen.service.NumeracionLaboratorioService;
import com.velrifen.velrifen.service.ParteTrabajoService;
import com.velrifen.velrifen.service.catalogo.CompraProveedorService;
import com.velrifen.velrifen.service.contabilidad.CajaService;
import com.velrifen.velrifen.service.contabilidad.CobroDiferidoExternoService;
import com.velrifen.velrifen.service.contabilidad.ConfiguracionContabilidadService;
import com.velrifen.velrifen.service.contabilidad.ContabilidadDashboardService;
import com.velrifen.velrifen.service.contabilidad.GarantiaVentaService;
import com.velrifen.velrifen.service.contabilidad.VentaService;
import com.velrifen.velrifen.service.fidelidad.FidelidadService;
import com.velrifen.velrifen.service.giftcard.GiftCardService;
import com.velrifen.velrifen.service.membresia.MembresiaService;
import com.velrifen.velrifen.service.referidos.ReferidoService;
import com.velrifen.velrifen.service.whatsapp.ConfiguracionWhatsAppService;
import com.velrifen.velrifen.service.whatsapp.ReciboWhatsAppService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/ventas")
public class VentasController {

    @Autowired private VentaService ventaService;
    @Autowired private CobroDiferidoExternoService cobroDiferidoExternoService;
    @Autowired private CajaService cajaService;
    @Autowired private PacienteRepository pacienteRepository;
    @Autowired private ConfiguracionContabilidadService configuracionContabilidadService;
    @Autowired private ContabilidadDashboardService contabilidadDashboardService;
    @Autowired private ParteTrabajoService parteTrabajoService;
    @Autowired private LaboratorioExternoService laboratorioExternoService;
    @Autowired private NumeracionLaboratorioService numeracionLaboratorioService;

    @Autowired private ReciboWhatsAppService reciboWhatsAppService;
    @Autowired private FidelidadService fidelidadService;
    @Autowired private MembresiaService membresiaService;
    @Autowired private ReferidoService referidoService;
    @Autowired private GiftCardService giftCardService;
    @Autowired private CompraProveedorService compraProveedorService;
    @Autowired private ConfiguracionWhatsAppService configWhatsAppService;
    @Autowired private GarantiaVentaService garantiaVentaService;

    /**
     * Default for the active sub-section marker; each page handler overwrites it with its own
     * value (such as "resumen", "pos" or "garantias") by adding the same key to the model.
     */
    @ModelAttribute("seccionVentas")
    public String seccionVentas() {
        return "";
    }

    /**
     * Only payment methods whose disponibleEnVentas() is true are offered to sales views, so
     * methods reserved for other uses never appear in the sale form.
     */
    @ModelAttribute("metodosPago")
    public MetodoPagoContable[] metodosPago() {
        return java.util.Arrays.stream(MetodoPagoContable.values())
                .filter(MetodoPagoContable::disponibleEnVentas)
                .toArray(MetodoPagoContable[]::new);
    }

    @ModelAttribute("tiposProducto")
    public TipoProductoVenta[] tiposProducto() {
        return TipoProductoVenta.values();
    }

    @GetMapping
    public String resumen(@RequestParam(required = false) LocalDate fecha, Model model) {
        LocalDate dia = fecha != null ? fecha : LocalDate.now();
        ConfiguracionContabilidad config = configuracionContabilidadService.obtenerConfiguracion();

        List<Venta> ventas = ventaService.listarDelDia(dia);

        // Sales with a null total are skipped in the sum rather than causing a
        // NullPointerException.
        BigDecimal totalDia = ventas.stream()
                .map(Venta::getTotal)
                .filter(t -> t != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // The average stays zero when there are no sales, which avoids dividing by zero. Otherwise
        // it is rounded to two places half-up: 100.00 over 3 sales gives 33.33. The divisor counts
        // every listed sale, including any whose total was null.
        BigDecimal ticketPromedio = BigDecimal.ZERO;
        if (!ventas.isEmpty()) {
            ticketPromedio = totalDia.divide(BigDecimal.valueOf(ventas.size()), 2, RoundingMode.HALF_UP);
        }

        // Day income, expense and net profit come from the accounting dashboard, not from the
        // sales list. Any key missing from the returned map shows as zero.
        Map<String, BigDecimal> totalesDia = contabilidadDashboardService.totalesDelDia(dia);
        BigDecimal totalIngreso = totalesDia.getOrDefault("ingresos", BigDecimal.ZERO);
        BigDecimal totalGasto = totalesDia.getOrDefault("gastos", BigDecimal.ZERO);
        BigDecimal beneficioNeto = totalesDia.getOrDefault("beneficioNeto", BigDecimal.ZERO);

        model.addAttribute("seccionVentas", "resumen");
        model.addAttribute("fecha", dia);
        model.addAttribute("ventas", ventas);
        model.addAttribute("totalDia", totalDia);
        // The same sales sum is exposed under two keys, totalDia and totalVenta, so the view can
        // read it under either name.
        model.addAttribute("totalVenta", totalDia);
        model.addAttribute("totalIngreso", totalIngreso);
        model.addAttribute("totalGasto", totalGasto);
        model.addAttribute("beneficioNeto", beneficioNeto);
        model.addAttribute("numVentas", ventas.size());
        model.addAttribute("ticketPromedio", ticketPromedio);
        model.addAttribute("desgloseMetodos", ventaService.desglosePorMetodoPago(ventas));
        model.addAttribute("desgloseTipos", ventaService.desglosePorTipoProducto(ventas));
        model.addAttribute("moneda", config.getMoneda());
        model.addAttribute("sesionAbierta", cajaService.obtenerSesionAbierta().isPresent());
        model.addAttribute("esHoy", dia.equals(LocalDate.now()));
        return "ventas/resumen";
    }

    @GetMapping("/pos")
    public String pos(Model model) {
        ConfiguracionContabilidad config = configuracionContabilidadService.obtenerConfiguracion();
        boolean abierta = cajaService.obtenerSesionAbierta().isPresent();
        model.addAttribute("seccionVentas", "pos");
        model.addAttribute("moneda", config.getMoneda());
        model.addAttribute("sesionAbierta", abierta);
        model.addAttribute("montoSugeridoApertura", cajaService.montoSugeridoApertura());
        model.addAttribute("saldoCaja", cajaService.calcularSaldoCajaActual());
        model.addAttribute("proximoNumeroFactura", ventaService.obtenerProximoNumeroFactura());
        model.addAttribute("laboratorios", laboratorioExternoService.listarActivos());
        model.addAttribute("proximaFacturaLaboratorio", numeracionLaboratorioService.siguienteFactura());
        model.addAttribute("whatsappConectado", reciboWhatsAppService.whatsAppConectado());
        model.addAttribute("whatsappAutoPos", configWhatsAppService.obtener().isEnviarAutoPos());
        model.addAttribute("fidelidadActiva", fidelidadService.isActivo());
        model.addAttribute("fidelidadMinimoCanje", fidelidadService.getProperties().getMinimoCanje());
        model.addAttribute("fidelidadValorPunto", fidelidadService.getProperties().getValorPuntoPesos());
        model.addAttribute("fidelidadPesosPorPunto", fidelidadService.getProperties().getPesosPorPunto());
        return "ventas/pos";
    }

    @PostMapping("/caja/apertura")
    public String abrirCaja(@RequestParam BigDecimal montoInicial,
                            @RequestParam(required = false) String justificacionApertura,
                            @RequestParam(required = false, defaultValue = "/ventas/pos") String next,
                            @ModelAttribute("usuarioActual") Usuario usuario,
                            RedirectAttributes redirect) {
        try {
            // Zero is allowed as an opening amount; only a null or negative amount is rejected,
            // and that goes through the same catch as service errors.
            if (montoInicial == null || montoInicial.compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalArgumentException("Indique el efectivo que hay en caja (0 o más).");
            }
            cajaService.abrirCaja(usuario, montoInicial, justificacionApertura);
            redirect.addFlashAttribute("mensaje", "Caja abierta. Ya puede vender en el POS.");
        } catch (Exception e) {
            // Whatever the service throws, the exception message is shown to the user as is. The
            // redirect below still goes to next on both success and failure.
            redirect.addFlashAttribute("error", e.getMessage());
        }
        // Solo rutas locales; "//" o "/\" apuntarían a otro host
        if (next == null || next.isBlank() || !next.startsWith("/")
                || next.startsWith("//") || next.startsWith("/\\")) {
            next = "/ventas/pos";
        }
        return "redirect:" + next;
    }

    @PostMapping("/caja/cierre")
    public String cerrarCaja(@RequestParam BigDecimal montoContado,
                            @RequestParam BigDecimal fondoParaManana,
                            @RequestParam(required = false) String observaciones,
                            @RequestParam(required = false, defaultValue = "/ventas") String next,
                            @ModelAttribute("usuarioActual") Usuario usuario,
                            RedirectAttributes redirect) {
        try {
            // Both amounts are checked before the service is called, so a negative count or float
            // never reaches the drawer close.
            if (montoContado == null || montoContado.compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalArgumentException("Indique el efectivo contado en el cajón.");
            }
            if (fondoParaManana == null || fondoParaManana.compareTo(BigDecimal.ZERO) < 0) {
                throw new IllegalArgumentException("Indique el fondo que deja para mañana.");
            }
            cajaService.cerrarCaja(usuario, montoContado, fondoParaManana,
                    observaciones != null && !observaciones.isBlank() ? observaciones : "Cierre de jornada");
            redirect.addFlashAttribute("mensaje",
                    "Caja cerrada. Fondo para mañana registrado; el resto pasó a caja mayor.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
            // On failure the user goes back to the POS with the drawer still open, and next is
            // ignored, so a logout request does not go through after a failed close.
            return "redirect:/ventas/pos";
        }
        // Después de cerrar la caja, ir al destino pedido (p. ej. logout).
        if (next != null && next.equals("/logout")) {
            return "redirect:/logout";
        }
        // Solo rutas locales; "//" o "/\" apuntarían a otro host
        if (next == null || next.isBlank() || !next.startsWith("/")
                || next.startsWith("//") || next.startsWith("/\\")) {
            next = "/ventas";
        }
        return "redirect:" + next;
    }

    @GetMapping("/api/fidelidad")
    @ResponseBody
    public Map<String, Object> apiFidelidad(@RequestParam Long pacienteId) {
        // The loyalty summary is copied into a new LinkedHashMap so putAll can add the referral
        // keys to it. If both summaries use the same key, the referral value wins.
        Map<String, Object> m = new java.util.LinkedHashMap<>(fidelidadService.resumenPaciente(pacienteId));
        m.putAll(referidoService.resumenPos(pacienteId));
        return m;
    }

    @GetMapping("/api/referido")
    @ResponseBody
    public Map<String, Object> apiReferido(@RequestParam Long pacienteId) {
        return referidoService.resumenPos(pacienteId);
    }

    @GetMapping("/api/membresia")
    @ResponseBody
    public Map<String, Object> apiMembresia(@RequestParam Long pacienteId) {
        // Flattens the membership DTO into a JSON-ready map. The expiration date is sent as its
        // toString text, or null when there is none.
        MembresiaEstadoDto est = membresiaService.estadoPaciente(pacienteId);
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("tiene", est.isTiene());
        m.put("vigente", est.isVigente());
        m.put("pendientePago", est.isPendientePago());
        m.put("nombrePlan", est.getNombrePlan());
        m.put("etiquetaEstado", est.getEtiquetaEstado());
        m.put("beneficio", est.getBeneficio());
        m.put("fechaExpiracion", est.getFechaExpiracion() != null ? est.getFechaExpiracion().toString() : null);
        return m;
    }

    @GetMapping("/api/pacientes/buscar")
    @ResponseBody
    public Map<String, Object> apiBuscarPacientes(@RequestParam String q) {
        // Queries shorter than two characters after trimming return an empty result list without
        // touching the repository. Longer ones get at most the first page of 15 matches.
        String consulta = q != null ? q.trim() : "";
        if (consulta.length() < 2) {
            return Map.of("resultados", List.of());
        }
        List<Map<String, Object>> resultados = pacienteRepository.buscarPorNombreOCc(consulta, PageRequest.of(0, 15))
                .stream()
                .map(paciente -> {
                    Map<String, Object> map = new java.util.LinkedHashMap<>();
                    map.put("id", paciente.getId());
                    // The surname is appended only when it is not blank, and the result is
                    // trimmed, so a patient with a blank surname shows only their first name. A
                    // blank document number is shown as "—".
                    String nombreCompleto = paciente.getNombre()
                            + (paciente.getApellidos() != null && !paciente.getApellidos().isBlank()
                            ? " " + paciente.getApellidos() : "");
                    map.put("nombre", nombreCompleto.trim());
                    map.put("cc", paciente.getCc() != null && !paciente.getCc().isBlank() ? paciente.getCc() : "—");
                    map.put("telefono", paciente.getTelefono() != null ? paciente.getTelefono() : "");
                    return map;
                })
                .toList();
        return Map.of("resultados", resultados);
    }

    @GetMapping("/api/pacientes/buscar-cc")
    @ResponseBody
    public Map<String, Object> apiBuscarPacientePorCc(@RequestParam String cc) {
        // A blank document number answers existe=false straight away. A number with no match
        // answers the same, so the caller only needs to check that flag.
        String ccNormalizada = cc != null ? cc.trim() : "";
        if (ccNormalizada.isBlank()) {
            return Map.of("existe", false);
        }
        return pacienteRepository.findByCc(ccNormalizada)
                .map(paciente -> {
                    Map<String, Object> map = new java.util.LinkedHashMap<>();
                    map.put("existe", true);
                    map.put("id", paciente.getId());
                    // The surname is concatenated after a space without a blank check, unlike the
                    // name built in the search endpoint above.
                    map.put("nombre", paciente.getNombre() + " " + (paciente.getApellidos() != null ? paciente.getApellidos() : ""));
                    map.put("cc", paciente.getCc());
                    map.put("telefono", paciente.getTelefono() != null ? paciente.getTelefono() : "");
                    return map;
                })
                .orElse(Map.of("existe", false));
    }

    @GetMapping("/api/giftcard")
    @ResponseBody
    public ResponseEntity<?> apiGiftCard(@RequestParam String codigo) {
        // Any failure in the gift-card lookup becomes HTTP 400 with canjeable=false. When the
        // exception has no message, the text "Código no válido" is used.
        try {
            return ResponseEntity.ok(giftCardService.consultarParaPos(codigo));
        } catch (Exception e) {
            Map<String, Object> err = new java.util.LinkedHashMap<>();
            err.put("error", e.getMessage() != null ? e.getMessage() : "Código no válido");
            err.put("canjeable", false);
            return ResponseEntity.badRequest().body(err);
        }
    }

    /**
     * Facturas de proveedor con saldo pendiente y partes de laboratorio en deuda.
     */
    @GetMapping("/api/pagos-pendientes")
    @ResponseBody
    public Map<String, Object> apiPagosPendientes() {
        Map<String, Object> out = new java.util.LinkedHashMap<>();

        // Each supplier invoice on credit becomes one row with tipo PROVEEDOR. A missing supplier
        // shows as "Sin proveedor", and a missing invoice number falls back to "#" plus the id.
        java.util.List<Map<String, Object>> proveedores = compraProveedorService.listarCreditosPendientes()
                .stream()
                .map(c -> {
                    Map<String, Object> m = new java.util.LinkedHashMap<>();
                    m.put("id", c.getId());
                    m.put("tipo", "PROVEEDOR");
                    m.put("nombre", c.getProveedor() != null ? c.getProveedor().getNombre() : "Sin proveedor");
                    m.put("ref", c.getNumeroFactura() != null ? c.getNumeroFactura() : "#" + c.getId());
                    m.put("fecha", c.getFecha() != null ? c.getFecha().toString() : null);
                    m.put("total", c.getTotal());
                    m.put("pagado", c.getPagado());
                    m.put("saldo", c.getSaldoPendiente());
                    return m;
                })
                .toList();

        // Lab work orders owed to a lab become rows with tipo LABORATORIO. Lab name, patient,
        // status label and balance are computed by the work-order service for each order.
        java.util.List<Map<String, Object>> labs = parteTrabajoService.listarPendientesPagoLaboratorio()
                .stream()
                .map(p -> {
                    Map<String, Object> m = new java.util.LinkedHashMap<>();
                    m.put("id", p.getId());
                    m.put("tipo", "LABORATORIO");
                    m.put("nombre", parteTrabajoService.nombreLaboratorio(p));
                    m.put("paciente", parteTrabajoService.nombrePaciente(p));
                    m.put("ref", p.getNumeroOrden() != null ? p.getNumeroOrden() : "#" + p.getId());
                    m.put("estado", parteTrabajoService.etiquetaEstado(p));
                    m.put("total", p.getCosteLaboratorio());
                    m.put("pagado", p.getPagadoLaboratorio());
                    m.put("saldo", parteTrabajoService.saldoLaboratorio(p));
                    return m;
                })
                .toList();

        // The totals come from separate service calls, not from summing the rows above. The
        // combined total is their sum: 120 owed to suppliers plus 80 owed to labs gives 200.
        java.math.BigDecimal totalProv = compraProveedorService.totalCreditoPendiente();
        java.math.BigDecimal totalLab = parteTrabajoService.totalDeudaLaboratorio();

        out.put("proveedores", proveedores);
        out.put("laboratorios", labs);
        out.put("totalProveedores", totalProv);
        out.put("totalLaboratorios", totalLab);
        out.put("total", totalProv.add(totalLab));
        out.put("tenantEsOma", com.velrifen.velrifen.tenant.TenantBranding.esOma());
        // The payment methods for these payments come from paraGastos(false), sent as name/label
        // pairs, which is a different list from the sale methods in the model attribute above.
        out.put("metodosPago", java.util.Arrays.stream(
                        com.velrifen.velrifen.model.contabilidad.MetodoPagoContable.paraGastos(false))
                .map(m -> java.util.Map.of("name", m.name(), "etiqueta", m.getEtiqueta()))
                .toList());
        return out;
    }

    @PostMapping("/api/pagos-pendientes/proveedor/{id}")
    @ResponseBody
    public ResponseEntity<?> apiAbonarProveedor(@PathVariable Long id,
                                                @RequestParam com.velrifen.velrifen.model.contabilidad.MetodoPagoContable metodoPago,
                                                @RequestParam(required = false) java.math.BigDecimal importe,
                                                @RequestParam(required = false) String notas,
                                                @ModelAttribute("usuarioActual") Usuario usuario) {
        try {
            // The amount is optional and is passed to the service as given, null included.
            // liquidado and the message depend only on whether the returned purchase is now in
            // state PAGADA.
            CompraProveedor compra = compraProveedorService.pagarCredito(id, usuario, metodoPago, importe, notas);
            Map<String, Object> ok = new java.util.LinkedHashMap<>();
            ok.put("ok", true);
            ok.put("liquidado", compra.getEstadoPago() == com.velrifen.velrifen.model.catalogo.EstadoPagoCompra.PAGADA);
            ok.put("saldo", compra.getSaldoPendiente());
            ok.put("mensaje", compra.getEstadoPago() == com.velrifen.velrifen.model.catalogo.EstadoPagoCompra.PAGADA
                    ? "Factura de proveedor liquidada." : "Abono a proveedor registrado.");
            return ResponseEntity.ok(ok);
        } catch (Exception e) {
            // Any service error becomes HTTP 400 with ok=false and the exception message, or
            // "Error" when it has none.
            return ResponseEntity.badRequest().body(Map.of("ok", false, "error",
                    e.getMessage() != null ? e.getMessage() : "Error"));
        }
    }

    @PostMapping("/api/pagos-pendientes/laboratorio/{id}")
    @ResponseBody
    public ResponseEntity<?> apiAbonarLaboratorio(@PathVariable Long id,
                                                  @RequestParam String importe,
                                                  @RequestParam com.velrifen.velrifen.model.contabilidad.MetodoPagoContable metodoPago,
                                                  @RequestParam(required = false) String notas,
                                                  @ModelAttribute("usuarioActual") Usuario usuario) {
        try {
            // The amount arrives as text and a decimal comma is turned into a dot, so "12,50" is
            // parsed as 12.50. Text that cannot be parsed throws inside the try and comes back as
            // HTTP 400 with ok=false.
            java.math.BigDecimal mon = new java.math.BigDecimal(importe.trim().replace(',', '.'));
            parteTrabajoService.abonarLaboratorio(id, mon, metodoPago, notas, usuario);
            return ResponseEntity.ok(Map.of("ok", true, "mensaje", "Abono al laboratorio registrado."));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(Map.of("ok", false, "error",
                    e.getMessage() != null ? e.getMessage() : "Error"));
        }
    }

    @PostMapping("/pos/venta")
    public String registrarVentaPos(
            @RequestParam(required = false) Long pacienteId,
            @RequestParam List<String> lineaDescripcion,
            @RequestParam(required = false) List<String> lineaTipo,
            @RequestParam(required = false) List<Integer> lineaCantidad,
            @RequestParam(required = false) List<BigDecimal> lineaPrecio,
            @RequestParam(required = false) List<String> lineaProductoId,
            @RequestParam(required = false) List<String> pagoMetodo,
            @RequestParam(required = false) List<BigDecimal> pagoImporte,
            @RequestParam(required = false) LocalDate fechaLimiteCredito,
            @RequestParam(required = false) String notas,
            @RequestParam(required = false) String numeroFactura,
            @RequestParam(required = false) String crearParteTrabajo,
            @RequestParam(required = false) LocalDate fechaRecogidaParte,
            @RequestParam(required = false) String notasParte,
            @RequestParam(required = false) Long laboratorioExternoId,
            @RequestParam(required = false) String numeroOrdenLaboratorio,
            @RequestParam(required = false) String numeroFacturaLaboratorio,
            @RequestParam(required = false) String enviarWhatsApp,
            @RequestParam(required = false) Integer puntosCanjeados,
            @RequestParam(required = false) String giftCardCodigo,
            @RequestParam(required = false) String giftCardCodigoInput,
            @RequestParam(required = false) BigDecimal descuentoPorcentaje,
            @RequestParam(required = false) List<String> lineaGarantia,
            @RequestParam(required = false) List<Integer> lineaGarantiaMeses,
            @ModelAttribute("usuarioActual") Usuario usuario,
            RedirectAttributes redirect) {

        // Kept outside the try so the catch can tell a failure before the sale was saved (venta
        // still null) from one after it. The error message differs so the user does not record the
        // same sale twice.
        Venta venta = null;
        try {
            boolean encargoLab = "true".equals(crearParteTrabajo);
            // The hidden gift-card code takes precedence. The typed input is used only when the
            // hidden code is null or blank.
            String codigoGift = giftCardCodigo;
            if ((codigoGift == null || codigoGift.isBlank())
                    && giftCardCodigoInput != null && !giftCardCodigoInput.isBlank()) {
                codigoGift = giftCardCodigoInput;
            }
            // All lab-order fields are checked before registrarVenta, so a missing pickup date,
            // lab, lab number or optical invoice stops the request before any sale is recorded.
            if (encargoLab) {
                if (fechaRecogidaParte == null) {
                    throw new IllegalArgumentException("Indique la fecha prevista de recogida para el encargo de laboratorio.");
                }
                if (laboratorioExternoId == null) {
                    throw new IllegalArgumentException("Seleccione el laboratorio de destino.");
                }
                if (numeroOrdenLaboratorio == null || numeroOrdenLaboratorio.isBlank()) {
                    throw new IllegalArgumentException("Indique el Nº Laboratorio.");
                }
                if (numeroFacturaLaboratorio == null || numeroFacturaLaboratorio.isBlank()) {
                    throw new IllegalArgumentException("Indique la Factura Óptica.");
                }
            }
            venta = ventaService.registrarVenta(
                    usuario, pacienteId, lineaDescripcion, lineaTipo, lineaCantidad, lineaPrecio, lineaProductoId,
                    pagoMetodo, pagoImporte, fechaLimiteCredito, notas, numeroFactura,
                    encargoLab, fechaRecogidaParte, puntosCanjeados, codigoGift, descuentoPorcentaje,
                    lineaGarantia, lineaGarantiaMeses);

            String msgBase;
            if (encargoLab) {
                // The work order is created only after the sale exists, because it is built from
                // the saved Venta. If this step fails, the catch reports that the sale was already
                // registered.
                parteTrabajoService.crearDesdeVenta(
                        venta,
                        fechaRecogidaParte,
                        notasParte,
                        laboratorioExternoId,
                        numeroOrdenLaboratorio,
                        numeroFacturaLaboratorio);
                msgBase = "Venta registrada. Factura " + venta.getFactura().getNumero()
                        + " · Encargo de laboratorio creado (En Óptica).";
                // The balance still owed is added to the message only when it is positive.
                // stripTrailingZeros gives plain text such as "50" instead of "50.00".
                BigDecimal saldo = ventaService.saldoPendiente(venta);
                if (saldo.compareTo(BigDecimal.ZERO) > 0) {
                    msgBase += " · Saldo al recoger: " + saldo.stripTrailingZeros().toPlainString();
                }
            } else {
                msgBase = "Venta registrada. Factura " + venta.getFactura().getNumero();
            }
            List<CobroDiferidoExterno> cobrosDif = cobroDiferidoExternoService.listarPorVenta(venta.getId());
            // The static helper builds a summary of the deferred external charges for this sale.
            // When it returns null, nothing is appended.
            String msgDif = CobroDiferidoExternoService.resumenMensajePos(cobrosDif);
            if (msgDif != null) {
                msgBase += " · " + msgDif;
            }

            if (puntosCanjeados != null && puntosCanjeados > 0) {
                msgBase += " · Canje: " + puntosCanjeados + " pts";
            }
            if (codigoGift != null && !codigoGift.isBlank()) {
                msgBase += " · Gift card canjeada (un solo uso)";
            }
            if (descuentoPorcentaje != null && descuentoPorcentaje.compareTo(BigDecimal.ZERO) > 0) {
                msgBase += " · Descuento " + descuentoPorcentaje.stripTrailingZeros().toPlainString() + "%";
            }
            if (lineaGarantia != null) {
                // A warranty flag counts when its trimmed value is "1" or "true" in any case. For
                // example, ["1", "0", "TRUE"] gives 2 warranties in the message.
                long nGar = lineaGarantia.stream()
                        .filter(v -> v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim())))
                        .count();
                if (nGar > 0) {
                    msgBase += " · " + nGar + " garantía(s) registrada(s)";
                }
            }

            // An explicit "true" always sends the receipt. When the parameter is absent, the
            // configured auto-send setting decides. Any other value, "false" included, means no
            // receipt. A patient and an invoice are also required.
            boolean enviarWa = "true".equals(enviarWhatsApp)
                    || (enviarWhatsApp == null && configWhatsAppService.obtener().isEnviarAutoPos());
            if (enviarWa && venta.getFactura() != null && pacienteId != null) {
                ReciboWhatsAppService.ResultadoRecibo res = reciboWhatsAppService.enviarReciboFactura(
                        venta.getFactura(), null, usuario);
                // There are three outcomes. On an automatic send only a note is added. On a manual
                // result the wa.me link and the optional PDF URL are flashed so the POS page can
                // offer them. On a failure the service message is appended.
                if (res.ok() && !res.manual()) {
                    msgBase += " · Recibo enviado por WhatsApp.";
                } else if (res.ok() && res.manual()) {
                    redirect.addFlashAttribute("waEnlace", res.enlaceWaMe());
                    if (res.pdfUrl() != null) {
                        redirect.addFlashAttribute("pdfUrl", res.pdfUrl());
                    }
                    msgBase += " · " + res.mensaje();
                } else if (!res.ok()) {
                    msgBase += " · WhatsApp: " + res.mensaje();
                }
            }
            redirect.addFlashAttribute("mensaje", msgBase);
        } catch (Exception e) {
            if (venta != null) {
                // The invoice number is shown so the user can find the sale that was already
                // stored even though a later step failed.
                redirect.addFlashAttribute("error", "Venta registrada. Factura " + venta.getFactura().getNumero()
                        + ", pero falló un paso posterior: " + mensajeErrorVenta(e)
                        + " No registre la venta de nuevo.");
            } else {
                redirect.addFlashAttribute("error", mensajeErrorVenta(e));
            }
        }
        return "redirect:/ventas/pos";
    }

    /**
     * Turns an exception into text for the POS user. A missing cierre_periodo table gets a fixed
     * explanation. JDBC-style messages are cut at the first ';' when it falls before position 180:
     * "could not execute statement; SQL [...]" becomes "No se pudo guardar la venta: could not
     * execute statement". Such messages with no early ';' and longer than 220 characters get a
     * generic hint. All others pass through unchanged.
     */
    private static String mensajeErrorVenta(Exception e) {
        String raw = e.getMessage() != null ? e.getMessage() : "Error al registrar la venta.";
        String lower = raw.toLowerCase();
        if (lower.contains("cierre_periodo") && lower.contains("doesn't exist")) {
            return "Falta actualizar la base de datos de esta óptica (tabla de cierre de mes). "
                + "Reinicia SoftOptica o contacta a soporte@soporte-tecnico.example.";
        }
        if (lower.contains("jdbc exception") || lower.contains("sql [") || lower.contains("could not execute")) {
            int cut = raw.indexOf(';');
            if (cut > 0 && cut < 180) {
                return "No se pudo guardar la venta: " + raw.substring(0, cut).trim();
            }
            if (raw.length() > 220) {
                return "No se pudo guardar la venta. Revisa caja abierta, stock y contabilidad, "
                    + "o escribe a soporte@soporte-tecnico.example.";
            }
        }
        return raw;
    }

    // ── Garantías de venta ──────────────────────────────

    @GetMapping("/garantias")
    public String listarGarantias(@RequestParam(required = false, defaultValue = "vigentes") String filtro,
                                  Model model) {
        model.addAttribute("seccionVentas", "garantias");
        model.addAttribute("filtro", filtro);
        model.addAttribute("garantias", garantiaVentaService.listar(filtro));
        model.addAttribute("countVigentes", garantiaVentaService.countVigentes());
        model.addAttribute("countVencidas", garantiaVentaService.countVencidas());
        model.addAttribute("garantiaService", garantiaVentaService);
        model.addAttribute("especificacionGarantia", ParteTrabajoService.especificacionGarantia());
        return "ventas/garantias";
    }

    @GetMapping("/garantias/{id}")
    public String detalleGarantia(@PathVariable Long id, Model model) {
        // Loads the warranty with its recorded uses for the detail page. How a missing id is
        // handled depends on obtener.
        com.velrifen.velrifen.model.contabilidad.GarantiaVenta g =
                garantiaVentaService.obtener(id);
        model.addAttribute("seccionVentas", "garantias");
        model.addAttribute("garantia", g);
        model.addAttribute("usos", garantiaVentaService.listarUsos(id));
        model.addAttribute("garantiaService", garantiaVentaService);
        return "ventas/garantia-detalle";
    }

    @PostMapping("/garantias/{id}/uso")
    public String registrarUsoGarantia(@PathVariable Long id,
                                       @RequestParam String motivo,
                                       @RequestParam String revision,
                                       @ModelAttribute("usuarioActual") Usuario usuario,
                                       RedirectAttributes redirect) {
        // IllegalArgumentException and IllegalStateException messages are shown to the user as
        // they are. Any other exception gets a generic message instead. In every case the user
        // returns to the same warranty's detail page.
        try {
            garantiaVentaService.registrarUso(id, usuario, motivo, revision);
            redirect.addFlashAttribute("mensaje",
                    "Garantía registrada. Queda constancia de la revisión en esta montura.");
        } catch (IllegalArgumentException | IllegalStateException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        } catch (Exception e) {
            redirect.addFlashAttribute("error", "No se pudo registrar el uso de garantía. Revise los datos e intente de nuevo.");
        }
        return "redirect:/ventas/garantias/" + id;
    }

}

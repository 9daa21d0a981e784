/*
 * Serves the accounting section under /contabilidad: the cash box, income and outflow registers,
 * invoices, client credits, supplier and laboratory debts, account balances, reports and month-end
 * closing. GET handlers fill the Model from the injected services and return a template name. POST
 * handlers call one service, turn its result or exception into a "mensaje" or "error" flash
 * attribute, and redirect to a GET page, so a browser refresh never resends the form. Three
 * @ModelAttribute methods run before every handler and supply defaults that handlers may
 * overwrite. Date-range pages default to the current month up to the chosen end date, and
 * month-closing pages default to the previous month; the PDF, CSV and JSON endpoints write
 * straight to the response instead of rendering a view.
 */
package com.velrifen.velrifen.controller;

import com.lowagie.text.DocumentException;
import com.velrifen.velrifen.dto.ObjetivoVentasDto;
import com.velrifen.velrifen.model.ConfiguracionContabilidad;
import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.EstadoPagoCompra;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MonedaContable;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoDeudaExterna;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoPartidaGastoObjetivo;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.service.ParteTrabajoService;
import com.velrifen.velrifen.service.alegra.AlegraSyncService;
import com.velrifen.velrifen.service.alegra.ConfiguracionAlegraService;
import com.velrifen.velrifen.service.catalogo.CompraProveedorService;
import com.velrifen.velrifen.service.contabilidad.CajaService;
import com.velrifen.velrifen.service.contabilidad.CierrePeriodoService;
import com.velrifen.velrifen.service.contabilidad.CobroDiferidoExternoService;
import com.velrifen.velrifen.service.contabilidad.ConciliacionBoldService;
import com.velrifen.velrifen.service.contabilidad.ConfiguracionContabilidadService;
import com.velrifen.velrifen.service.contabilidad.ContabilidadDashboardService;
import com.velrifen.velrifen.service.contabilidad.ContabilidadTecnicoService;
import com.velrifen.velrifen.service.contabilidad.CreditoService;
import com.velrifen.velrifen.service.contabilidad.DeudaExternaService;
import com.velrifen.velrifen.service.contabilidad.GarantiaVentaService;
import com.velrifen.velrifen.service.contabilidad.GastoService;
import com.velrifen.velrifen.service.contabilidad.InformeFinancieroService;
import com.velrifen.velrifen.service.contabilidad.LibroDiarioService;
import com.velrifen.velrifen.service.contabilidad.RentabilidadProductoService;
import com.velrifen.velrifen.service.contabilidad.TransferenciaTesoreriaService;
import com.velrifen.velrifen.service.contabilidad.VentaService;
import com.velrifen.velrifen.service.whatsapp.ConfiguracionWhatsAppService;
import com.velrifen.velrifen.service.whatsapp.FacturaPdfService;
import com.velrifen.velrifen.service.whatsapp.ReciboWhatsAppService;
import com.velrifen.velrifen.tenant.TenantBranding;
import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controlador del módulo de contabilidad.
 */
@Controller
@RequestMapping("/contabilidad")
public class ContabilidadController {

    /**
     * None of the injected fields is reassigned after injection, and no request data is kept in
     * them; every handler reads its inputs from parameters and writes its outputs to the Model,
     * the flash attributes or the response.
     */
    @Autowired
    private ContabilidadDashboardService dashboardService;

    @Autowired
    private CajaService cajaService;

    @Autowired
    private GastoService gastoService;

    /**
     * Used in three places: the dashboard's pending items, the correction posted from the
     * dashboard, and the monthly commission page.
     */
    @Autowired
    private ConciliacionBoldService conciliacionBoldService;

    @Autowired
    private VentaService ventaService;

    @Autowired
    private CreditoService creditoService;

    @Autowired
    private CobroDiferidoExternoService cobroDiferidoExternoService;

    /**
     * Every range listing and total on the income, outflow, ledger and account pages comes from
     * this service. It also records entries directly for non-cash manual income and for historical
     * abonos.
     */
    @Autowired
    private LibroDiarioService libroDiarioService;

    /**
     * Queried directly, with no service in between, for the latest-50 lists and for loading a
     * single factura together with its detail.
     */
    @Autowired
    private FacturaRepository facturaRepository;

    @Autowired
    private PacienteRepository pacienteRepository;

    @Autowired
    private ConfiguracionContabilidadService configuracionContabilidadService;

    @Autowired
    private RentabilidadProductoService rentabilidadProductoService;

    @Autowired
    private ReciboWhatsAppService reciboWhatsAppService;

    @Autowired
    private FacturaPdfService facturaPdfService;

    /**
     * Used here only to read the optica name that is printed on the invoice PDF.
     */
    @Autowired
    private ConfiguracionWhatsAppService configWhatsAppService;

    /**
     * Besides listing the guarantees of a factura, the service instance itself is put into the
     * detail page model so the template can call it.
     */
    @Autowired
    private GarantiaVentaService garantiaVentaService;

    @Autowired
    private ContabilidadTecnicoService contabilidadTecnicoService;

    @Autowired
    private DeudaExternaService deudaExternaService;

    @Autowired
    private TransferenciaTesoreriaService transferenciaTesoreriaService;

    @Autowired
    private CompraProveedorService compraProveedorService;

    /**
     * Exposed to the pending-payments template as well as being called for the laboratory lists,
     * totals and abonos.
     */
    @Autowired
    private ParteTrabajoService parteTrabajoService;

    @Autowired
    private InformeFinancieroService informeFinancieroService;

    @Autowired
    private CierrePeriodoService cierrePeriodoService;

    /**
     * Sends a factura out and, on the detail page, fills in the external number when it is
     * missing.
     */
    @Autowired
    private AlegraSyncService alegraSyncService;

    @Autowired
    private ConfiguracionAlegraService configuracionAlegraService;

    /**
     * Runs before every handler of this controller and seeds the menu marker with an empty string.
     * Each page handler then overwrites the same key with its own section name so the layout can
     * highlight it. Redirecting POST handlers leave the marker alone, because the GET they
     * redirect to sets it.
     */
    @ModelAttribute("seccionContabilidad")
    public String seccionContabilidad() {
        return "";
    }

    /**
     * Recomputed on every request from TenantBranding.esCristal(), so the payment methods offered
     * on forms depend on the current tenant flag. The pending-payments page replaces this
     * attribute with paraGastos(false).
     */
    @ModelAttribute("metodosPago")
    public MetodoPagoContable[] metodosPago() {
        return MetodoPagoContable.paraGastos(
                TenantBranding.esCristal());
    }

    /**
     * Offers every currency constant, with no filtering by tenant.
     */
    @ModelAttribute("monedas")
    public MonedaContable[] monedas() {
        return MonedaContable.values();
    }

    @GetMapping
    public String dashboard(Model model) {
        // Overwrites the empty marker supplied by seccionContabilidad().
        model.addAttribute("seccionContabilidad", "dashboard");
        model.addAttribute("dashboard", dashboardService.construirDashboard());
        // pendientePrincipal supplies the single highlighted item and listarPendientes supplies
        // the full list, so the template gets both.
        model.addAttribute("pendienteBold", conciliacionBoldService.pendientePrincipal());
        model.addAttribute("pendientesBold", conciliacionBoldService.listarPendientes());
        return "contabilidad/dashboard";
    }

    @PostMapping("/bold/conciliar")
    public String conciliarBold(@RequestParam LocalDate fechaVenta,
                                @RequestParam BigDecimal importeNeto,
                                @RequestParam(required = false) String notas,
                                @ModelAttribute("usuarioActual") Usuario usuario,
                                RedirectAttributes redirect) {
        try {
            // Takes the sale date and the net amount actually entered. Any failure from the
            // service, including a validation error, is caught below and shown as the error flash
            // instead of an error page.
            var c = conciliacionBoldService.conciliar(usuario, fechaVenta, importeNeto, notas);
            // All three figures are read from the returned record and not recomputed here. The
            // text presents the commission as gross minus entered; for example, gross 100,000 with
            // 96,500 entered would read as a commission of 3,500.
            redirect.addFlashAttribute("mensaje", "Bold corregido. Comisión: "
                    + ContabilidadFormatUtils.cop(c.getComision()) + " (bruto "
                    + ContabilidadFormatUtils.cop(c.getImporteBruto()) + " − ingresado "
                    + ContabilidadFormatUtils.cop(c.getImporteNeto()) + ").");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad";
    }

    @GetMapping("/comisiones-bold")
    public String comisionesBold(@RequestParam(required = false) String mes, Model model) {
        YearMonth ym;
        try {
            // An absent or blank mes selects the current month. A malformed value also falls back
            // to the current month through the catch below, so a bad query string never produces
            // an error page.
            ym = mes != null && !mes.isBlank() ? YearMonth.parse(mes) : YearMonth.now();
        } catch (Exception e) {
            ym = YearMonth.now();
        }
        model.addAttribute("seccionContabilidad", "comisiones-bold");
        model.addAttribute("mes", ym);
        // The list and the commission total are both computed for the same YearMonth, so the
        // page's header and table refer to one month.
        model.addAttribute("conciliaciones", conciliacionBoldService.listarMes(ym));
        model.addAttribute("totalComisiones", conciliacionBoldService.totalComisionesMes(ym));
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        // The pending reconciliations are listed here as well, so they can be worked from this
        // page and not only from the dashboard.
        model.addAttribute("pendientesBold", conciliacionBoldService.listarPendientes());
        return "contabilidad/comisiones-bold";
    }

    /** Resumen del objetivo de ventas del mes actual; solo para administradores. */
    @GetMapping("/api/objetivo-mes")
    @ResponseBody
    public Map<String, Object> apiObjetivoMes(@ModelAttribute("usuarioActual") Usuario usuario) {
        // Serialized to JSON through @ResponseBody. Callers must check "ok" first, because a
        // rejected request carries no other keys.
        Map<String, Object> out = new HashMap<>();
        // A missing user or any role other than Rol.ADMIN gets only ok=false; the service is never
        // called in that case.
        if (usuario == null || usuario.getRol() != Rol.ADMIN) {
            out.put("ok", false);
            return out;
        }
        ObjetivoVentasDto obj = dashboardService.objetivoVentasMesActual();
        YearMonth ym = YearMonth.from(LocalDate.now());
        // Null fields from the DTO are replaced with COP and zero, so the comparisons and
        // formatting below never meet a null.
        MonedaContable moneda = obj.getMoneda() != null ? obj.getMoneda() : MonedaContable.COP;
        BigDecimal meta = obj.getObjetivoVentasMes() != null ? obj.getObjetivoVentasMes() : BigDecimal.ZERO;
        BigDecimal ventas = obj.getVentasMes() != null ? obj.getVentasMes() : BigDecimal.ZERO;
        // Only a strictly positive goal counts as configured; with a zero goal, cumplido stays
        // false whatever the sales are. The test is greater-or-equal, so meta 5,000,000 with
        // ventas 5,000,000 gives compareTo 0 and cumplido true, while ventas 4,999,999 gives
        // false.
        boolean metaConfigurada = meta.compareTo(BigDecimal.ZERO) > 0;
        boolean cumplido = metaConfigurada && ventas.compareTo(meta) >= 0;
        out.put("ok", true);
        out.put("metaConfigurada", metaConfigurada);
        out.put("cumplido", cumplido);
        // Passed through from the DTO unchanged and not recalculated from meta and ventas, so it
        // may be null.
        out.put("porcentaje", obj.getPorcentajeCumplimiento());
        // YearMonth.toString gives the ISO year-month key. The label uses the full month name in
        // the "es" locale followed by the year.
        out.put("mesClave", ym.toString());
        out.put("mesLabel", ym.getMonth().getDisplayName(TextStyle.FULL, new Locale("es"))
                + " " + ym.getYear());
        // Both amounts are formatted with the DTO's currency, or COP when the DTO has none.
        out.put("objetivoFormateado", ContabilidadFormatUtils.format(meta, moneda));
        out.put("ventasFormateado", ContabilidadFormatUtils.format(ventas, moneda));
        out.put("opticaNombre", TenantBranding.nombreOptica());
        out.put("opticaSlug", TenantContext.slugOrDefault("cristal"));
        return out;
    }

    @PostMapping("/deuda-externa/saldo-inicial")
    public String registrarSaldoInicialDeuda(@RequestParam BigDecimal importe,
                                             @RequestParam(required = false) String notas,
                                             @ModelAttribute("usuarioActual") Usuario usuario,
                                             RedirectAttributes redirect) {
        // The same tenant guard opens all three deuda-externa endpoints; it returns before any
        // service call, so nothing is recorded for other tenants.
        if (!TenantBranding.esCristal()) {
            redirect.addFlashAttribute("error", "La deuda externa solo está disponible en Visión Aurora.");
            return "redirect:/contabilidad";
        }
        try {
            // Any exception from the service, for example a rejected amount, becomes the error
            // flash.
            deudaExternaService.registrarSaldoInicial(usuario, importe, notas);
            redirect.addFlashAttribute("mensaje",
                    "Saldo inicial de deuda establecido. No aparece en libro diario ni afecta caja.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad";
    }

    @PostMapping("/deuda-externa/prestamo")
    public String registrarPrestamoDueno(@RequestParam BigDecimal importe,
                                         @RequestParam(required = false) String notas,
                                         @ModelAttribute("usuarioActual") Usuario usuario,
                                         RedirectAttributes redirect) {
        if (!TenantBranding.esCristal()) {
            redirect.addFlashAttribute("error", "La deuda externa solo está disponible en Visión Aurora.");
            return "redirect:/contabilidad";
        }
        try {
            var reg = deudaExternaService.registrarPrestamo(usuario, importe, notas);
            // The flash text follows the type of the saved record, not the endpoint that was
            // called. registrarPrestamo can return a SALDO_INICIAL record, and that case gets the
            // same text as the saldo-inicial endpoint.
            if (reg.getTipo() == TipoDeudaExterna.SALDO_INICIAL) {
                redirect.addFlashAttribute("mensaje",
                        "Saldo inicial de deuda establecido. No aparece en libro diario ni afecta caja.");
            } else {
                redirect.addFlashAttribute("mensaje",
                        "Préstamo registrado en deuda externa y libro diario. No afecta caja.");
            }
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad";
    }

    @PostMapping("/deuda-externa/devolucion")
    public String registrarDevolucionDueno(@RequestParam BigDecimal importe,
                                           @RequestParam(required = false) String notas,
                                           @RequestParam(required = false) MetodoPagoContable metodoPago,
                                           @ModelAttribute("usuarioActual") Usuario usuario,
                                           RedirectAttributes redirect) {
        if (!TenantBranding.esCristal()) {
            redirect.addFlashAttribute("error", "La deuda externa solo está disponible en Visión Aurora.");
            return "redirect:/contabilidad";
        }
        try {
            // With no method posted the devolución is treated as EFECTIVO. The same resolved value
            // is sent to the service and used to choose the message.
            MetodoPagoContable metodo = metodoPago != null ? metodoPago : MetodoPagoContable.EFECTIVO;
            deudaExternaService.registrarDevolucion(usuario, importe, notas, metodo);
            // NEQUI gets its own text; every other method, not only EFECTIVO, gets the cash-box
            // text.
            if (metodo == MetodoPagoContable.NEQUI) {
                redirect.addFlashAttribute("mensaje", "Devolución registrada. Se descontó del saldo Nequi.");
            } else {
                redirect.addFlashAttribute("mensaje", "Devolución registrada. Se descontó el efectivo de la caja abierta.");
            }
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad";
    }

    @GetMapping("/caja")
    public String caja(Model model) {
        model.addAttribute("seccionContabilidad", "caja");
        // The current cash balance, computed by the service independently of whether a session is
        // open.
        model.addAttribute("saldoCaja", cajaService.calcularSaldoCajaActual());
        // The open session is looked up twice, here and below; when none is open the attribute is
        // null and no movements are loaded.
        model.addAttribute("sesionAbierta", cajaService.obtenerSesionAbierta().orElse(null));
        model.addAttribute("historialCaja", cajaService.historial());
        cajaService.obtenerSesionAbierta().ifPresent(s ->
                model.addAttribute("movimientosCaja",
                        cajaService.movimientosSesion(s.getId())));
        // Guarantees the template always has a list to iterate: an empty immutable list when no
        // session is open.
        if (!model.containsAttribute("movimientosCaja")) {
            model.addAttribute("movimientosCaja", List.of());
        }
        return "contabilidad/caja";
    }

    @PostMapping("/caja/apertura")
    public String abrirCajaLegacy(@RequestParam BigDecimal montoInicial,
                                    @RequestParam(required = false) String justificacionApertura,
                                    @ModelAttribute("usuarioActual") Usuario usuario,
                                    RedirectAttributes redirect) {
        try {
            // The opening justification is optional and passed through as-is; any rule on the
            // amount or the justification is enforced by the service and shown as the error flash.
            cajaService.abrirCaja(usuario, montoInicial, justificacionApertura);
            redirect.addFlashAttribute("mensaje", "Caja abierta correctamente.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/caja";
    }

    @PostMapping("/caja/cierre")
    public String cerrarCajaLegacy(@RequestParam BigDecimal montoContado,
                                    @RequestParam BigDecimal fondoParaManana,
                                    @RequestParam(required = false) String observaciones,
                                    @ModelAttribute("usuarioActual") Usuario usuario,
                                    RedirectAttributes redirect) {
        try {
            // The split between tomorrow's fund and the rest is done by the service; this handler
            // only reports success or the service's error text.
            cajaService.cerrarCaja(usuario, montoContado, fondoParaManana, observaciones);
            redirect.addFlashAttribute("mensaje", "Caja cerrada. Fondo para mañana registrado; el resto pasó a caja mayor.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/caja";
    }

    @PostMapping("/caja/movimiento")
    public String movimientoCaja(@RequestParam String tipo,
                                   @RequestParam BigDecimal importe,
                                   @RequestParam String concepto,
                                   @RequestParam(required = false) MetodoPagoContable metodoPago,
                                   @ModelAttribute("usuarioActual") Usuario usuario,
                                   RedirectAttributes redirect) {
        try {
            // valueOf needs the exact, case-sensitive constant name. An unknown name throws
            // IllegalArgumentException, which the catch turns into the error flash. metodoPago may
            // be null and is passed on unchanged.
            TipoMovimientoContable tipoMov = TipoMovimientoContable.valueOf(tipo);
            cajaService.registrarMovimientoManual(usuario, tipoMov, importe, concepto, metodoPago);
            redirect.addFlashAttribute("mensaje", "Movimiento registrado.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/caja";
    }

    @GetMapping("/gastos")
    public String gastosRedirect() {
        // The gastos page has no view of its own; it forwards to the combined outflows page.
        return "redirect:/contabilidad/salidas";
    }

    @GetMapping("/salidas")
    public String salidas(@RequestParam(required = false) LocalDate desde,
                          @RequestParam(required = false) LocalDate hasta,
                          @RequestParam(required = false) TipoMovimientoContable tipo,
                          @RequestParam(required = false) MetodoPagoContable metodo,
                          Model model) {
        // With no hasta the range ends today. With no desde it starts on day 1 of hasta's month,
        // not of the current month: a hasta on the 20th of some month with no desde covers the 1st
        // to the 20th of that month. A desde later than hasta is passed on unchanged.
        LocalDate fin = hasta != null ? hasta : LocalDate.now();
        LocalDate ini = desde != null ? desde : fin.withDayOfMonth(1);
        model.addAttribute("seccionContabilidad", "salidas");
        model.addAttribute("desde", ini);
        model.addAttribute("hasta", fin);
        model.addAttribute("tipoFiltro", tipo);
        model.addAttribute("metodoFiltro", metodo);
        model.addAttribute("categorias", gastoService.listarCategorias());
        // The outflow types offered on the filter and the entry form come from a static list owned
        // by LibroDiarioService.
        model.addAttribute("tiposSalida", LibroDiarioService.TIPOS_SALIDA_REGISTRO);
        // The list and the total receive the same four arguments, and a null tipo or metodo means
        // no filter on that field.
        model.addAttribute("salidas", libroDiarioService.listarSalidas(ini, fin, tipo, metodo));
        model.addAttribute("totalSalidas", libroDiarioService.totalSalidas(ini, fin, tipo, metodo));
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        return "contabilidad/salidas";
    }

    @PostMapping("/gastos/categoria")
    public String crearCategoriaGasto(@RequestParam String nombre,
                                      RedirectAttributes redirect) {
        try {
            // The returned category's name is echoed back, so the message shows whatever the
            // service stored, not the raw input.
            var creada = gastoService.crearCategoria(nombre);
            redirect.addFlashAttribute("mensaje", "Categoría «" + creada.getNombre() + "» añadida.");
        } catch (Exception e) {
            // Some exceptions carry no message, for example a NullPointerException, so a fixed
            // text stands in to keep the flash from being null.
            redirect.addFlashAttribute("error",
                    e.getMessage() != null ? e.getMessage() : "No se pudo crear la categoría.");
        }
        return "redirect:/contabilidad/salidas";
    }

    @PostMapping("/gastos")
    public String registrarGastoLegacy(@RequestParam(required = false) String categoriaId,
                                       @RequestParam BigDecimal importe,
                                       @RequestParam String concepto,
                                       @RequestParam(required = false) String beneficiario,
                                       @RequestParam(required = false) MetodoPagoContable metodoPago,
                                       @ModelAttribute("usuarioActual") Usuario usuario,
                                       RedirectAttributes redirect) {
        // Delegates to registrarSalida with the arguments reordered to that method's signature.
        // The outcome and the redirect are identical to posting to /salidas.
        return registrarSalida(importe, concepto, beneficiario, categoriaId, metodoPago, usuario, redirect);
    }

    @PostMapping("/salidas")
    public String registrarSalida(@RequestParam BigDecimal importe,
                                  @RequestParam String concepto,
                                  @RequestParam(required = false) String beneficiario,
                                  @RequestParam(required = false) String categoriaId,
                                  @RequestParam(required = false) MetodoPagoContable metodoPago,
                                  @ModelAttribute("usuarioActual") Usuario usuario,
                                  RedirectAttributes redirect) {
        try {
            // Parsing happens inside the try, so a non-numeric categoriaId surfaces as an error
            // flash rather than an error page.
            Long cat = parseIdOpcional(categoriaId);
            gastoService.registrarSalida(usuario, cat, importe, concepto, beneficiario, metodoPago);
            // The message depends only on whether a category id was given: with one it is reported
            // as a gasto, without one as a generic payment or outflow.
            redirect.addFlashAttribute("mensaje", cat != null ? "Gasto registrado." : "Pago / salida registrado.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/salidas";
    }

    /**
     * Returns null for a null or blank input, and otherwise parses the trimmed text. " 7 " gives
     * 7, while "7a" throws NumberFormatException to the caller.
     */
    private static Long parseIdOpcional(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return Long.valueOf(raw.trim());
    }

    @GetMapping("/libro-diario")
    public String libroDiario(@RequestParam(required = false) LocalDate desde,
                              @RequestParam(required = false) LocalDate hasta,
                              Model model) {
        // Uses the same default range as salidas and has no type or method filter: every ledger
        // movement in the range is listed.
        LocalDate fin = hasta != null ? hasta : LocalDate.now();
        LocalDate ini = desde != null ? desde : fin.withDayOfMonth(1);
        model.addAttribute("seccionContabilidad", "libro-diario");
        model.addAttribute("desde", ini);
        model.addAttribute("hasta", fin);
        model.addAttribute("movimientos", libroDiarioService.listar(ini, fin));
        return "contabilidad/libro-diario";
    }

    @GetMapping("/facturas")
    public String facturas(Model model) {
        model.addAttribute("seccionContabilidad", "facturas");
        // Only the 50 most recent by fechaHora, newest first; there is no paging, so older
        // facturas do not appear here.
        model.addAttribute("facturas", facturaRepository.findTop50ByOrderByFechaHoraDesc());
        return "contabilidad/facturas";
    }

    @GetMapping("/facturas/{id}")
    public String verFactura(@PathVariable Long id, Model model) {
        model.addAttribute("seccionContabilidad", "facturas");
        // An unknown id throws NoSuchElementException, which is not caught here, so the request
        // ends in the framework's error handling rather than a flash message.
        Factura factura = facturaRepository.findByIdConDetalle(id).orElseThrow();
        model.addAttribute("factura", factura);
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        // Tells the template whether sending by WhatsApp can be offered.
        model.addAttribute("whatsappConectado", reciboWhatsAppService.whatsAppConectado());
        // Set only when the factura has a paciente, so the template must handle the attribute
        // being absent.
        if (factura.getPaciente() != null) {
            model.addAttribute("telefonoPaciente", factura.getPaciente().getTelefono());
        }
        model.addAttribute("garantias", garantiaVentaService.porFactura(id));
        model.addAttribute("garantiaService", garantiaVentaService);
        // Whether the external sync is configured, read fresh on each request.
        model.addAttribute("alegraListo", configuracionAlegraService.obtener().listoParaSincronizar());
        // Runs only for facturas already flagged as synced, after the model has been filled,
        // within the same request.
        if (factura.isSincronizadaAlegra()) {
            alegraSyncService.completarNumeroAlegraSiFalta(factura);
        }
        return "contabilidad/factura-ver";
    }

    @PostMapping("/facturas/{id}/enviar-alegra")
    public String enviarFacturaAlegra(@PathVariable Long id, RedirectAttributes redirect) {
        // There is no try/catch here: the outcome is read from ok() and mensaje(), and mensaje()
        // feeds either the success or the error flash.
        var res = alegraSyncService.sincronizarFactura(id);
        if (res.ok()) {
            redirect.addFlashAttribute("mensaje", res.mensaje());
        } else {
            redirect.addFlashAttribute("error", res.mensaje());
        }
        return "redirect:/contabilidad/facturas/" + id;
    }

    /**
     * The read-only transaction covers both loading the factura and writing the PDF, so the entity
     * stays within one transaction while the document is built.
     */
    @GetMapping("/facturas/{id}/pdf")
    @Transactional(readOnly = true)
    public void descargarFacturaPdf(@PathVariable Long id,
                                    HttpServletResponse response)
            throws IOException, DocumentException {
        Factura factura = facturaRepository.findByIdConDetalle(id).orElseThrow();
        MonedaContable moneda = configuracionContabilidadService.obtenerConfiguracion().getMoneda();
        String nombreOptica = configWhatsAppService.obtener().getNombreOptica();
        // Headers are set before the output stream is used; once body bytes are written the
        // response can be committed and headers can no longer be changed.
        response.setContentType("application/pdf");
        // "inline" asks the browser to display the PDF instead of saving it; the file name comes
        // from facturaPdfService.
        response.setHeader("Content-Disposition",
                "inline; filename=" + facturaPdfService.nombreArchivo(factura));
        // The PDF is written straight into the servlet output stream; the method returns void, so
        // no view is rendered.
        facturaPdfService.escribirPdfEnRespuesta(factura, moneda, nombreOptica, response.getOutputStream());
    }

    @PostMapping("/facturas/{id}/enviar-whatsapp")
    public String enviarFacturaWhatsApp(@PathVariable Long id,
                                        @RequestParam(required = false) String telefono,
                                        @ModelAttribute("usuarioActual") Usuario usuario,
                                        RedirectAttributes redirect) {
        // telefono is optional; whether a missing number falls back to the patient's phone is up
        // to the service.
        var res = reciboWhatsAppService.enviarReciboFactura(id, telefono, usuario);
        // Three outcomes: a direct send shows only the message; a manual result also flashes the
        // link and, when present, the PDF address so the detail page can offer them to the user;
        // anything else is an error.
        if (res.ok() && !res.manual()) {
            redirect.addFlashAttribute("mensaje", res.mensaje());
        } else if (res.ok() && res.manual()) {
            redirect.addFlashAttribute("mensaje", res.mensaje());
            redirect.addFlashAttribute("waEnlace", res.enlaceWaMe());
            if (res.pdfUrl() != null) {
                redirect.addFlashAttribute("pdfUrl", res.pdfUrl());
            }
        } else {
            redirect.addFlashAttribute("error", res.mensaje());
        }
        return "redirect:/contabilidad/facturas/" + id;
    }

    @PostMapping("/facturas/{id}/anular")
    public String anularFactura(@PathVariable Long id,
                                @ModelAttribute("usuarioActual") Usuario usuario,
                                RedirectAttributes redirect) {
        try {
            // Both the anular and eliminar routes end here. A result that is not ok shows the
            // service's text as the error, and an exception gets a fixed prefix. The redirect goes
            // to the list because the factura may no longer exist.
            var res = contabilidadTecnicoService.eliminarPorFactura(id, usuario);
            if (res.ok()) {
                redirect.addFlashAttribute("mensaje", res.mensaje());
            } else {
                redirect.addFlashAttribute("error", res.mensaje());
            }
        } catch (Exception e) {
            redirect.addFlashAttribute("error", "No se pudo eliminar la factura/venta: " + e.getMessage());
        }
        return "redirect:/contabilidad/facturas";
    }

    @PostMapping("/facturas/{id}/eliminar")
    public String eliminarFactura(@PathVariable Long id,
                                  @ModelAttribute("usuarioActual") Usuario usuario,
                                  RedirectAttributes redirect) {
        // Same behavior as the anular route, served under a second path.
        return anularFactura(id, usuario, redirect);
    }

    @GetMapping("/creditos")
    public String creditos(Model model) {
        model.addAttribute("seccionContabilidad", "creditos");
        // Only active credits are listed.
        model.addAttribute("creditos", creditoService.listarActivos());
        return "contabilidad/creditos";
    }

    @GetMapping("/cobros-diferidos")
    public String cobrosDiferidos(Model model) {
        model.addAttribute("seccionContabilidad", "cobros-diferidos");
        // Only pending deferred collections are listed.
        model.addAttribute("cobros", cobroDiferidoExternoService.listarPendientes());
        return "contabilidad/cobros-diferidos";
    }

    @PostMapping("/cobros-diferidos/{id}/cobrar")
    public String cobrarDiferidoManual(@PathVariable Long id, RedirectAttributes redirect) {
        try {
            // No user is passed; the service settles the item by id alone.
            cobroDiferidoExternoService.cobrar(id);
            redirect.addFlashAttribute("mensaje", "Cobro diferido liquidado. El ingreso quedó registrado en el libro diario.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/cobros-diferidos";
    }

    @PostMapping("/creditos/{id}/abono")
    public String abonoCredito(@PathVariable Long id,
                               @RequestParam BigDecimal importe,
                               @RequestParam(required = false) MetodoPagoContable metodoPago,
                               @RequestParam(required = false) String enviarWhatsApp,
                               @ModelAttribute("usuarioActual") Usuario usuario,
                               RedirectAttributes redirect) {
        try {
            // The abono is recorded first; the WhatsApp step below only runs after that call has
            // returned.
            var abono = creditoService.registrarAbono(id, usuario, importe, metodoPago);
            redirect.addFlashAttribute("mensaje", "Abono registrado.");
            // Only the exact string "true" triggers the send; an absent value, "false" or "on"
            // skip it.
            if ("true".equals(enviarWhatsApp)) {
                var credito = abono.getCredito();
                var res = reciboWhatsAppService.enviarComprobanteAbono(credito, abono, usuario);
                // Each branch keeps "Abono registrado" in the message. A manual result flashes the
                // link and the service's text; a direct send confirms delivery; a failed send is
                // appended as a WhatsApp note instead of becoming an error, because the abono
                // itself went through.
                if (res.ok() && res.manual()) {
                    redirect.addFlashAttribute("waEnlace", res.enlaceWaMe());
                    redirect.addFlashAttribute("mensaje", "Abono registrado. " + res.mensaje());
                } else if (res.ok()) {
                    redirect.addFlashAttribute("mensaje", "Abono registrado y comprobante enviado por WhatsApp.");
                } else {
                    redirect.addFlashAttribute("mensaje", "Abono registrado. WhatsApp: " + res.mensaje());
                }
            }
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/creditos";
    }

    @GetMapping("/ingresos")
    public String ingresos(@RequestParam(required = false) LocalDate desde,
                           @RequestParam(required = false) LocalDate hasta,
                           @RequestParam(required = false) TipoMovimientoContable tipo,
                           @RequestParam(required = false) MetodoPagoContable metodo,
                           Model model) {
        // Same default range as the outflows page: up to today, from day 1 of the end date's
        // month.
        LocalDate fin = hasta != null ? hasta : LocalDate.now();
        LocalDate ini = desde != null ? desde : fin.withDayOfMonth(1);
        model.addAttribute("seccionContabilidad", "ingresos");
        model.addAttribute("desde", ini);
        model.addAttribute("hasta", fin);
        model.addAttribute("tipoFiltro", tipo);
        model.addAttribute("metodoFiltro", metodo);
        model.addAttribute("tiposEntrada", LibroDiarioService.TIPOS_ENTRADA_REGISTRO);
        model.addAttribute("entradas", libroDiarioService.listarEntradas(ini, fin, tipo, metodo));
        model.addAttribute("totalEntradas", libroDiarioService.totalEntradas(ini, fin, tipo, metodo));
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        // Manual income is offered in these four methods only, a fixed subset that does not depend
        // on the tenant flag used for metodosPago.
        model.addAttribute("metodosPagoIngreso", new MetodoPagoContable[]{
                MetodoPagoContable.EFECTIVO,
                MetodoPagoContable.TARJETA,
                MetodoPagoContable.TRANSFERENCIA,
                MetodoPagoContable.NEQUI
        });
        return "contabilidad/ingresos";
    }

    @PostMapping("/ingresos/manual")
    public String registrarIngresoManual(@RequestParam BigDecimal importe,
                                         @RequestParam String concepto,
                                         @RequestParam MetodoPagoContable metodoPago,
                                         @ModelAttribute("usuarioActual") Usuario usuario,
                                         RedirectAttributes redirect) {
        try {
            // Zero and negative amounts are rejected. The exception is thrown inside the try, so
            // it ends up as the error flash like any service failure.
            if (importe == null || importe.compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Indique un importe mayor que cero.");
            }
            // A blank concepto is rejected; the stored concepto is trimmed.
            if (concepto == null || concepto.isBlank()) {
                throw new IllegalArgumentException("Indique el concepto.");
            }
            MetodoPagoContable metodo = metodoPago != null ? metodoPago : MetodoPagoContable.EFECTIVO;
            // Cash income goes through cajaService, so it is registered as a cash-box movement.
            // Every other method is written straight to the ledger with no cash session (the sixth
            // argument) and tagged "INGRESO_MANUAL".
            if (metodo == MetodoPagoContable.EFECTIVO) {
                cajaService.registrarMovimientoManual(usuario,
                        TipoMovimientoContable.INGRESO_MANUAL, importe, concepto.trim(), metodo);
            } else {
                libroDiarioService.registrar(usuario,
                        TipoMovimientoContable.INGRESO_MANUAL, importe, concepto.trim(), metodo,
                        null, null, "INGRESO_MANUAL");
            }
            redirect.addFlashAttribute("mensaje", "Entrada / ingreso manual registrado.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/ingresos";
    }

    @GetMapping("/cuentas")
    public String cuentas(@RequestParam(required = false) LocalDate desde,
                          @RequestParam(required = false) LocalDate hasta,
                          @RequestParam(required = false) String cuenta,
                          Model model) {
        // Same default range as the other pages. The account key is trimmed and lower-cased, so "
        // Nequi " becomes "nequi"; a missing or blank value becomes "todas".
        LocalDate fin = hasta != null ? hasta : LocalDate.now();
        LocalDate ini = desde != null ? desde : fin.withDayOfMonth(1);
        String cuentaSel = cuenta != null && !cuenta.isBlank() ? cuenta.trim().toLowerCase() : "todas";

        // The dashboard figures do not depend on the selected range; only the per-account totals
        // and the list below do.
        var dash = dashboardService.construirDashboard();
        MonedaContable moneda = configuracionContabilidadService.obtenerConfiguracion().getMoneda();

        // Each total is filtered by method only; a null tipo includes every movement type. There
        // is one service call per figure, ten in all.
        BigDecimal efectivoIn = libroDiarioService.totalEntradas(ini, fin, null, MetodoPagoContable.EFECTIVO);
        BigDecimal efectivoOut = libroDiarioService.totalSalidas(ini, fin, null, MetodoPagoContable.EFECTIVO);
        BigDecimal nequiIn = libroDiarioService.totalEntradas(ini, fin, null, MetodoPagoContable.NEQUI);
        BigDecimal nequiOut = libroDiarioService.totalSalidas(ini, fin, null, MetodoPagoContable.NEQUI);
        // Bancos agrupa tarjeta, tarjeta Bold y transferencia
        BigDecimal bancosIn = libroDiarioService.totalEntradas(ini, fin, null, MetodoPagoContable.TARJETA)
                .add(libroDiarioService.totalEntradas(ini, fin, null, MetodoPagoContable.TARJETA_BOLD))
                .add(libroDiarioService.totalEntradas(ini, fin, null, MetodoPagoContable.TRANSFERENCIA));
        // For example, outflows of 40,000 by TARJETA, none by TARJETA_BOLD and 60,000 by
        // TRANSFERENCIA give bancosOut 100,000.
        BigDecimal bancosOut = libroDiarioService.totalSalidas(ini, fin, null, MetodoPagoContable.TARJETA)
                .add(libroDiarioService.totalSalidas(ini, fin, null, MetodoPagoContable.TARJETA_BOLD))
                .add(libroDiarioService.totalSalidas(ini, fin, null, MetodoPagoContable.TRANSFERENCIA));
        // CAJA_MAYOR is reported as its own account, separate from the EFECTIVO totals.
        BigDecimal cajaMayorIn = libroDiarioService.totalEntradas(ini, fin, null, MetodoPagoContable.CAJA_MAYOR);
        BigDecimal cajaMayorOut = libroDiarioService.totalSalidas(ini, fin, null, MetodoPagoContable.CAJA_MAYOR);

        // The movement list is filtered by the normalized account key, where "todas" asks the
        // service for every account.
        var movimientos = "todas".equals(cuentaSel)
                ? libroDiarioService.listarPorCuenta(ini, fin, "todas")
                : libroDiarioService.listarPorCuenta(ini, fin, cuentaSel);

        model.addAttribute("seccionContabilidad", "cuentas");
        model.addAttribute("desde", ini);
        model.addAttribute("hasta", fin);
        model.addAttribute("cuenta", cuentaSel);
        model.addAttribute("dashboard", dash);
        model.addAttribute("moneda", moneda);
        model.addAttribute("efectivoIn", efectivoIn);
        model.addAttribute("efectivoOut", efectivoOut);
        model.addAttribute("nequiIn", nequiIn);
        model.addAttribute("nequiOut", nequiOut);
        model.addAttribute("bancosIn", bancosIn);
        model.addAttribute("bancosOut", bancosOut);
        model.addAttribute("cajaMayorIn", cajaMayorIn);
        model.addAttribute("cajaMayorOut", cajaMayorOut);
        model.addAttribute("movimientos", movimientos);
        // Both figures reflect the cash session open right now, not the selected date range.
        model.addAttribute("cajaAbiertaAhora", cajaService.obtenerSesionAbierta().isPresent());
        model.addAttribute("resumenCaja", cajaService.resumenSesionAbierta());
        return "contabilidad/cuentas";
    }

    @PostMapping("/cuentas/transferencia")
    public String transferirEntreCuentas(@RequestParam String origen,
                                         @RequestParam String destino,
                                         @RequestParam BigDecimal importe,
                                         @RequestParam(required = false) String notas,
                                         @ModelAttribute("usuarioActual") Usuario usuario,
                                         RedirectAttributes redirect) {
        try {
            // origen and destino are passed as raw strings; checking them and the amount is left
            // to the service, and any failure becomes the error flash.
            transferenciaTesoreriaService.transferir(usuario, origen, destino, importe, notas);
            redirect.addFlashAttribute("mensaje", "Traspaso registrado entre cuentas.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/cuentas";
    }

    @GetMapping("/compras")
    public String comprasHub(Model model) {
        model.addAttribute("seccionContabilidad", "compras");
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        // Recent purchases are shown next to the total still owed on supplier credit.
        model.addAttribute("comprasRecientes", compraProveedorService.listarRecientes());
        model.addAttribute("totalCreditoProveedor", compraProveedorService.totalCreditoPendiente());
        return "contabilidad/compras";
    }

    @GetMapping("/pagos-pendientes")
    public String pagosPendientes(Model model) {
        model.addAttribute("seccionContabilidad", "pagos-pendientes");
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        // The supplier credits and the laboratory debts are both listed with their totals on one
        // page, each in its own section.
        model.addAttribute("creditosProveedor", compraProveedorService.listarCreditosPendientes());
        model.addAttribute("totalCreditoProveedor", compraProveedorService.totalCreditoPendiente());
        model.addAttribute("labsPendientes", parteTrabajoService.listarPendientesPagoLaboratorio());
        model.addAttribute("totalDeudaLab", parteTrabajoService.totalDeudaLaboratorio());
        model.addAttribute("parteTrabajoService", parteTrabajoService);
        // Overrides the tenant-dependent list from metodosPago() with paraGastos(false) for this
        // page only.
        model.addAttribute("metodosPago", MetodoPagoContable.paraGastos(false));
        return "contabilidad/pagos-pendientes";
    }

    @PostMapping("/pagos-pendientes/proveedor/{id}")
    public String abonarProveedorDesdeHub(@PathVariable Long id,
                                          @RequestParam MetodoPagoContable metodoPago,
                                          @RequestParam(required = false) BigDecimal importe,
                                          @RequestParam(required = false) String notas,
                                          @ModelAttribute("usuarioActual") Usuario usuario,
                                          RedirectAttributes redirect) {
        try {
            // importe is optional and passed on as null when omitted. The message is chosen from
            // the returned compra: PAGADA means fully settled, any other state means a partial
            // abono.
            var compra = compraProveedorService.pagarCredito(id, usuario, metodoPago, importe, notas);
            if (compra.getEstadoPago() == EstadoPagoCompra.PAGADA) {
                redirect.addFlashAttribute("mensaje", "Factura de proveedor liquidada.");
            } else {
                redirect.addFlashAttribute("mensaje", "Abono a proveedor registrado. Queda saldo pendiente.");
            }
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        // The fragment sends the browser back to the suppliers section of the page.
        return "redirect:/contabilidad/pagos-pendientes#proveedores";
    }

    @PostMapping("/pagos-pendientes/laboratorio/{id}")
    public String abonarLaboratorioDesdeHub(@PathVariable Long id,
                                            @RequestParam String importe,
                                            @RequestParam MetodoPagoContable metodoPago,
                                            @RequestParam(required = false) String notas,
                                            @ModelAttribute("usuarioActual") Usuario usuario,
                                            RedirectAttributes redirect) {
        try {
            // The amount arrives as text so a decimal comma is accepted: "150000,50" becomes
            // 150000.50. A value such as "1.500,00" turns into "1.500.00" and fails to parse; that
            // exception becomes the error flash.
            BigDecimal mon = new BigDecimal(importe.trim().replace(',', '.'));
            parteTrabajoService.abonarLaboratorio(id, mon, metodoPago, notas, usuario);
            redirect.addFlashAttribute("mensaje", "Abono al laboratorio registrado.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        // The fragment sends the browser back to the laboratories section.
        return "redirect:/contabilidad/pagos-pendientes#laboratorios";
    }

    @GetMapping("/clientes")
    public String clientes(Model model) {
        model.addAttribute("seccionContabilidad", "clientes");
        // Reuses the dashboard data together with the 50 most recent facturas.
        model.addAttribute("dashboard", dashboardService.construirDashboard());
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        model.addAttribute("facturasRecientes", facturaRepository.findTop50ByOrderByFechaHoraDesc());
        return "contabilidad/clientes";
    }

    @PostMapping("/ingresos/abono-anterior")
    public String registrarAbonoAnterior(@RequestParam BigDecimal importe,
                                           @RequestParam MetodoPagoContable metodoPago,
                                           @RequestParam String cliente,
                                           @RequestParam(required = false) String detalle,
                                           @ModelAttribute("usuarioActual") Usuario usuario,
                                           RedirectAttributes redirect) {
        try {
            // Amounts must be above zero, and the client name must not be blank.
            if (importe == null || importe.compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Indique un importe mayor que cero.");
            }
            if (cliente == null || cliente.isBlank()) {
                throw new IllegalArgumentException("Indique el nombre del cliente.");
            }
            // Falls back to EFECTIVO when no method is bound.
            MetodoPagoContable metodo = metodoPago != null ? metodoPago : MetodoPagoContable.EFECTIVO;
            // The ledger concepto is built from the trimmed inputs. A cliente of " Tienda Sur "
            // with detalle "montura" gives "Abono anterior (histórico) — Tienda Sur · montura";
            // without detalle the text after the client name is omitted.
            String concepto = "Abono anterior (histórico) — " + cliente.trim();
            if (detalle != null && !detalle.isBlank()) {
                concepto = concepto + " · " + detalle.trim();
            }
            // Cash requires an open session and attaches the movement to it; with no session open
            // the IllegalStateException is caught below and shown. Non-cash methods pass a null
            // session.
            SesionCaja sesion = null;
            if (metodo == MetodoPagoContable.EFECTIVO) {
                sesion = cajaService.obtenerSesionAbierta()
                        .orElseThrow(() -> new IllegalStateException(
                                "Para registrar un abono anterior en efectivo debe tener la caja abierta."));
            }
            // Recorded as an ABONO tagged "ABONO_HISTORICO", straight into the ledger.
            libroDiarioService.registrar(usuario,
                    TipoMovimientoContable.ABONO,
                    importe,
                    concepto,
                    metodo,
                    sesion,
                    null,
                    "ABONO_HISTORICO");
            redirect.addFlashAttribute("mensaje", "Abono anterior registrado como ingreso: " + concepto);
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/ingresos";
    }

    @GetMapping("/reportes")
    public String reportes(@RequestParam(required = false) LocalDate desde,
                           @RequestParam(required = false) LocalDate hasta,
                           Model model) {
        model.addAttribute("seccionContabilidad", "reportes");
        // desde and hasta are passed even when null, so the report service decides the default
        // range. The currency is taken from the report itself.
        var informe = informeFinancieroService.construir(desde, hasta);
        model.addAttribute("informe", informe);
        model.addAttribute("moneda", informe.getMoneda());
        model.addAttribute("dashboard", dashboardService.construirDashboard());
        return "contabilidad/reportes";
    }

    @GetMapping("/reportes/rentabilidad")
    public String rentabilidadProductos(@RequestParam(required = false) LocalDate desde,
                                        @RequestParam(required = false) LocalDate hasta,
                                        Model model) {
        model.addAttribute("seccionContabilidad", "rentabilidad");
        // Null dates are passed through the same way; the currency here comes from the accounting
        // configuration.
        model.addAttribute("rentabilidad", rentabilidadProductoService.construir(desde, hasta));
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        return "contabilidad/rentabilidad";
    }

    @GetMapping("/cierre")
    public String cierreMes(@RequestParam(required = false) String periodo, Model model) {
        model.addAttribute("seccionContabilidad", "cierre");
        // A malformed periodo is not caught here, unlike the mes value on the commissions page, so
        // a DateTimeParseException reaches the framework.
        YearMonth ym = parsePeriodo(periodo);
        var cierre = cierrePeriodoService.construir(ym);
        model.addAttribute("cierre", cierre);
        model.addAttribute("periodoStr", ym.toString());
        // periodoStr is the ISO key the forms post back; periodoLabel is the display text from the
        // static helper.
        model.addAttribute("periodoLabel", CierrePeriodoService.etiquetaPeriodo(ym));
        model.addAttribute("moneda", cierre.getMoneda());
        return "contabilidad/cierre";
    }

    @PostMapping("/cierre/cerrar")
    public String cerrarMes(@RequestParam String periodo,
                            @RequestParam(required = false) String notas,
                            @RequestParam(required = false, defaultValue = "false") boolean forzar,
                            @ModelAttribute("usuarioActual") Usuario usuario,
                            RedirectAttributes redirect) {
        try {
            // Parsed inside the try without trimming, so a value with surrounding spaces fails and
            // is shown as the error flash.
            YearMonth ym = YearMonth.parse(periodo);
            cierrePeriodoService.cerrar(ym, usuario, notas, forzar);
            redirect.addFlashAttribute("mensaje",
                    "Mes " + CierrePeriodoService.etiquetaPeriodo(ym) + " cerrado. No se podrán registrar movimientos con fecha de ese mes.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        // The raw periodo string is echoed into the redirect, so the GET page opens on the same
        // month.
        return "redirect:/contabilidad/cierre?periodo=" + periodo;
    }

    @PostMapping("/cierre/reabrir")
    public String reabrirMes(@RequestParam String periodo,
                             @ModelAttribute("usuarioActual") Usuario usuario,
                             RedirectAttributes redirect) {
        try {
            YearMonth ym = YearMonth.parse(periodo);
            // Parsed the same way as for closing; any refusal from the service becomes the error
            // flash.
            cierrePeriodoService.reabrir(ym, usuario);
            redirect.addFlashAttribute("mensaje", "Mes " + CierrePeriodoService.etiquetaPeriodo(ym) + " reabierto.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/cierre?periodo=" + periodo;
    }

    @GetMapping("/cierre/exportar.csv")
    public void exportarCierreCsv(@RequestParam(required = false) String periodo,
                                  HttpServletResponse response) throws IOException {
        YearMonth ym = parsePeriodo(periodo);
        // The CSV bytes are built in full by the service before anything is written.
        byte[] csv = cierrePeriodoService.exportarCsvMes(ym);
        // YearMonth.toString supplies the year-month part of the file name.
        String nombre = "libro-diario-" + ym + ".csv";
        response.setContentType("text/csv; charset=UTF-8");
        // "attachment" with a quoted file name makes the browser download the file rather than
        // display it.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + nombre + "\"");
        response.getOutputStream().write(csv);
        // Commits the response so the download completes; no view is rendered because the method
        // returns void.
        response.flushBuffer();
    }

    /**
     * A non-blank value is trimmed and parsed, and a malformed one throws. Without a value the
     * previous month is used; minusMonths crosses year boundaries, so January yields December of
     * the year before.
     */
    private static YearMonth parsePeriodo(String periodo) {
        if (periodo != null && !periodo.isBlank()) {
            return YearMonth.parse(periodo.trim());
        }
        return YearMonth.now().minusMonths(1);
    }

    @GetMapping("/configuracion")
    public String configuracion(Model model) {
        model.addAttribute("seccionContabilidad", "configuracion");
        // The configuration, the fixed and variable cost lines and their totals are all read on
        // each page load.
        var config = configuracionContabilidadService.obtenerConfiguracion();
        model.addAttribute("config", config);
        model.addAttribute("partidasFijas",
                configuracionContabilidadService.listarPartidas(TipoPartidaGastoObjetivo.FIJO));
        model.addAttribute("partidasVariables",
                configuracionContabilidadService.listarPartidas(TipoPartidaGastoObjetivo.VARIABLE));
        model.addAttribute("totalFijos",
                configuracionContabilidadService.sumarPartidas(TipoPartidaGastoObjetivo.FIJO));
        model.addAttribute("totalVariables",
                configuracionContabilidadService.sumarPartidas(TipoPartidaGastoObjetivo.VARIABLE));
        model.addAttribute("objetivo", configuracionContabilidadService.calcularObjetivo(BigDecimal.ZERO));
        return "contabilidad/configuracion";
    }

    @PostMapping("/configuracion")
    public String guardarConfiguracion(@ModelAttribute ConfiguracionContabilidad config,
                                       RedirectAttributes redirect) {
        // The form is bound into a ConfiguracionContabilidad by field name and saved without a
        // try/catch, so a failure reaches the framework's error handling instead of a flash
        // message.
        configuracionContabilidadService.guardar(config);
        redirect.addFlashAttribute("mensaje", "Configuración guardada.");
        return "redirect:/contabilidad/configuracion";
    }

    @PostMapping("/configuracion/partidas")
    public String guardarPartida(@RequestParam TipoPartidaGastoObjetivo tipo,
                                 @RequestParam String nombre,
                                 @RequestParam BigDecimal importe,
                                 @RequestParam(required = false) Long id,
                                 RedirectAttributes redirect) {
        try {
            // id is optional and passed through unchanged together with the type, name and amount;
            // any failure becomes the error flash.
            configuracionContabilidadService.guardarPartida(tipo, nombre, importe, id);
            redirect.addFlashAttribute("mensaje", "Concepto guardado en el desglose.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/configuracion";
    }

    @PostMapping("/configuracion/partidas/{id}/eliminar")
    public String eliminarPartida(@PathVariable Long id, RedirectAttributes redirect) {
        try {
            // Deletion is by id alone; a failure from the service is shown as the error flash.
            configuracionContabilidadService.eliminarPartida(id);
            redirect.addFlashAttribute("mensaje", "Concepto eliminado del desglose.");
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/contabilidad/configuracion";
    }
}

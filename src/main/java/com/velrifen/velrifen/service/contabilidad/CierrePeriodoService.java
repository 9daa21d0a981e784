/*
 * Builds the month-end close view, closes and reopens accounting months, and exports a month's
 * journal as CSV. construir gathers one calendar month's figures into a CierrePeriodoDto: the
 * financial report, pending client credits, supplier debt, deferred collections, open cash
 * sessions, invoice counts and income per payment method. It then derives a checklist from those
 * figures. cerrar rebuilds that same view, refuses to run if the month is already closed or the
 * checklist blocks it, and freezes the report totals into the CierrePeriodo row. estaCerrado and
 * verificarPeriodoAbierto let other code check or guard a date against closed months.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.dto.CierrePeriodoDto;
import com.velrifen.velrifen.dto.InformeFinancieroDto;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.EstadoPagoCompra;
import com.velrifen.velrifen.model.contabilidad.CierrePeriodo;
import com.velrifen.velrifen.model.contabilidad.EstadoCobroDiferido;
import com.velrifen.velrifen.model.contabilidad.EstadoCredito;
import com.velrifen.velrifen.model.contabilidad.EstadoSesionCaja;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.catalogo.CompraProveedorRepository;
import com.velrifen.velrifen.repository.contabilidad.CierrePeriodoRepository;
import com.velrifen.velrifen.repository.contabilidad.CobroDiferidoExternoRepository;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.repository.contabilidad.SesionCajaRepository;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless apart from the injected repositories and services; every public operation reads or
 * writes through them inside its own transaction.
 */
@Service
public class CierrePeriodoService {

    private final CierrePeriodoRepository cierreRepository;
    private final InformeFinancieroService informeFinancieroService;
    private final CreditoRepository creditoRepository;
    private final CompraProveedorRepository compraProveedorRepository;
    private final CobroDiferidoExternoRepository cobroDiferidoRepository;
    private final SesionCajaRepository sesionCajaRepository;
    private final FacturaRepository facturaRepository;
    private final MovimientoContableRepository movimientoRepository;
    private final ConfiguracionContabilidadService configuracionContabilidadService;
    private final LibroDiarioService libroDiarioService;

    public CierrePeriodoService(
            CierrePeriodoRepository cierreRepository,
            InformeFinancieroService informeFinancieroService,
            CreditoRepository creditoRepository,
            CompraProveedorRepository compraProveedorRepository,
            CobroDiferidoExternoRepository cobroDiferidoRepository,
            SesionCajaRepository sesionCajaRepository,
            FacturaRepository facturaRepository,
            MovimientoContableRepository movimientoRepository,
            ConfiguracionContabilidadService configuracionContabilidadService,
            @Lazy LibroDiarioService libroDiarioService) {
        this.cierreRepository = cierreRepository;
        this.informeFinancieroService = informeFinancieroService;
        this.creditoRepository = creditoRepository;
        this.compraProveedorRepository = compraProveedorRepository;
        this.cobroDiferidoRepository = cobroDiferidoRepository;
        this.sesionCajaRepository = sesionCajaRepository;
        this.facturaRepository = facturaRepository;
        this.movimientoRepository = movimientoRepository;
        this.configuracionContabilidadService = configuracionContabilidadService;
        this.libroDiarioService = libroDiarioService;
    }

    @Transactional(readOnly = true)
    public boolean estaCerrado(LocalDate fecha) {
        if (fecha == null) {
            return false;
        }
        YearMonth ym = YearMonth.from(fecha);
        try {
            return cierreRepository.findByAnioAndMes(ym.getYear(), ym.getMonthValue())
                    .map(CierrePeriodo::isCerrado)
                    .orElse(false);
        } catch (Exception e) {
            return false;
        }
    }

    @Transactional(readOnly = true)
    public void verificarPeriodoAbierto(LocalDate fecha) {
        if (estaCerrado(fecha)) {
            YearMonth ym = YearMonth.from(fecha);
            throw new IllegalStateException("El mes " + ym + " está cerrado. Reabre el periodo en Informes → Cierre de mes si necesitas registrar movimientos.");
        }
    }

    @Transactional(readOnly = true)
    public CierrePeriodoDto construir(YearMonth periodo) {
        // A null period defaults to the month before the current one. desde is day 1 and hasta is
        // the last day, so a 30-day month covers days 1 to 30 inclusive.
        YearMonth ym = periodo != null ? periodo : YearMonth.now().minusMonths(1);
        LocalDate desde = ym.atDay(1);
        LocalDate hasta = ym.atEndOfMonth();

        CierrePeriodoDto dto = new CierrePeriodoDto();
        dto.setPeriodo(ym);
        dto.setDesde(desde);
        dto.setHasta(hasta);
        dto.setMoneda(configuracionContabilidadService.obtenerConfiguracion().getMoneda());

        // The row may be absent for a month never closed; cerrado is then false and the DTO
        // carries a null cierre.
        CierrePeriodo cierre = cierreRepository.findByAnioAndMes(ym.getYear(), ym.getMonthValue()).orElse(null);
        dto.setCierre(cierre);
        dto.setCerrado(cierre != null && cierre.isCerrado());

        InformeFinancieroDto informe = informeFinancieroService.construir(desde, hasta);
        dto.setInforme(informe);

        // Credit, supplier-debt and deferred figures are global pending totals, not limited to
        // desde–hasta.
        dto.setCreditosClientePendientes(ContabilidadFormatUtils.nz(creditoRepository.sumSaldoPendiente()));
        dto.setCreditosVencidos(creditoRepository.countByEstado(EstadoCredito.VENCIDO));
        dto.setDeudaProveedorPendiente(ContabilidadFormatUtils.nz(compraProveedorRepository.sumTotalCreditoPendiente()));
        dto.setComprasCreditoPendientes(
                compraProveedorRepository.findByEstadoPagoOrderByFechaDesc(EstadoPagoCompra.CREDITO).size());
        dto.setDiferidosPendientes(
                cobroDiferidoRepository.findByEstadoOrderByFechaCobroProgramadaAsc(EstadoCobroDiferido.PENDIENTE).size());

        // For the current month, every open cash session counts, whatever its date. For any other
        // month, only open sessions dated inside the month count. This count alone decides the
        // checklist's blocking item.
        if (YearMonth.now().equals(ym)) {
            dto.setCajasAbiertasEnPeriodo(sesionCajaRepository.countByEstado(EstadoSesionCaja.ABIERTA));
        } else {
            dto.setCajasAbiertasEnPeriodo(
                    sesionCajaRepository.countByEstadoAndFechaBetween(EstadoSesionCaja.ABIERTA, desde, hasta));
        }

        dto.setFacturasMes(facturaRepository.countByFechaBetween(desde, hasta));
        dto.setFacturasSinAlegra(facturaRepository.countSinAlegraEntreFechas(desde, hasta));

        dto.setCobradoEfectivo(sumMetodoIn(desde, hasta, MetodoPagoContable.EFECTIVO));
        dto.setCobradoNequi(sumMetodoIn(desde, hasta, MetodoPagoContable.NEQUI));
        // The bank figure is the sum of three separate per-method queries. For example, 100 by
        // card, 50 by the second card method and 25 by transfer give 175.
        dto.setCobradoBancos(
                sumMetodoIn(desde, hasta, MetodoPagoContable.TARJETA)
                        .add(sumMetodoIn(desde, hasta, MetodoPagoContable.TARJETA_BOLD))
                        .add(sumMetodoIn(desde, hasta, MetodoPagoContable.TRANSFERENCIA)));

        // Must run after all counts and the report are set, because the checklist text reads them
        // from the DTO.
        armarChecklist(dto);
        dto.setHistorial(cierreRepository.findAllByOrderByAnioDescMesDesc());
        return dto;
    }

    @Transactional
    public CierrePeriodo cerrar(YearMonth periodo, Usuario usuario, String notas, boolean forzar) {
        if (periodo == null) {
            throw new IllegalArgumentException("Indica el mes a cerrar.");
        }
        if (periodo.isAfter(YearMonth.now())) {
            throw new IllegalStateException("No se puede cerrar un mes futuro.");
        }

        // Reuses construir so the snapshot taken below matches exactly what the close screen
        // showed, including puedeCerrar.
        CierrePeriodoDto vista = construir(periodo);
        if (vista.isCerrado()) {
            throw new IllegalStateException("El mes " + periodo + " ya está cerrado.");
        }
        if (!forzar && !vista.isPuedeCerrar()) {
            throw new IllegalStateException("Hay pendientes en el checklist. Resuélvelos o marca «Forzar cierre».");
        }

        InformeFinancieroDto inf = vista.getInforme();
        // Reuses the existing row of a previously reopened month, so each year and month keeps a
        // single row. The reopening fields are cleared below.
        CierrePeriodo cierre = cierreRepository
                .findByAnioAndMes(periodo.getYear(), periodo.getMonthValue())
                .orElseGet(CierrePeriodo::new);

        cierre.setAnio(periodo.getYear());
        cierre.setMes(periodo.getMonthValue());
        cierre.setCerrado(true);
        cierre.setFechaCierre(LocalDateTime.now());
        cierre.setFechaReapertura(null);
        cierre.setUsuarioCierre(usuario);
        cierre.setUsuarioReapertura(null);
        // Blank or whitespace-only notes are stored as null; any other notes are trimmed.
        cierre.setNotas(notas != null && !notas.isBlank() ? notas.trim() : null);
        // The snapshot fields freeze the report totals and the pending balances as of this moment.
        // Later movements do not change them.
        cierre.setSnapVentas(inf.getVentasFacturadas());
        cierre.setSnapCobrado(inf.getCobrado());
        cierre.setSnapCompras(inf.getComprasMercancia());
        cierre.setSnapGastos(inf.getGastosOperativos());
        cierre.setSnapResultado(inf.getResultado());
        cierre.setSnapCreditosCliente(vista.getCreditosClientePendientes());
        cierre.setSnapDeudaProveedor(vista.getDeudaProveedorPendiente());

        return cierreRepository.save(cierre);
    }

    @Transactional
    public CierrePeriodo reabrir(YearMonth periodo, Usuario usuario) {
        if (periodo == null) {
            throw new IllegalArgumentException("Indica el mes a reabrir.");
        }
        CierrePeriodo cierre = cierreRepository
                .findByAnioAndMes(periodo.getYear(), periodo.getMonthValue())
                .orElseThrow(() -> new IllegalStateException("No hay cierre registrado para " + periodo));
        if (!cierre.isCerrado()) {
            throw new IllegalStateException("El mes " + periodo + " ya está abierto.");
        }
        cierre.setCerrado(false);
        cierre.setFechaReapertura(LocalDateTime.now());
        cierre.setUsuarioReapertura(usuario);
        return cierreRepository.save(cierre);
    }

    /** Exporta movimientos del mes en CSV para el contador. */
    @Transactional(readOnly = true)
    public byte[] exportarCsvMes(YearMonth periodo) {
        // Uses the same previous-month default and day range as construir.
        YearMonth ym = periodo != null ? periodo : YearMonth.now().minusMonths(1);
        LocalDate desde = ym.atDay(1);
        LocalDate hasta = ym.atEndOfMonth();
        List<MovimientoContable> movs = libroDiarioService.listar(desde, hasta);

        DateTimeFormatter df = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        DateTimeFormatter hf = DateTimeFormatter.ofPattern("HH:mm");
        StringBuilder sb = new StringBuilder();
        // Starts the text with a UTF-8 byte order mark so spreadsheet readers detect the encoding.
        // Columns are separated by semicolons, matching the csv quoting rule.
        sb.append('\ufeff');
        sb.append("Fecha;Hora;Tipo;Método;Importe;Concepto;Núm. factura;Usuario\n");
        for (MovimientoContable m : movs) {
            sb.append(m.getFecha() != null ? m.getFecha().format(df) : "").append(';');
            sb.append(m.getFechaHora() != null ? m.getFechaHora().format(hf) : "").append(';');
            sb.append(csv(m.getTipo() != null ? m.getTipo().getEtiqueta() : "")).append(';');
            sb.append(csv(m.getMetodoPago() != null ? m.getMetodoPago().getEtiqueta() : "")).append(';');
            // The amount is written with toPlainString so it never appears in exponent form. A
            // null amount is written as 0, not as an empty cell.
            sb.append(m.getImporte() != null ? m.getImporte().toPlainString() : "0").append(';');
            sb.append(csv(m.getConcepto())).append(';');
            sb.append(csv(m.getNumeroFactura())).append(';');
            String user = m.getUsuario() != null ? m.getUsuario().getUsername() : "";
            sb.append(csv(user)).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only the cash-session item can be false. The other items are always true and only report
     * figures. The invoice-sync item is added only when the month has at least one invoice.
     * dto.getInforme() must already be set.
     */
    private void armarChecklist(CierrePeriodoDto dto) {
        List<CierrePeriodoDto.ItemChecklist> items = new ArrayList<>();

        boolean cajasOk = dto.getCajasAbiertasEnPeriodo() == 0;
        items.add(new CierrePeriodoDto.ItemChecklist(
                "Cajas del mes cerradas",
                cajasOk,
                cajasOk ? "Ninguna caja abierta" : dto.getCajasAbiertasEnPeriodo() + " caja(s) abierta(s)"));

        boolean sinVencidos = dto.getCreditosVencidos() == 0;
        items.add(new CierrePeriodoDto.ItemChecklist(
                "Créditos de cliente",
                true,
                sinVencidos
                        ? "Sin vencidos · pendiente " + ContabilidadFormatUtils.format(dto.getCreditosClientePendientes(), dto.getMoneda())
                        : dto.getCreditosVencidos() + " vencido(s) · pendiente "
                                + ContabilidadFormatUtils.format(dto.getCreditosClientePendientes(), dto.getMoneda())));

        items.add(new CierrePeriodoDto.ItemChecklist(
                "Deuda a proveedores / diferidos",
                true,
                "Proveedores " + ContabilidadFormatUtils.format(dto.getDeudaProveedorPendiente(), dto.getMoneda())
                        + " · Sistecredito/Addi pendientes: " + dto.getDiferidosPendientes()));

        items.add(new CierrePeriodoDto.ItemChecklist(
                "Resumen P&G listo para gestoría",
                true,
                "Cobrado " + ContabilidadFormatUtils.format(dto.getInforme().getCobrado(), dto.getMoneda())
                        + " · Resultado " + ContabilidadFormatUtils.format(dto.getInforme().getResultado(), dto.getMoneda())));

        items.add(new CierrePeriodoDto.ItemChecklist(
                "Exportar CSV del mes (recomendado)",
                true,
                "Descarga el libro diario y envíalo a tu contador"));

        // With 3 invoices and 1 unsynced, the item text reads "1 de 3 sin enviar a Alegra".
        if (dto.getFacturasMes() > 0) {
            boolean alegraOk = dto.getFacturasSinAlegra() == 0;
            items.add(new CierrePeriodoDto.ItemChecklist(
                    "Facturas sincronizadas con Alegra (opcional)",
                    true,
                    alegraOk ? "Todas sincronizadas" : dto.getFacturasSinAlegra() + " de " + dto.getFacturasMes() + " sin enviar a Alegra"));
        }

        dto.setChecklist(items);
    }

    /**
     * Sums income-type movements in the date range for one method. Cash goes through its own
     * repository query; every other method uses the generic per-method sum.
     */
    private BigDecimal sumMetodoIn(LocalDate desde, LocalDate hasta, MetodoPagoContable metodo) {
        List<TipoMovimientoContable> tipos = LibroDiarioService.TIPOS_INGRESO;
        if (metodo == MetodoPagoContable.EFECTIVO) {
            return ContabilidadFormatUtils.nz(movimientoRepository.sumImporteEfectivoPorTipos(desde, hasta, tipos, MetodoPagoContable.EFECTIVO));
        }
        return ContabilidadFormatUtils.nz(movimientoRepository.sumImportePorTiposYMetodo(desde, hasta, tipos, metodo));
    }

    /**
     * Doubles each quote, then wraps the value in quotes if it contains a semicolon, quote or
     * newline. For example, a"b;c becomes "a""b;c". Null becomes an empty cell.
     */
    private static String csv(String v) {
        if (v == null) {
            return "";
        }
        String s = v.replace("\"", "\"\"");
        if (s.contains(";") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s + "\"";
        }
        return s;
    }

    /**
     * Spanish full month name plus the year, for example month 3 gives "marzo" followed by the
     * year. A null month gives an empty string.
     */
    public static String etiquetaPeriodo(YearMonth ym) {
        if (ym == null) {
            return "";
        }
        return ym.getMonth().getDisplayName(TextStyle.FULL, Locale.forLanguageTag("es-CO"))
                + " " + ym.getYear();
    }
}

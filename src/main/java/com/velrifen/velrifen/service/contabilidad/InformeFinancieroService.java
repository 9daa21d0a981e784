/*
 * Builds a financial summary for a date range from sums of accounting movements and sales totals,
 * returned in one InformeFinancieroDto. construir normalizes the range and computes
 * income-statement figures for it and for an equally long period ending the day before. It then
 * splits cash flow by payment method and finally fills a chart series. Every amount comes from a
 * repository sum query run over a list of movement types, so each figure depends on which types
 * the static lists include.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.dto.InformeFinancieroDto;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class InformeFinancieroService {

    /** Compras de mercancía en inventario — no son gasto operativo del estado de resultados. */
    private static final List<TipoMovimientoContable> TIPOS_COMPRA = List.of(TipoMovimientoContable.COMPRA);

    /** Gastos operativos (excluye compras de mercancía). */
    private static final List<TipoMovimientoContable> TIPOS_GASTO_OP = List.of(
        TipoMovimientoContable.GASTO,
        TipoMovimientoContable.PAGO);

    /**
     * Cash-flow outflows are wider than the income-statement lists: besides purchases and
     * operating expenses they count RETIRO, DEVOLUCION_DUENO and COMISION_DATAPHONO.
     */
    private static final List<TipoMovimientoContable> TIPOS_SALIDA_FLUJO = List.of(
        TipoMovimientoContable.GASTO,
        TipoMovimientoContable.COMPRA,
        TipoMovimientoContable.PAGO,
        TipoMovimientoContable.RETIRO,
        TipoMovimientoContable.DEVOLUCION_DUENO,
        TipoMovimientoContable.COMISION_DATAPHONO);

    /**
     * Cash-flow inflows add INGRESO_MANUAL, which LibroDiarioService.TIPOS_INGRESO, used for
     * cobrado and resultado, leaves out.
     */
    private static final List<TipoMovimientoContable> TIPOS_ENTRADA_FLUJO = List.of(
        TipoMovimientoContable.VENTA,
        TipoMovimientoContable.COBRO,
        TipoMovimientoContable.ABONO,
        TipoMovimientoContable.INGRESO_MANUAL);

    private final MovimientoContableRepository movimientoRepository;
    private final VentaRepository ventaRepository;
    private final ConfiguracionContabilidadService configuracionContabilidadService;

    public InformeFinancieroService(MovimientoContableRepository movimientoRepository,
                                    VentaRepository ventaRepository,
                                    ConfiguracionContabilidadService configuracionContabilidadService) {
        this.movimientoRepository = movimientoRepository;
        this.ventaRepository = ventaRepository;
        this.configuracionContabilidadService = configuracionContabilidadService;
    }

    /**
     * A null hasta means today and a null desde means the first day of hasta's month; reversed
     * dates are swapped, so the range always holds at least one day.
     */
    public InformeFinancieroDto construir(LocalDate desde, LocalDate hasta) {
        LocalDate fin = hasta != null ? hasta : LocalDate.now();
        LocalDate ini = desde != null ? desde : fin.withDayOfMonth(1);
        if (ini.isAfter(fin)) {
            LocalDate tmp = ini;
            ini = fin;
            fin = tmp;
        }

        // The comparison period has the same length and ends the day before ini; for day 10 to day
        // 16 of a month, dias is 7, hastaAnt is day 9 and desdeAnt is day 3.
        long dias = ChronoUnit.DAYS.between(ini, fin) + 1;
        LocalDate hastaAnt = ini.minusDays(1);
        LocalDate desdeAnt = hastaAnt.minusDays(dias - 1);

        InformeFinancieroDto dto = new InformeFinancieroDto();
        dto.setDesde(ini);
        dto.setHasta(fin);
        dto.setDesdeAnterior(desdeAnt);
        dto.setHastaAnterior(hastaAnt);
        dto.setMoneda(configuracionContabilidadService.obtenerConfiguracion().getMoneda());

        // Invoiced sales come from the sales repository while cobrado sums VENTA, COBRO and ABONO
        // movements, so the two figures have different sources and need not match.
        BigDecimal ventas = nz(ventaRepository.sumTotalEntreFechas(ini, fin));
        BigDecimal cobrado = sumTipos(ini, fin, LibroDiarioService.TIPOS_INGRESO);
        BigDecimal cobradoPos = sumTipos(ini, fin, LibroDiarioService.TIPOS_VENTA);
        BigDecimal compras = sumTipos(ini, fin, TIPOS_COMPRA);
        BigDecimal gastosOp = sumTipos(ini, fin, TIPOS_GASTO_OP);
        // The result is cash-based: collected income minus merchandise purchases minus GASTO and
        // PAGO movements; withdrawals and commissions are not subtracted.
        BigDecimal resultado = cobrado.subtract(compras).subtract(gastosOp);

        dto.setVentasFacturadas(ventas);
        dto.setCobrado(cobrado);
        dto.setCobradoPos(cobradoPos);
        dto.setComprasMercancia(compras);
        dto.setGastosOperativos(gastosOp);
        dto.setResultado(resultado);

        BigDecimal cobradoAnt = sumTipos(desdeAnt, hastaAnt, LibroDiarioService.TIPOS_INGRESO);
        BigDecimal comprasAnt = sumTipos(desdeAnt, hastaAnt, TIPOS_COMPRA);
        BigDecimal gastosAnt = sumTipos(desdeAnt, hastaAnt, TIPOS_GASTO_OP);
        dto.setVentasAnterior(nz(ventaRepository.sumTotalEntreFechas(desdeAnt, hastaAnt)));
        dto.setCobradoAnterior(cobradoAnt);
        // The prior-period expense field combines purchases and operating expenses, which the
        // current period keeps as separate fields.
        dto.setGastosAnterior(comprasAnt.add(gastosAnt));
        dto.setResultadoAnterior(cobradoAnt.subtract(comprasAnt).subtract(gastosAnt));

        dto.setFlujoEfectivoIn(sumMetodo(ini, fin, TIPOS_ENTRADA_FLUJO, MetodoPagoContable.EFECTIVO));
        dto.setFlujoEfectivoOut(sumMetodo(ini, fin, TIPOS_SALIDA_FLUJO, MetodoPagoContable.EFECTIVO));
        dto.setFlujoNequiIn(sumMetodo(ini, fin, TIPOS_ENTRADA_FLUJO, MetodoPagoContable.NEQUI));
        dto.setFlujoNequiOut(sumMetodo(ini, fin, TIPOS_SALIDA_FLUJO, MetodoPagoContable.NEQUI));

        // Bank flow adds three separate per-method queries; movements paid by any other method,
        // such as CAJA_MAYOR, or by no method fall into none of the three flows.
        BigDecimal bancosIn = sumMetodo(ini, fin, TIPOS_ENTRADA_FLUJO, MetodoPagoContable.TARJETA)
            .add(sumMetodo(ini, fin, TIPOS_ENTRADA_FLUJO, MetodoPagoContable.TARJETA_BOLD))
            .add(sumMetodo(ini, fin, TIPOS_ENTRADA_FLUJO, MetodoPagoContable.TRANSFERENCIA));
        BigDecimal bancosOut = sumMetodo(ini, fin, TIPOS_SALIDA_FLUJO, MetodoPagoContable.TARJETA)
            .add(sumMetodo(ini, fin, TIPOS_SALIDA_FLUJO, MetodoPagoContable.TARJETA_BOLD))
            .add(sumMetodo(ini, fin, TIPOS_SALIDA_FLUJO, MetodoPagoContable.TRANSFERENCIA));
        dto.setFlujoBancosIn(bancosIn);
        dto.setFlujoBancosOut(bancosOut);

        // The per-account net getters are read only after all six inflow and outflow amounts have
        // been set.
        dto.setFlujoNeto(
            dto.getFlujoEfectivoNeto()
                .add(dto.getFlujoNequiNeto())
                .add(dto.getFlujoBancosNeto()));

        cargarSerieDiaria(dto, ini, fin);
        return dto;
    }

    /**
     * Runs from day 1 of the current month through today.
     */
    public InformeFinancieroDto mesActual() {
        YearMonth ym = YearMonth.now();
        return construir(ym.atDay(1), LocalDate.now());
    }

    private void cargarSerieDiaria(InformeFinancieroDto dto, LocalDate ini, LocalDate fin) {
        long dias = ChronoUnit.DAYS.between(ini, fin) + 1;
        // Up to 31 days get one point per day; longer ranges use buckets of ceil(dias / 31) days,
        // so there are never more than 31 points. For 35 days step is 2, giving 18 buckets, the
        // last clamped to fin and covering one day.
        int step = dias > 31 ? (int) Math.ceil(dias / 31.0) : 1;
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM", Locale.forLanguageTag("es-CO"));

        List<String> labels = new ArrayList<>();
        List<BigDecimal> cobrado = new ArrayList<>();
        List<BigDecimal> salidas = new ArrayList<>();

        for (LocalDate d = ini; !d.isAfter(fin); d = d.plusDays(step)) {
            LocalDate hastaPunto = d.plusDays(step - 1);
            if (hastaPunto.isAfter(fin)) {
                hastaPunto = fin;
            }
            // Single-day buckets are labelled dd/MM, wider ones dd/MM-dd/MM.
            labels.add(d.equals(hastaPunto) ? d.format(fmt) : d.format(fmt) + "-" + hastaPunto.format(fmt));
            // Each bucket runs three sum queries, and outflows here use only the purchase and
            // operating-expense types, as resultado does.
            cobrado.add(sumTipos(d, hastaPunto, LibroDiarioService.TIPOS_INGRESO));
            salidas.add(sumTipos(d, hastaPunto, TIPOS_COMPRA)
                .add(sumTipos(d, hastaPunto, TIPOS_GASTO_OP)));
        }

        dto.setSerieLabels(labels);
        dto.setSerieCobrado(cobrado);
        dto.setSerieSalidas(salidas);
    }

    private BigDecimal sumTipos(LocalDate desde, LocalDate hasta, List<TipoMovimientoContable> tipos) {
        return nz(movimientoRepository.sumImportePorTipos(desde, hasta, tipos));
    }

    /**
     * EFECTIVO is summed through its own repository query; every other method uses
     * sumImportePorTiposYMetodo.
     */
    private BigDecimal sumMetodo(LocalDate desde, LocalDate hasta, List<TipoMovimientoContable> tipos,
                                 MetodoPagoContable metodo) {
        if (metodo == MetodoPagoContable.EFECTIVO) {
            return nz(movimientoRepository.sumImporteEfectivoPorTipos(
                desde, hasta, tipos, MetodoPagoContable.EFECTIVO));
        }
        return nz(movimientoRepository.sumImportePorTiposYMetodo(desde, hasta, tipos, metodo));
    }

    private static BigDecimal nz(BigDecimal v) {
        return ContabilidadFormatUtils.nz(v);
    }
}

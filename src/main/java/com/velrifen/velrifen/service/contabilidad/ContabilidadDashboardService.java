/*
 * Builds the financial dashboard DTO by combining repository totals over accounting movements and
 * sales with cash-box state, opening balances from configuration and, for one tenant branding,
 * external debt. The public methods resolve the branch filter once through sucursalFiltroId, and
 * pass it to the private sum helpers. Each helper picks a branch-specific repository query when
 * the id is non-null and an all-branch query otherwise. construirDashboard fills the DTO section
 * by section and ends with a 14-day series and a per-year monthly history. The helpers wrap each
 * repository result in nz before returning it.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.dto.DashboardFinancieroDto;
import com.velrifen.velrifen.dto.ObjetivoVentasDto;
import com.velrifen.velrifen.model.ConfiguracionContabilidad;
import com.velrifen.velrifen.model.contabilidad.EstadoFactura;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MonedaContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.service.SucursalService;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.velrifen.velrifen.util.ContabilidadFormatUtils.nz;

@Service
public class ContabilidadDashboardService {

    @Autowired
    private MovimientoContableRepository movimientoContableRepository;
    @Autowired
    private CreditoRepository creditoRepository;
    @Autowired
    private FacturaRepository facturaRepository;
    @Autowired
    private VentaRepository ventaRepository;
    @Autowired
    private CajaService cajaService;
    @Autowired
    private ConfiguracionContabilidadService configuracionContabilidadService;
    @Autowired
    private DeudaExternaService deudaExternaService;
    @Autowired
    private SucursalService sucursalService;

    /**
     * Uses three windows that all end today: today alone, from day 1 of the current month, and
     * from day 1 of the current year. For example, when today is day 15 of a month, inicioMes is
     * day 1 of that month. Each section reads the repositories through the helpers below. Most
     * sections use the branch id, but the per-method balances and the credit total do not.
     */
    public DashboardFinancieroDto construirDashboard() {
        LocalDate hoy = LocalDate.now();
        LocalDate inicioMes = hoy.withDayOfMonth(1);
        LocalDate inicioAnio = hoy.withDayOfYear(1);
        Long sucursalId = sucursalFiltroId();

        DashboardFinancieroDto dto = new DashboardFinancieroDto();

        BigDecimal ventasDia = sumarVentasFacturadas(hoy, hoy, sucursalId);
        BigDecimal ventasMes = sumarVentasFacturadas(inicioMes, hoy, sucursalId);
        BigDecimal ventasAnio = sumarVentasFacturadas(inicioAnio, hoy, sucursalId);
        dto.setVentasDia(ventasDia);
        dto.setVentasMes(ventasMes);
        dto.setVentasAnio(ventasAnio);
        // The objective is computed from the month and day sales above. It must be set here
        // because its currency is read back at the recent-movements step to format amounts.
        dto.setObjetivoVentas(configuracionContabilidadService.calcularObjetivo(ventasMes, ventasDia));

        BigDecimal ingresosDia = sumar(hoy, hoy, LibroDiarioService.TIPOS_INGRESO, sucursalId);
        BigDecimal gastosDia = sumar(hoy, hoy, LibroDiarioService.TIPOS_GASTO, sucursalId);
        dto.setIngresosDia(ingresosDia);
        dto.setGastosDia(gastosDia);
        // The day's net is income minus expenses, so 500 in and 200 out gives 300.
        dto.setTotalDia(ingresosDia.subtract(gastosDia));
        dto.setDineroCaja(cajaService.calcularSaldoCajaActual());
        BigDecimal efectivoDisp = cajaService.calcularSaldoCajaActual();
        // compareTo is used instead of equals so that a zero with any scale, such as 0.00, counts
        // as zero. When the balance is zero and no session is open, the available cash shown is
        // the suggested opening amount instead.
        if (efectivoDisp.compareTo(BigDecimal.ZERO) == 0 && cajaService.obtenerSesionAbierta().isEmpty()) {
            efectivoDisp = nz(cajaService.montoSugeridoApertura());
        }
        dto.setDisponibleEfectivo(efectivoDisp);

        ConfiguracionContabilidad cfg = configuracionContabilidadService.obtenerConfiguracion();
        // These balances pass a null branch and have no date range, so they are all-time totals
        // across all branches. Bank totals add the TRANSFERENCIA, TARJETA and TARJETA_BOLD methods
        // together.
        BigDecimal nequiIn = sumarMetodoTodo(
                LibroDiarioService.TIPOS_ENTRADA_UBICACION,
                MetodoPagoContable.NEQUI, null);
        BigDecimal nequiOut = sumarMetodoTodo(
                LibroDiarioService.TIPOS_SALIDA_UBICACION,
                MetodoPagoContable.NEQUI, null);
        BigDecimal bancosIn = sumarMetodoTodo(
                LibroDiarioService.TIPOS_ENTRADA_UBICACION,
                MetodoPagoContable.TRANSFERENCIA, null)
                .add(sumarMetodoTodo(LibroDiarioService.TIPOS_ENTRADA_UBICACION,
                        MetodoPagoContable.TARJETA, null))
                .add(sumarMetodoTodo(LibroDiarioService.TIPOS_ENTRADA_UBICACION,
                        MetodoPagoContable.TARJETA_BOLD, null));
        BigDecimal bancosOut = sumarMetodoTodo(
                LibroDiarioService.TIPOS_SALIDA_UBICACION,
                MetodoPagoContable.TRANSFERENCIA, null)
                .add(sumarMetodoTodo(LibroDiarioService.TIPOS_SALIDA_UBICACION,
                        MetodoPagoContable.TARJETA, null))
                .add(sumarMetodoTodo(LibroDiarioService.TIPOS_SALIDA_UBICACION,
                        MetodoPagoContable.TARJETA_BOLD, null));
        BigDecimal cajaMayorIn = sumarMetodoTodo(
                LibroDiarioService.TIPOS_ENTRADA_UBICACION,
                MetodoPagoContable.CAJA_MAYOR, null);
        BigDecimal cajaMayorOut = sumarMetodoTodo(
                LibroDiarioService.TIPOS_SALIDA_UBICACION,
                MetodoPagoContable.CAJA_MAYOR, null);

        BigDecimal nequiIni = nz(cfg.getSaldoInicialNequi());
        BigDecimal bancosIni = nz(cfg.getSaldoInicialBancos());
        BigDecimal cajaMayorIni = nz(cfg.getSaldoInicialCajaMayor());
        dto.setNequiInicial(nequiIni);
        dto.setNequiCobrado(nequiIn);
        dto.setNequiGastado(nequiOut);
        dto.setBancosInicial(bancosIni);
        dto.setBancosCobrado(bancosIn);
        dto.setBancosGastado(bancosOut);
        dto.setCajaMayorInicial(cajaMayorIni);
        dto.setCajaMayorCobrado(cajaMayorIn);
        dto.setCajaMayorGastado(cajaMayorOut);
        // Each available balance is the configured opening balance plus money in, minus money out.
        // For example, 100 + 50 − 30 gives 120.
        dto.setDisponibleNequi(nequiIni.add(nequiIn).subtract(nequiOut));
        dto.setDisponibleBancos(bancosIni.add(bancosIn).subtract(bancosOut));
        dto.setDisponibleCajaMayor(cajaMayorIni.add(cajaMayorIn).subtract(cajaMayorOut));

        // Only income types are counted here. Cash goes through the dedicated cash query inside
        // sumarIngresoMetodo, and card totals add TARJETA and TARJETA_BOLD.
        dto.setEfectivoDia(sumarIngresoMetodo(hoy, hoy, MetodoPagoContable.EFECTIVO, sucursalId));
        dto.setTarjetaDia(sumarIngresoMetodo(hoy, hoy, MetodoPagoContable.TARJETA, sucursalId)
                .add(sumarIngresoMetodo(hoy, hoy, MetodoPagoContable.TARJETA_BOLD, sucursalId)));
        dto.setNequiDia(sumarIngresoMetodo(hoy, hoy, MetodoPagoContable.NEQUI, sucursalId));
        dto.setEfectivoMes(sumarIngresoMetodo(inicioMes, hoy, MetodoPagoContable.EFECTIVO, sucursalId));
        dto.setTarjetaMes(sumarIngresoMetodo(inicioMes, hoy, MetodoPagoContable.TARJETA, sucursalId)
                .add(sumarIngresoMetodo(inicioMes, hoy, MetodoPagoContable.TARJETA_BOLD, sucursalId)));
        dto.setNequiMes(sumarIngresoMetodo(inicioMes, hoy, MetodoPagoContable.NEQUI, sucursalId));
        dto.setEfectivoAnio(sumarIngresoMetodo(inicioAnio, hoy, MetodoPagoContable.EFECTIVO, sucursalId));
        dto.setTarjetaAnio(sumarIngresoMetodo(inicioAnio, hoy, MetodoPagoContable.TARJETA, sucursalId)
                .add(sumarIngresoMetodo(inicioAnio, hoy, MetodoPagoContable.TARJETA_BOLD, sucursalId)));
        dto.setNequiAnio(sumarIngresoMetodo(inicioAnio, hoy, MetodoPagoContable.NEQUI, sucursalId));

        BigDecimal ingresosMes = sumar(inicioMes, hoy, LibroDiarioService.TIPOS_INGRESO, sucursalId);
        BigDecimal gastosMes = sumar(inicioMes, hoy, LibroDiarioService.TIPOS_GASTO, sucursalId);
        // Point-of-sale collections sum the TIPOS_VENTA movement types. This total is kept
        // separate from the invoiced sales totals, which come from the sales repository.
        BigDecimal cobrosPosMes = sumar(inicioMes, hoy, LibroDiarioService.TIPOS_VENTA, sucursalId);
        dto.setIngresosMes(ingresosMes);
        dto.setGastosMes(gastosMes);
        dto.setSaldoMes(ingresosMes.subtract(gastosMes));
        dto.setCobrosPosMes(cobrosPosMes);

        BigDecimal ingresosAnio = sumar(inicioAnio, hoy, LibroDiarioService.TIPOS_INGRESO, sucursalId);
        BigDecimal gastosAnio = sumar(inicioAnio, hoy, LibroDiarioService.TIPOS_GASTO, sucursalId);
        dto.setIngresosAnio(ingresosAnio);
        dto.setGastosAnio(gastosAnio);
        dto.setSaldoAnio(ingresosAnio.subtract(gastosAnio));

        // This credit total is not filtered by branch and is not passed through nz.
        dto.setCreditosPendientes(creditoRepository.sumSaldoPendiente());
        // For non-Cristal tenants, the debt fields are still filled in: zero pending, no movements
        // and an empty history. For Cristal, the history is filled later from historialReciente.
        if (com.velrifen.velrifen.tenant.TenantBranding.esCristal()) {
            dto.setDeudaExternaPendiente(deudaExternaService.saldoPendiente());
            dto.setDeudaExternaSinMovimientos(deudaExternaService.sinMovimientos());
        } else {
            dto.setDeudaExternaPendiente(BigDecimal.ZERO);
            dto.setDeudaExternaSinMovimientos(true);
            dto.setDeudaExternaHistorial(java.util.List.of());
        }
        // With a branch, the count comes from a repository query on sales with an invoice. Without
        // one, every invoice of the month is loaded and those in EMITIDA state are counted in
        // memory.
        if (sucursalId != null) {
            dto.setFacturasEmitidasMes(
                    ventaRepository.countVentasConFacturaEntre(inicioMes, hoy, sucursalId));
        } else {
            dto.setFacturasEmitidasMes(
                    facturaRepository.findByFechaBetweenOrderByFechaHoraDesc(inicioMes, hoy).stream()
                            .filter(f -> f.getEstado() == EstadoFactura.EMITIDA)
                            .count());
        }

        // The query covers the last 30 days and has no branch filter. Owner-loan, owner-return and
        // cash open/close movements are removed, and the branch filter runs in memory. limit(10)
        // runs after both filters, so the list holds up to 10 matching movements, newest first
        // given the descending order.
        List<MovimientoContable> ultimos =
                movimientoContableRepository.findByFechaBetweenOrderByFechaHoraDesc(hoy.minusDays(30), hoy);
        MonedaContable moneda = dto.getObjetivoVentas().getMoneda();
        Long sedeId = sucursalId;
        dto.setUltimosMovimientos(ultimos.stream()
                .filter(m -> m.getTipo() != TipoMovimientoContable.PRESTAMO_DUENO
                        && m.getTipo() != TipoMovimientoContable.DEVOLUCION_DUENO
                        && m.getTipo() != TipoMovimientoContable.APERTURA_CAJA
                        && m.getTipo() != TipoMovimientoContable.CIERRE_CAJA)
                .filter(m -> sedeId == null || perteneceASede(m, sedeId))
                .limit(10)
                .map(m -> {
                    // Each entry is a map keyed by field name. It includes importeFormateado in
                    // the objective's currency.
                    Map<String, Object> map = new HashMap<>();
                    map.put("fecha", m.getFecha());
                    map.put("hora", m.getFechaHora());
                    map.put("concepto", m.getConcepto());
                    map.put("importe", m.getImporte());
                    map.put("tipo", m.getTipo());
                    map.put("importeFormateado", ContabilidadFormatUtils.format(m.getImporte(), moneda));
                    return map;
                })
                .collect(Collectors.toList()));

        // Keeps at most 15 history entries. A null type becomes an empty string, and esPrestamo
        // comes from aumentaDeuda on the entry.
        if (com.velrifen.velrifen.tenant.TenantBranding.esCristal()) {
            dto.setDeudaExternaHistorial(deudaExternaService.historialReciente().stream()
                    .limit(15)
                    .map(d -> {
                        java.util.Map<String, Object> map = new java.util.HashMap<>();
                        map.put("fecha", d.getFecha());
                        map.put("hora", d.getFechaHora());
                        map.put("tipo", d.getTipo() != null ? d.getTipo().name() : "");
                        map.put("etiqueta", d.etiquetaTipo());
                        map.put("concepto", d.getConcepto());
                        map.put("importe", d.getImporte());
                        map.put("importeFormateado", ContabilidadFormatUtils.format(d.getImporte(), moneda));
                        map.put("esPrestamo", d.aumentaDeuda());
                        map.put("esSaldoInicial", d.getTipo() == com.velrifen.velrifen.model.contabilidad.TipoDeudaExterna.SALDO_INICIAL);
                        return map;
                    })
                    .collect(Collectors.toList()));
        }

        // Both series are filled last. The 14-day series uses the branch filter, while the yearly
        // history does not.
        cargarSerie14Dias(dto, hoy, sucursalId);
        cargarSerieHistoricaAnios(dto);

        return dto;
    }

    /**
     * Repeats the month and day sales calculation from construirDashboard, so the objective can be
     * returned without building the whole dashboard.
     */
    public ObjetivoVentasDto objetivoVentasMesActual() {
        LocalDate hoy = LocalDate.now();
        LocalDate inicioMes = hoy.withDayOfMonth(1);
        Long sucursalId = sucursalFiltroId();
        BigDecimal ventasMes = sumarVentasFacturadas(inicioMes, hoy, sucursalId);
        BigDecimal ventasDia = sumarVentasFacturadas(hoy, hoy, sucursalId);
        return configuracionContabilidadService.calcularObjetivo(ventasMes, ventasDia);
    }

    /**
     * The loop runs i from 13 down to 0, so the lists go from oldest to newest and end with today,
     * giving 14 aligned points. Each day makes three repository calls, which adds up to 42 queries
     * per dashboard.
     */
    private void cargarSerie14Dias(DashboardFinancieroDto dto, LocalDate hoy, Long sucursalId) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM", Locale.forLanguageTag("es-CO"));
        List<String> labels = new ArrayList<>(14);
        List<BigDecimal> ingresos = new ArrayList<>(14);
        List<BigDecimal> salidas = new ArrayList<>(14);
        List<BigDecimal> ventas = new ArrayList<>(14);

        for (int i = 13; i >= 0; i--) {
            LocalDate d = hoy.minusDays(i);
            labels.add(d.format(fmt));
            ingresos.add(sumar(d, d, LibroDiarioService.TIPOS_INGRESO, sucursalId));
            salidas.add(sumar(d, d, LibroDiarioService.TIPOS_GASTO, sucursalId));
            ventas.add(sumarVentasFacturadas(d, d, sucursalId));
        }
        dto.setSerieLabels(labels);
        dto.setSerieIngresos(ingresos);
        dto.setSerieSalidas(salidas);
        dto.setSerieVentas(ventas);
    }

    /**
     * Por cada año (de los que tienen datos), una fila con los 12 meses (1 a 12) en el mismo
     * orden. Los meses sin datos quedan en 0. Siempre incluye el año actual aunque no tenga
     * datos todavía.
     */
    private void cargarSerieHistoricaAnios(DashboardFinancieroDto dto) {
        // Ejes fijos Ene..Dic, comunes a todos los años.
        java.util.List<String> meses = java.util.List.of(
                "Ene", "Feb", "Mar", "Abr", "May", "Jun",
                "Jul", "Ago", "Sep", "Oct", "Nov", "Dic");
        // The month labels are shared by every year row. Index 0 is January, matching the month −
        // 1 index used when the data is filled in.
        dto.setHistMesLabels(meses);

        // The current year comes from a second LocalDate.now() call, separate from the one in
        // construirDashboard.
        int anioActual = LocalDate.now().getYear();

        // TreeMap keys keep the years in ascending order. Each value holds 12 monthly totals.
        java.util.TreeMap<Integer, BigDecimal[]> cobradoPorAnio = new java.util.TreeMap<>();
        java.util.TreeMap<Integer, BigDecimal[]> ventasPorAnio = new java.util.TreeMap<>();
        // Collections sum the income movement types grouped by year and month, and sales come from
        // the sales repository grouped the same way. Neither is filtered by branch.
        acumularPorAnioMes(cobradoPorAnio,
                movimientoContableRepository.sumImporteAgrupadoPorAnioMes(LibroDiarioService.TIPOS_INGRESO));
        acumularPorAnioMes(ventasPorAnio, ventaRepository.sumTotalAgrupadoPorAnioMes());

        // Asegurar que el año actual aparezca siempre, aunque no tenga datos aún.
        for (java.util.TreeMap<Integer, BigDecimal[]> map : java.util.List.of(cobradoPorAnio, ventasPorAnio)) {
            // A year with no data still gets a row of 12 zeros in both maps, so the current year
            // always appears.
            map.computeIfAbsent(anioActual, a -> {
                BigDecimal[] arr = new BigDecimal[12];
                Arrays.fill(arr, BigDecimal.ZERO);
                return arr;
            });
        }

        // Unir todos los años (cobrado + ventas) sin duplicados, en orden ascendente.
        java.util.TreeSet<Integer> todosAnios = new java.util.TreeSet<>();
        // The union covers years that are present in only one of the two maps.
        todosAnios.addAll(cobradoPorAnio.keySet());
        todosAnios.addAll(ventasPorAnio.keySet());

        List<String> anios = new ArrayList<>();
        List<java.util.List<BigDecimal>> seriesCobrado = new ArrayList<>();
        List<java.util.List<BigDecimal>> seriesVentas = new ArrayList<>();
        for (Integer anio : todosAnios) {
            anios.add(String.valueOf(anio));
            // mesesCeroSiFalta fills in zeros for a year missing from one map. This keeps both
            // series lists aligned index by index with the anios list. Arrays.asList gives a list
            // view backed by the month array.
            seriesCobrado.add(java.util.Arrays.asList(mesesCeroSiFalta(cobradoPorAnio, anio)));
            seriesVentas.add(java.util.Arrays.asList(mesesCeroSiFalta(ventasPorAnio, anio)));
        }
        dto.setHistAnioLabels(anios);
        dto.setHistCobradoPorAnio(seriesCobrado);
        dto.setHistVentasPorAnio(seriesVentas);
    }

    /**
     * Each row is read as year, month, amount. Rows that are null, shorter than three, have a null
     * year or month, or have a month outside 1 to 12 are skipped. The amount is stored by
     * assignment, so a later row for the same year and month replaces the earlier one instead of
     * adding to it.
     */
    private static void acumularPorAnioMes(java.util.TreeMap<Integer, BigDecimal[]> porAnio,
                                           java.util.List<Object[]> filas) {
        if (filas == null) {
            return;
        }
        for (Object[] fila : filas) {
            if (fila == null || fila.length < 3 || fila[0] == null || fila[1] == null) {
                continue;
            }
            int anio = ((Number) fila[0]).intValue();
            int mes = ((Number) fila[1]).intValue();
            if (mes < 1 || mes > 12) {
                continue;
            }
            // A BigDecimal is used as is. Other non-null values are parsed from their toString,
            // and null goes through nz. For example, a row with month 3 and total 1500 puts 1500
            // at index 2.
            BigDecimal importe = fila[2] instanceof BigDecimal bd
                    ? bd
                    : nz(fila[2] != null ? new BigDecimal(fila[2].toString()) : null);
            porAnio.computeIfAbsent(anio, a -> {
                BigDecimal[] arr = new BigDecimal[12];
                Arrays.fill(arr, BigDecimal.ZERO);
                return arr;
            })[mes - 1] = importe;
        }
    }

    /**
     * Returns the stored array itself when the year exists. Otherwise it returns a new array of 12
     * zeros that is not added to the map.
     */
    private static BigDecimal[] mesesCeroSiFalta(java.util.TreeMap<Integer, BigDecimal[]> map, Integer anio) {
        BigDecimal[] arr = map.get(anio);
        if (arr != null) {
            return arr;
        }
        BigDecimal[] vacio = new BigDecimal[12];
        Arrays.fill(vacio, BigDecimal.ZERO);
        return vacio;
    }

    /**
     * Totals for any single day, filtered by the current branch. The net profit is income minus
     * expenses, so 800 − 300 gives 500.
     */
    public Map<String, BigDecimal> totalesDelDia(LocalDate dia) {
        Long sucursalId = sucursalFiltroId();
        BigDecimal ingresos = sumar(dia, dia, LibroDiarioService.TIPOS_INGRESO, sucursalId);
        BigDecimal gastos = sumar(dia, dia, LibroDiarioService.TIPOS_GASTO, sucursalId);
        Map<String, BigDecimal> m = new HashMap<>();
        m.put("ingresos", ingresos);
        m.put("gastos", gastos);
        m.put("beneficioNeto", ingresos.subtract(gastos));
        m.put("ventas", sumarVentasFacturadas(dia, dia, sucursalId));
        m.put("cobrosPos", sumar(dia, dia, LibroDiarioService.TIPOS_VENTA, sucursalId));
        return m;
    }

    /**
     * Returns null when the branch module is inactive or no current branch is found. The helpers
     * treat null as no branch filter.
     */
    private Long sucursalFiltroId() {
        if (!sucursalService.moduloActivo()) {
            return null;
        }
        com.velrifen.velrifen.model.Sucursal s = cajaService.sucursalActual();
        return s != null ? s.getId() : null;
    }

    /**
     * A movement belongs to the branch only through its cash session's branch. Movements with no
     * session, or whose session has no branch, are dropped whenever a branch filter is active.
     */
    private boolean perteneceASede(MovimientoContable m, Long sucursalId) {
        return m.getSesionCaja() != null
                && m.getSesionCaja().getSucursal() != null
                && sucursalId.equals(m.getSesionCaja().getSucursal().getId());
    }

    /**
     * Invoiced sales come from the sales repository, not from movements. The branch-specific query
     * is used only when an id is present.
     */
    private BigDecimal sumarVentasFacturadas(LocalDate desde, LocalDate hasta, Long sucursalId) {
        if (sucursalId != null) {
            return nz(ventaRepository.sumTotalEntreFechasPorSucursal(desde, hasta, sucursalId));
        }
        return nz(ventaRepository.sumTotalEntreFechas(desde, hasta));
    }

    /**
     * The result depends on which list of movement types the caller passes, such as income,
     * expense or sale types.
     */
    private BigDecimal sumar(LocalDate desde, LocalDate hasta, List<TipoMovimientoContable> tipos, Long sucursalId) {
        if (sucursalId != null) {
            return nz(movimientoContableRepository.sumImportePorTiposYSucursal(desde, hasta, tipos, sucursalId));
        }
        return nz(movimientoContableRepository.sumImportePorTipos(desde, hasta, tipos));
    }

    /**
     * Always sums income types. Cash is sent to the dedicated cash queries, which also receive the
     * EFECTIVO method. Every other method uses the generic per-method queries.
     */
    private BigDecimal sumarIngresoMetodo(LocalDate desde, LocalDate hasta, MetodoPagoContable metodo, Long sucursalId) {
        List<TipoMovimientoContable> tipos = LibroDiarioService.TIPOS_INGRESO;
        if (metodo == MetodoPagoContable.EFECTIVO) {
            if (sucursalId != null) {
                return nz(movimientoContableRepository.sumImporteEfectivoPorTiposYSucursal(
                        desde, hasta, tipos, MetodoPagoContable.EFECTIVO, sucursalId));
            }
            return nz(movimientoContableRepository.sumImporteEfectivoPorTipos(
                    desde, hasta, tipos, MetodoPagoContable.EFECTIVO));
        }
        if (sucursalId != null) {
            return nz(movimientoContableRepository.sumImportePorTiposYMetodoYSucursal(
                    desde, hasta, tipos, metodo, sucursalId));
        }
        return nz(movimientoContableRepository.sumImportePorTiposYMetodo(desde, hasta, tipos, metodo));
    }

    /**
     * The net is all-time money in minus money out for one method. For example, 300 − 120 gives
     * 180.
     */
    private BigDecimal saldoNetoMetodo(MetodoPagoContable metodo, Long sucursalId) {
        BigDecimal entradas = sumarMetodoTodo(
                LibroDiarioService.TIPOS_ENTRADA_UBICACION, metodo, sucursalId);
        BigDecimal salidas = sumarMetodoTodo(
                LibroDiarioService.TIPOS_SALIDA_UBICACION, metodo, sucursalId);
        return entradas.subtract(salidas);
    }

    /**
     * Has no date range, so both queries return all-time totals for the given types and method.
     */
    private BigDecimal sumarMetodoTodo(List<TipoMovimientoContable> tipos, MetodoPagoContable metodo, Long sucursalId) {
        if (sucursalId != null) {
            return nz(movimientoContableRepository.sumImportePorTiposYMetodoTodoYSucursal(tipos, metodo, sucursalId));
        }
        return nz(movimientoContableRepository.sumImportePorTiposYMetodoTodo(tipos, metodo));
    }
}

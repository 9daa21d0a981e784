/*
 * Reconciles card sales paid with the TARJETA_BOLD method. For each past sale day it compares the
 * gross income recorded in accounting movements with the net amount actually received, and books
 * the difference as a commission. listarPendientes scans back from yesterday for days that have
 * gross income and no reconciliation row, and pendientePrincipal picks one of those days to show.
 * conciliar validates a day, posts the commission through LibroDiarioService and saves a
 * ConciliacionTarjetaBold row. A day counts as reconciled when a row exists for the current branch
 * from CajaService or a row exists with no branch. listarMes and totalComisionesMes read the saved
 * rows for one calendar month.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.ConciliacionTarjetaBold;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.contabilidad.ConciliacionTarjetaBoldRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConciliacionBoldService {

    private final ConciliacionTarjetaBoldRepository conciliacionRepository;
    private final MovimientoContableRepository movimientoContableRepository;
    private final LibroDiarioService libroDiarioService;
    private final CajaService cajaService;

    /** Una fila por fecha de venta con tarjeta sin conciliar. */
    public record PendienteBold(LocalDate fechaVenta, BigDecimal importeBruto) {}

    public ConciliacionBoldService(ConciliacionTarjetaBoldRepository conciliacionRepository,
                                   MovimientoContableRepository movimientoContableRepository,
                                   LibroDiarioService libroDiarioService,
                                   CajaService cajaService) {
        this.conciliacionRepository = conciliacionRepository;
        this.movimientoContableRepository = movimientoContableRepository;
        this.libroDiarioService = libroDiarioService;
        this.cajaService = cajaService;
    }

    /**
     * Días con ventas Tarjeta Bold (últimos 60 días hasta ayer) que aún no tienen conciliación.
     * Ante cualquier error devuelve lista vacía.
     */
    @Transactional(readOnly = true)
    public List<PendienteBold> listarPendientes() {
        try {
            return listarPendientesInterno();
        } catch (Exception e) {
            return List.of();
        }
    }

    private List<PendienteBold> listarPendientesInterno() {
        // The window runs from yesterday back to 60 days before yesterday, both ends included, so
        // the loop checks 61 days.
        LocalDate hasta = LocalDate.now().minusDays(1);
        LocalDate desde = hasta.minusDays(60);
        if (hasta.isBefore(desde)) {
            return List.of();
        }
        Map<LocalDate, BigDecimal> porFecha = new LinkedHashMap<>();
        List<TipoMovimientoContable> tiposIngreso = LibroDiarioService.TIPOS_ENTRADA_UBICACION;
        // Walking from newest to oldest, together with the LinkedHashMap, gives a result ordered
        // newest first, and pendientePrincipal relies on that order for its fallback.
        for (LocalDate d = hasta; !d.isBefore(desde); d = d.minusDays(1)) {
            // The reconciliation check comes before the sum, so days already reconciled cost no
            // sum query; each remaining day costs one or two existence checks plus one single-day
            // sum.
            if (yaConciliado(d)) {
                continue;
            }
            // Passing d as both bounds makes this the gross TARJETA_BOLD income of that single
            // day, over the same income types that conciliar uses.
            BigDecimal bruto = ContabilidadFormatUtils.nz(movimientoContableRepository
                    .sumImportePorTiposYMetodo(d, d,
                            tiposIngreso,
                            MetodoPagoContable.TARJETA_BOLD));
            // Days whose sum is zero or negative are left out, so a day with no Bold sales never
            // shows as pending.
            if (bruto.compareTo(BigDecimal.ZERO) > 0) {
                porFecha.put(d, bruto);
            }
        }
        List<PendienteBold> out = new ArrayList<>();
        for (Map.Entry<LocalDate, BigDecimal> e : porFecha.entrySet()) {
            out.add(new PendienteBold(e.getKey(), e.getValue()));
        }
        return out;
    }

    /** El pendiente de ayer si existe; si no, el más reciente. */
    @Transactional(readOnly = true)
    public PendienteBold pendientePrincipal() {
        List<PendienteBold> todos = listarPendientes();
        if (todos.isEmpty()) {
            // Callers must handle null, which means nothing is pending.
            return null;
        }
        LocalDate ayer = LocalDate.now().minusDays(1);
        return todos.stream()
                .filter(p -> ayer.equals(p.fechaVenta()))
                .findFirst()
                .orElse(todos.get(0));
    }

    private boolean yaConciliado(LocalDate fecha) {
        // A row for the current branch settles the day. Otherwise a row saved with no branch also
        // settles it, and that branch-less row blocks the day for every branch.
        Sucursal s = cajaService.sucursalActual();
        if (s != null && s.getId() != null
                && conciliacionRepository.existsByFechaVentaAndSucursalId(fecha, s.getId())) {
            return true;
        }
        return conciliacionRepository.existsByFechaVentaAndSucursalIsNull(fecha);
    }

    /**
     * Registra el monto neto recibido de un día Bold ya vendido y, si es menor que el bruto,
     * anota la diferencia como comisión en el libro diario.
     */
    @Transactional
    public ConciliacionTarjetaBold conciliar(Usuario usuario, LocalDate fechaVenta,
                                             BigDecimal importeNeto, String notas) {
        if (fechaVenta == null) {
            throw new IllegalArgumentException("Indique la fecha de las ventas Bold.");
        }
        // Only days up to yesterday are accepted; today and future dates are rejected.
        if (fechaVenta.isAfter(LocalDate.now().minusDays(1))) {
            throw new IllegalArgumentException("La corrección Bold se hace a partir del día siguiente a la venta.");
        }
        if (yaConciliado(fechaVenta)) {
            throw new IllegalStateException("Ese día Bold ya está conciliado.");
        }
        // The gross is recomputed from the movements here instead of being taken from the pending
        // list, so it matches what is stored at the moment of reconciling.
        BigDecimal bruto = ContabilidadFormatUtils.nz(movimientoContableRepository
                .sumImportePorTiposYMetodo(fechaVenta, fechaVenta,
                        LibroDiarioService.TIPOS_ENTRADA_UBICACION,
                        MetodoPagoContable.TARJETA_BOLD));
        if (bruto.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("No hay ventas Tarjeta Bold el " + fechaVenta + ".");
        }
        BigDecimal neto = ContabilidadFormatUtils.nz(importeNeto);
        if (neto.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("El monto ingresado no puede ser negativo.");
        }
        // The net must lie between zero and the gross. For example, gross 100000 and net 97000
        // give a commission of 3000; gross 100000 and net 0 give a commission of 100000.
        if (neto.compareTo(bruto) > 0) {
            throw new IllegalArgumentException("El monto ingresado ("
                    + ContabilidadFormatUtils.cop(neto) + ") no puede ser mayor que el bruto Bold ("
                    + ContabilidadFormatUtils.cop(bruto) + ").");
        }
        BigDecimal comision = bruto.subtract(neto);
        Long movId = null;
        // When the net equals the gross the commission is zero, no journal movement is written,
        // and movId stays null on the saved row.
        if (comision.compareTo(BigDecimal.ZERO) > 0) {
            // The journal entry is written before the reconciliation row so that its id can be
            // stored on that row.
            MovimientoContable mov = libroDiarioService.registrar(usuario,
                    TipoMovimientoContable.COMISION_DATAPHONO,
                    comision,
                    "Comisión Bold " + fechaVenta + " (bruto " + ContabilidadFormatUtils.cop(bruto)
                            + " − neto " + ContabilidadFormatUtils.cop(neto) + ")",
                    MetodoPagoContable.TARJETA_BOLD,
                    null,
                    null,
                    "CONCILIACION_BOLD");
            movId = mov.getId();
        }
        ConciliacionTarjetaBold c = new ConciliacionTarjetaBold();
        c.setFechaVenta(fechaVenta);
        // With no current branch the row is saved with a null branch, and yaConciliado then treats
        // that day as reconciled for every branch.
        c.setSucursal(cajaService.sucursalActual());
        c.setImporteBruto(bruto);
        c.setImporteNeto(neto);
        c.setComision(comision);
        c.setMovimientoComisionId(movId);
        c.setUsuarioRegistro(usuario);
        c.setFechaRegistro(LocalDateTime.now());
        // Blank notes are stored as null and other notes are trimmed.
        c.setNotas(notas != null && !notas.isBlank() ? notas.trim() : null);
        return conciliacionRepository.save(c);
    }

    @Transactional(readOnly = true)
    public List<ConciliacionTarjetaBold> listarMes(YearMonth mes) {
        // A null month means the current month.
        if (mes == null) {
            mes = YearMonth.now();
        }
        // The range covers the first through the last day of the month, and the rows come back
        // newest first.
        return conciliacionRepository.findByFechaVentaBetweenOrderByFechaVentaDesc(mes.atDay(1), mes.atEndOfMonth());
    }

    @Transactional(readOnly = true)
    public BigDecimal totalComisionesMes(YearMonth mes) {
        if (mes == null) {
            mes = YearMonth.now();
        }
        // Uses the same month bounds as listarMes.
        return ContabilidadFormatUtils.nz(conciliacionRepository.sumComisionEntre(mes.atDay(1), mes.atEndOfMonth()));
    }
}

/*
 * Builds one row per active branch with the day's and month-to-date sales totals and counts, the
 * day's non-cancelled appointments, and the open cash session with its balance. totalesGrupo then
 * sums those rows. Rows are maps with fixed string keys, and totalesGrupo relies on the same keys
 * and value types: BigDecimal totals, Integer sale counts, a numeric appointment count and a
 * Boolean cash flag.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.EstadoCita;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.contabilidad.EstadoSesionCaja;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.repository.contabilidad.SesionCajaRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.service.contabilidad.CajaService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Resumen por sucursal: ventas, caja y agenda.
 */
@Service
public class SucursalDashboardService {

    private final SucursalService sucursalService;
    private final VentaRepository ventaRepository;
    private final CitaRepository citaRepository;
    private final SesionCajaRepository sesionCajaRepository;
    private final CajaService cajaService;

    public SucursalDashboardService(SucursalService sucursalService,
                                    VentaRepository ventaRepository,
                                    CitaRepository citaRepository,
                                    SesionCajaRepository sesionCajaRepository,
                                    CajaService cajaService) {
        this.sucursalService = sucursalService;
        this.ventaRepository = ventaRepository;
        this.citaRepository = citaRepository;
        this.sesionCajaRepository = sesionCajaRepository;
        this.cajaService = cajaService;
    }

    public List<Map<String, Object>> resumenPorSucursal(LocalDate dia) {
        // A null day means today by the system clock.
        LocalDate fecha = dia != null ? dia : LocalDate.now();
        LocalDate inicioMes = fecha.withDayOfMonth(1);
        List<Map<String, Object>> filas = new ArrayList<>();

        for (Sucursal s : sucursalService.listarActivas()) {
            Map<String, Object> fila = new LinkedHashMap<>();
            fila.put("sucursal", s);

            List<Venta> ventasDia = ventaRepository
                .findByFechaAndSucursalIdOrderByFechaHoraDesc(fecha, s.getId());
            // Sales with a null total are skipped instead of failing the sum.
            BigDecimal totalDia = ventasDia.stream()
                .map(Venta::getTotal).filter(t -> t != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            fila.put("ventasDia", totalDia);
            fila.put("numVentasDia", ventasDia.size());

            BigDecimal totalMes = BigDecimal.ZERO;
            int numMes = 0;
            // Runs one query per day from the first of the month through fecha inclusive. For
            // example, fecha on the 15th means 15 queries per branch, including the day already
            // fetched above.
            for (LocalDate d = inicioMes; !d.isAfter(fecha); d = d.plusDays(1)) {
                List<Venta> vd = ventaRepository
                    .findByFechaAndSucursalIdOrderByFechaHoraDesc(d, s.getId());
                numMes += vd.size();
                totalMes = totalMes.add(vd.stream()
                    .map(Venta::getTotal).filter(t -> t != null)
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            fila.put("ventasMes", totalMes);
            fila.put("numVentasMes", numMes);

            // Every appointment not in CANCELADA is counted, including those with a null state.
            long citas = citaRepository.findByFechaAndSucursalIdOrderByHoraAsc(fecha, s.getId())
                .stream().filter(c -> c.getEstado() != EstadoCita.CANCELADA)
                .count();
            fila.put("citasDia", citas);

            // Takes the most recently opened session still in ABIERTA. With none, the balance is
            // zero.
            Optional<SesionCaja> abierta = sesionCajaRepository
                .findFirstByEstadoAndSucursalIdOrderByFechaAperturaDesc(
                    EstadoSesionCaja.ABIERTA, s.getId());
            fila.put("cajaAbierta", abierta.isPresent());
            fila.put("saldoCaja", abierta.map(cajaService::calcularSaldoSesion).orElse(BigDecimal.ZERO));

            filas.add(fila);
        }
        return filas;
    }

    /**
     * Missing keys default to zero. Sale counts are cast to Integer and totals to BigDecimal, so a
     * row holding other types for those keys throws ClassCastException. cajasAbiertas counts the
     * rows whose flag is exactly Boolean TRUE.
     */
    public Map<String, Object> totalesGrupo(List<Map<String, Object>> filas) {
        Map<String, Object> t = new LinkedHashMap<>();
        BigDecimal ventasDia = BigDecimal.ZERO;
        BigDecimal ventasMes = BigDecimal.ZERO;
        int numDia = 0;
        int numMes = 0;
        long citas = 0;
        int cajas = 0;
        for (Map<String, Object> f : filas) {
            ventasDia = ventasDia.add((BigDecimal) f.getOrDefault("ventasDia", BigDecimal.ZERO));
            ventasMes = ventasMes.add((BigDecimal) f.getOrDefault("ventasMes", BigDecimal.ZERO));
            numDia += (Integer) f.getOrDefault("numVentasDia", 0);
            numMes += (Integer) f.getOrDefault("numVentasMes", 0);
            citas += ((Number) f.getOrDefault("citasDia", 0L)).longValue();
            if (Boolean.TRUE.equals(f.get("cajaAbierta"))) cajas++;
        }
        t.put("ventasDia", ventasDia);
        t.put("ventasMes", ventasMes);
        t.put("numVentasDia", numDia);
        t.put("numVentasMes", numMes);
        t.put("citasDia", citas);
        t.put("cajasAbiertas", cajas);
        return t;
    }
}

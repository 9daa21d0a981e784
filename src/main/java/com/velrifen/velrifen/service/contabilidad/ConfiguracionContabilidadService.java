/*
 * Keeps the single accounting configuration row and the itemised fixed and variable expense lines,
 * and computes the monthly sales target from them. The configuration is the first row findAll
 * returns, and one is created with COP when none exists. Reading it through obtenerConfiguracion
 * first turns an old stored fixed or variable total into one expense line when that type has no
 * active lines, then rewrites both totals from the active lines. Saving or deleting a line also
 * rewrites the totals, so the two totals kept on the configuration follow the sum of the active
 * lines. calcularObjetivo combines salary, multiplier, line sums and the month's material cost
 * into a target, a progress percentage and per-day goals counted over Monday to Saturday.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.dto.ObjetivoVentasDto;
import com.velrifen.velrifen.dto.RentabilidadProductosDto;
import com.velrifen.velrifen.model.ConfiguracionContabilidad;
import com.velrifen.velrifen.model.contabilidad.MonedaContable;
import com.velrifen.velrifen.model.contabilidad.PartidaGastoObjetivo;
import com.velrifen.velrifen.model.contabilidad.TipoPartidaGastoObjetivo;
import com.velrifen.velrifen.repository.ConfiguracionContabilidadRepository;
import com.velrifen.velrifen.repository.contabilidad.PartidaGastoObjetivoRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConfiguracionContabilidadService {

    @Autowired
    private ConfiguracionContabilidadRepository configuracionContabilidadRepository;

    @Autowired
    private PartidaGastoObjetivoRepository partidaRepository;

    @Autowired
    private RentabilidadProductoService rentabilidadProductoService;

    /**
     * Only the first row findAll returns is used; if none exists, one is created and saved, so
     * even a read can write.
     */
    public ConfiguracionContabilidad obtenerConfiguracion() {
        ConfiguracionContabilidad config = configuracionContabilidadRepository.findAll().stream()
                .findFirst()
                .orElseGet(this::crearConfiguracionPorDefecto);
        // Every read runs the migration and the sync, which means at least two counts and a save
        // of the configuration even when nothing has changed.
        migrarTotalesSiHaceFalta(config);
        return config;
    }

    public ConfiguracionContabilidad guardar(ConfiguracionContabilidad config) {
        if (config.getMoneda() == null) {
            config.setMoneda(MonedaContable.COP);
        }
        if (config.getId() != null) {
            // If the id is not found, the incoming object itself is updated and saved.
            ConfiguracionContabilidad existente = configuracionContabilidadRepository.findById(config.getId())
                    .orElse(config);
            existente.setMoneda(config.getMoneda());
            // Salary and multiplier are copied as given, null included, while each opening balance
            // below is overwritten only when a value is sent, so leaving a balance out keeps the
            // stored one.
            existente.setSalarioMinimoCop(config.getSalarioMinimoCop());
            existente.setMultiplicadorSalario(config.getMultiplicadorSalario());
            if (config.getSaldoInicialNequi() != null) {
                existente.setSaldoInicialNequi(config.getSaldoInicialNequi());
            }
            if (config.getSaldoInicialBancos() != null) {
                existente.setSaldoInicialBancos(config.getSaldoInicialBancos());
            }
            if (config.getSaldoInicialCajaMayor() != null) {
                existente.setSaldoInicialCajaMayor(config.getSaldoInicialCajaMayor());
            }
            // Any fixed or variable totals sent in config are ignored here, because they are
            // recomputed from the active lines.
            sincronizarTotalesDesdePartidas(existente);
            return configuracionContabilidadRepository.save(existente);
        }
        // A configuration without an id is saved as sent, and its totals are not synced, since the
        // sync skips rows without an id.
        return configuracionContabilidadRepository.save(config);
    }

    public List<PartidaGastoObjetivo> listarPartidas(TipoPartidaGastoObjetivo tipo) {
        // Only active lines are returned, ordered by orden and then id.
        return partidaRepository.findByTipoAndActivoTrueOrderByOrdenAscIdAsc(tipo);
    }

    @Transactional
    public PartidaGastoObjetivo guardarPartida(TipoPartidaGastoObjetivo tipo, String nombre, BigDecimal importe, Long id) {
        if (tipo == null) {
            throw new IllegalArgumentException("Indique si es gasto fijo o variable.");
        }
        if (nombre == null || nombre.isBlank()) {
            throw new IllegalArgumentException("Indique el nombre del concepto.");
        }
        // A zero amount is allowed; only null and negative amounts are rejected.
        if (importe == null || importe.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("El importe debe ser cero o mayor.");
        }
        PartidaGastoObjetivo partida;
        if (id != null) {
            partida = partidaRepository.findById(id)
                    .orElseThrow(() -> new IllegalArgumentException("Partida no encontrada."));
            partida.setTipo(tipo);
        } else {
            partida = new PartidaGastoObjetivo();
            partida.setTipo(tipo);
            // A new line gets orden equal to the count of active lines of its type, e.g. with 3
            // active lines it gets 3 and sorts last; after deletions two lines can share an orden,
            // and the id then breaks the tie.
            partida.setOrden((int) partidaRepository.countByTipoAndActivoTrue(tipo));
        }
        partida.setNombre(nombre.trim());
        partida.setImporte(importe);
        partida.setActivo(true);
        PartidaGastoObjetivo guardada = partidaRepository.save(partida);
        sincronizarTotalesDesdePartidas(obtenerConfiguracionSinMigrar());
        return guardada;
    }

    @Transactional
    public void eliminarPartida(Long id) {
        PartidaGastoObjetivo partida = partidaRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Partida no encontrada."));
        // Deletion is soft: the line is only deactivated and drops out of listings and sums.
        partida.setActivo(false);
        partidaRepository.save(partida);
        // Skipping migration matters here. After the last line of a type is deleted, the stored
        // total still holds the old value, and migrarTipoSiHaceFalta would rebuild a "Total
        // previo" line from it; the sync first sets that total to zero.
        sincronizarTotalesDesdePartidas(obtenerConfiguracionSinMigrar());
    }

    public BigDecimal sumarPartidas(TipoPartidaGastoObjetivo tipo) {
        // A line with a null amount counts as zero.
        return listarPartidas(tipo).stream()
                .map(p -> p.getImporte() != null ? p.getImporte() : BigDecimal.ZERO)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public ObjetivoVentasDto calcularObjetivo(BigDecimal ventasMes) {
        return calcularObjetivo(ventasMes, null);
    }

    public ObjetivoVentasDto calcularObjetivo(BigDecimal ventasMes, BigDecimal ventasDia) {
        // Going through obtenerConfiguracion means the migration and sync also run, and save, on
        // every target calculation.
        ConfiguracionContabilidad config = obtenerConfiguracion();
        ObjetivoVentasDto dto = new ObjetivoVentasDto();

        LocalDate hoy = LocalDate.now();
        YearMonth mes = YearMonth.from(hoy);
        int diasMes = contarDiasLaborablesEnMes(mes);
        int diasRestantes = contarDiasLaborablesRestantes(hoy);

        MonedaContable moneda = config.getMoneda() != null ? config.getMoneda() : MonedaContable.COP;
        BigDecimal salarioMinimo = bd(config.getSalarioMinimoCop());
        BigDecimal multiplicador = bd(config.getMultiplicadorSalario());
        BigDecimal gastosFijos = sumarPartidas(TipoPartidaGastoObjetivo.FIJO);
        BigDecimal costesVariables = sumarPartidas(TipoPartidaGastoObjetivo.VARIABLE);
        // The material cost is reported in the DTO and counted in the total costs, but it does not
        // change the target.
        BigDecimal costeMaterial = costeMaterialMesActual(hoy);

        // The target is salary times multiplier, e.g. 1300000 × 3 = 3900000. It is used as both
        // the profit goal and the monthly sales goal, and margenRestante is that target minus
        // costs, which can be negative.
        BigDecimal metaSmi = salarioMinimo.multiply(multiplicador);
        BigDecimal costosTotales = gastosFijos.add(costesVariables).add(costeMaterial);
        BigDecimal margenRestante = metaSmi.subtract(costosTotales);

        dto.setMoneda(moneda);
        dto.setSalarioMinimo(salarioMinimo);
        dto.setMultiplicadorSueldos(multiplicador);
        dto.setGastosFijos(gastosFijos);
        dto.setCostesVariables(costesVariables);
        dto.setCosteMaterialMes(costeMaterial);
        dto.setCostosTotales(costosTotales);
        dto.setBeneficioObjetivo(metaSmi);
        dto.setObjetivoVentasMes(metaSmi);
        dto.setMargenRestante(margenRestante);
        dto.setVentasMes(ventasMes != null ? ventasMes : BigDecimal.ZERO);
        dto.setVentasDia(ventasDia != null ? ventasDia : BigDecimal.ZERO);
        dto.setDiasDelMes(diasMes);
        dto.setDiasRestantesMes(diasRestantes);

        // The shortfall never goes below zero once sales pass the target.
        BigDecimal faltante = metaSmi.subtract(dto.getVentasMes());
        if (faltante.compareTo(BigDecimal.ZERO) < 0) {
            faltante = BigDecimal.ZERO;
        }
        dto.setFaltante(faltante);

        if (metaSmi.compareTo(BigDecimal.ZERO) > 0) {
            // Example: sales of 2925000 against 3900000 give 75. The value is capped at 999, and
            // it is left unset when the target is zero, which also avoids dividing by zero.
            int pct = dto.getVentasMes()
                    .multiply(BigDecimal.valueOf(100))
                    .divide(metaSmi, 0, RoundingMode.HALF_UP)
                    .intValue();
            dto.setPorcentajeCumplimiento(Math.min(pct, 999));
        }

        // The target is averaged over all workdays of the month, e.g. 3900000 / 26 = 150000.00.
        if (metaSmi.compareTo(BigDecimal.ZERO) > 0 && diasMes > 0) {
            dto.setObjetivoVentasDiaPromedio(
                    metaSmi.divide(BigDecimal.valueOf(diasMes), 2, RoundingMode.HALF_UP));
        }
        if (faltante.compareTo(BigDecimal.ZERO) > 0) {
            // diasRestantes includes today, so it is zero only when today is a Sunday that ends
            // the month; in that case the whole shortfall becomes the daily goal. Otherwise, e.g.
            // 975000 over 5 days gives 195000.00.
            if (diasRestantes > 0) {
                dto.setObjetivoVentasDiaRestante(
                        faltante.divide(BigDecimal.valueOf(diasRestantes), 2, RoundingMode.HALF_UP));
            } else {
                dto.setObjetivoVentasDiaRestante(faltante);
            }
        }
        return dto;
    }

    /** Lunes–sábado cuentan como día laborable; domingo no. */
    static boolean esDiaLaborableOptica(LocalDate fecha) {
        return fecha != null && fecha.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    /**
     * A null month gives 0. For example, a 30-day month that starts on a Monday has 4 Sundays and
     * so 26 workdays.
     */
    static int contarDiasLaborablesEnMes(YearMonth mes) {
        if (mes == null) {
            return 0;
        }
        int n = 0;
        LocalDate fin = mes.atEndOfMonth();
        for (LocalDate d = mes.atDay(1); !d.isAfter(fin); d = d.plusDays(1)) {
            if (esDiaLaborableOptica(d)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Días laborables desde {@code desde} (inclusive) hasta fin de mes.
     */
    static int contarDiasLaborablesRestantes(LocalDate desde) {
        if (desde == null) {
            return 0;
        }
        // The count includes desde itself, e.g. from a Saturday the 30th of a 31-day month it
        // gives 2 if the 31st is not a Sunday, otherwise 1.
        LocalDate fin = YearMonth.from(desde).atEndOfMonth();
        int n = 0;
        for (LocalDate d = desde; !d.isAfter(fin); d = d.plusDays(1)) {
            if (esDiaLaborableOptica(d)) {
                n++;
            }
        }
        return n;
    }

    public BigDecimal costeMaterialMesActual() {
        return costeMaterialMesActual(LocalDate.now());
    }

    /**
     * The whole calendar month is used, from day 1 to the last day, future days included. Any
     * error gives zero, so the target can still be computed.
     */
    private BigDecimal costeMaterialMesActual(LocalDate hoy) {
        LocalDate inicio = hoy.withDayOfMonth(1);
        LocalDate fin = hoy.withDayOfMonth(hoy.lengthOfMonth());
        try {
            RentabilidadProductosDto rent = rentabilidadProductoService.construir(inicio, fin);
            return rent.getCostoTotal() != null ? rent.getCostoTotal() : BigDecimal.ZERO;
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private ConfiguracionContabilidad obtenerConfiguracionSinMigrar() {
        return configuracionContabilidadRepository.findAll().stream()
                .findFirst()
                .orElseGet(this::crearConfiguracionPorDefecto);
    }

    /**
     * Migrating before syncing means a line created from an old total is already counted in the
     * totals saved right after.
     */
    private void migrarTotalesSiHaceFalta(ConfiguracionContabilidad config) {
        migrarTipoSiHaceFalta(TipoPartidaGastoObjetivo.FIJO, config.getGastosFijosMensuales(), "Total previo (fijos)");
        migrarTipoSiHaceFalta(TipoPartidaGastoObjetivo.VARIABLE, config.getCostesVariablesMensuales(), "Total previo (variables)");
        sincronizarTotalesDesdePartidas(config);
    }

    private void migrarTipoSiHaceFalta(TipoPartidaGastoObjetivo tipo, Double totalActual, String nombreDefault) {
        // Migration happens only when the type has no active lines and the stored total is
        // positive. For example, a stored fixed total of 2000000 becomes one active line "Total
        // previo (fijos)" of 2000000 at orden 0.
        if (partidaRepository.countByTipoAndActivoTrue(tipo) > 0) {
            return;
        }
        if (totalActual == null || totalActual <= 0) {
            return;
        }
        PartidaGastoObjetivo partida = new PartidaGastoObjetivo();
        partida.setTipo(tipo);
        partida.setNombre(nombreDefault);
        partida.setImporte(BigDecimal.valueOf(totalActual.doubleValue()));
        partida.setOrden(0);
        partida.setActivo(true);
        partidaRepository.save(partida);
    }

    private void sincronizarTotalesDesdePartidas(ConfiguracionContabilidad config) {
        // A configuration without an id is left untouched.
        if (config == null || config.getId() == null) {
            return;
        }
        // The totals are stored as double, so the BigDecimal sums lose exactness there.
        config.setGastosFijosMensuales(sumarPartidas(TipoPartidaGastoObjetivo.FIJO).doubleValue());
        config.setCostesVariablesMensuales(sumarPartidas(TipoPartidaGastoObjetivo.VARIABLE).doubleValue());
        configuracionContabilidadRepository.save(config);
    }

    /**
     * The default row is persisted at once rather than only built in memory.
     */
    private ConfiguracionContabilidad crearConfiguracionPorDefecto() {
        ConfiguracionContabilidad config = new ConfiguracionContabilidad();
        config.setMoneda(MonedaContable.COP);
        return configuracionContabilidadRepository.save(config);
    }

    /**
     * A null value becomes zero, so a missing salary or multiplier gives a target of zero.
     */
    private BigDecimal bd(Double valor) {
        return valor != null ? BigDecimal.valueOf(valor) : BigDecimal.ZERO;
    }
}

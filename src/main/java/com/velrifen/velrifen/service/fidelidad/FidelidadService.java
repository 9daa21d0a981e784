/*
 * Keeps per-patient loyalty point balances. Sales add points based on the money actually paid,
 * redemptions subtract points and return their value in pesos, and referral bonuses add points.
 * Each change goes through obtenerOCrear, which creates a zero-balance account on first use. It
 * then saves the new balance and writes a movement row with the signed points and the resulting
 * balance, so history can be read newest first. Point rates, the redemption minimum and the on/off
 * switch come from FidelidadProperties. isActivo also requires the current plan to include
 * loyalty, and within this class only acreditarBonus checks that combined flag.
 */
package com.velrifen.velrifen.service.fidelidad;

import com.velrifen.velrifen.config.FidelidadProperties;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.PagoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.model.fidelidad.CuentaFidelidad;
import com.velrifen.velrifen.model.fidelidad.MovimientoFidelidad;
import com.velrifen.velrifen.model.fidelidad.TipoMovimientoFidelidad;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.fidelidad.CuentaFidelidadRepository;
import com.velrifen.velrifen.repository.fidelidad.MovimientoFidelidadRepository;
import com.velrifen.velrifen.service.saas.PlanAccesoService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FidelidadService {

    @Autowired private FidelidadProperties properties;
    @Autowired private CuentaFidelidadRepository cuentaRepository;
    @Autowired private MovimientoFidelidadRepository movimientoRepository;
    @Autowired private PacienteRepository pacienteRepository;
    @Autowired private PlanAccesoService planAccesoService;

    /**
     * Both the configured switch and the plan must be on. canjear and acumularPorVenta check only
     * the configured switch.
     */
    public boolean isActivo() {
        return properties.isActivo() && planAccesoService.actuales().isFidelidad();
    }

    public FidelidadProperties getProperties() {
        return properties;
    }

    /**
     * Read-only: a null id, or a patient without an account, gives 0 and creates nothing.
     */
    public int saldo(Long pacienteId) {
        if (pacienteId == null) return 0;
        return cuentaRepository.findByPacienteId(pacienteId)
                .map(CuentaFidelidad::getSaldoPuntos)
                .orElse(0);
    }

    /**
     * Insertion-ordered map for the view. activo reflects only the configured switch, and
     * valorCanje is the pesos value of the whole current balance.
     */
    public Map<String, Object> resumenPaciente(Long pacienteId) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("activo", properties.isActivo());
        map.put("pacienteId", pacienteId);
        int saldo = saldo(pacienteId);
        map.put("saldoPuntos", saldo);
        map.put("valorCanje", properties.valorCanje(saldo));
        map.put("pesosPorPunto", properties.getPesosPorPunto());
        map.put("valorPuntoPesos", properties.getValorPuntoPesos());
        map.put("minimoCanje", properties.getMinimoCanje());
        map.put("etiquetaRegla", "1 punto por cada $" + properties.getPesosPorPunto()
                + " · 1 punto = $" + properties.getValorPuntoPesos() + " al canjear");
        return map;
    }

    /**
     * Returns at most 30 movements, newest first, with the id breaking ties between equal
     * timestamps. A patient without an account gives an empty list.
     */
    public List<MovimientoFidelidad> historial(Long pacienteId) {
        return cuentaRepository.findByPacienteId(pacienteId)
                .map(c -> movimientoRepository.findTop30ByCuentaIdOrderByFechaHoraDescIdDesc(c.getId()))
                .orElse(List.of());
    }

    /**
     * When called from this class's transactional methods, it runs inside their transaction. An
     * unknown patient id throws IllegalArgumentException before anything is saved.
     */
    @Transactional
    public CuentaFidelidad obtenerOCrear(Long pacienteId) {
        return cuentaRepository.findByPacienteId(pacienteId).orElseGet(() -> {
            Paciente paciente = pacienteRepository.findById(pacienteId)
                    .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
            CuentaFidelidad cuenta = new CuentaFidelidad();
            cuenta.setPaciente(paciente);
            cuenta.setSaldoPuntos(0);
            return cuentaRepository.save(cuenta);
        });
    }

    @Transactional
    public BigDecimal canjear(Long pacienteId, int puntos, Long ventaId, String concepto) {
        if (!properties.isActivo()) {
            throw new IllegalStateException("El programa de fidelidad no está activo.");
        }
        if (pacienteId == null) {
            throw new IllegalArgumentException("Debe seleccionar un paciente para canjear puntos.");
        }
        if (puntos < properties.getMinimoCanje()) {
            throw new IllegalArgumentException("El canje mínimo es de " + properties.getMinimoCanje() + " puntos.");
        }
        CuentaFidelidad cuenta = obtenerOCrear(pacienteId);
        if (cuenta.getSaldoPuntos() < puntos) {
            throw new IllegalArgumentException("Saldo insuficiente. Tiene " + cuenta.getSaldoPuntos() + " puntos.");
        }
        int nuevoSaldo = cuenta.getSaldoPuntos() - puntos;
        cuenta.setSaldoPuntos(nuevoSaldo);
        cuentaRepository.save(cuenta);
        registrarMovimiento(cuenta, TipoMovimientoFidelidad.CANJE, -puntos, nuevoSaldo,
                concepto != null ? concepto : "Canje de puntos", ventaId);
        // The value returned is for the points redeemed, not for the remaining balance.
        return properties.valorCanje(puntos);
    }

    @Transactional
    public void acumularPorVenta(Venta venta) {
        if (!properties.isActivo() || venta == null || venta.getPaciente() == null) {
            return;
        }
        BigDecimal base = baseAcumulacion(venta);
        // puntosPorImporte decides the rounding. Zero or fewer points ends here without creating
        // an account.
        int puntos = properties.puntosPorImporte(base);
        if (puntos <= 0) {
            return;
        }
        Long pacienteId = venta.getPaciente().getId();
        CuentaFidelidad cuenta = obtenerOCrear(pacienteId);
        int nuevoSaldo = cuenta.getSaldoPuntos() + puntos;
        cuenta.setSaldoPuntos(nuevoSaldo);
        cuentaRepository.save(cuenta);
        // The movement concept names the invoice number, or the sale id when the sale has no
        // invoice.
        String factura = venta.getFactura() != null ? venta.getFactura().getNumero() : String.valueOf(venta.getId());
        registrarMovimiento(cuenta, TipoMovimientoFidelidad.ACUMULACION, puntos, nuevoSaldo,
                "Compra factura " + factura, venta.getId());
    }

    /**
     * With no payments, the sale total is used, or zero when that is null. Otherwise only positive
     * payments made by money methods count. For example, 100 paid by another method plus 50 in
     * PUNTOS plus 30 by GIFT_CARD gives a base of 100.
     */
    public BigDecimal baseAcumulacion(Venta venta) {
        if (venta.getPagos() == null || venta.getPagos().isEmpty()) {
            return venta.getTotal() != null ? venta.getTotal() : BigDecimal.ZERO;
        }
        BigDecimal base = BigDecimal.ZERO;
        for (PagoVenta pago : venta.getPagos()) {
            if (pago.getImporte() == null || pago.getImporte().compareTo(BigDecimal.ZERO) <= 0) continue;
            // Solo suman los pagos con dinero real, no créditos, puntos, descuentos ni tarjetas regalo
            if (pago.getMetodo() == MetodoPagoContable.CREDITO
                    || pago.getMetodo() == MetodoPagoContable.PUNTOS
                    || pago.getMetodo() == MetodoPagoContable.DESCUENTO_REFERIDO
                    || pago.getMetodo() == MetodoPagoContable.DESCUENTO
                    || pago.getMetodo() == MetodoPagoContable.GIFT_CARD) {
                continue;
            }
            base = base.add(pago.getImporte());
        }
        return base;
    }

    /**
     * The switch has no default, so it must list every enum constant. Adding a constant without a
     * case here stops compilation.
     */
    public String etiquetaTipo(TipoMovimientoFidelidad tipo) {
        if (tipo == null) return "—";
        return switch (tipo) {
            case ACUMULACION -> "Acumulación";
            case CANJE -> "Canje";
            case AJUSTE -> "Ajuste";
            case REFERIDO -> "Referido";
        };
    }

    @Transactional
    public void acreditarBonus(Long pacienteId, int puntos, String concepto, Long ventaId) {
        if (!isActivo() || pacienteId == null || puntos <= 0) {
            return;
        }
        CuentaFidelidad cuenta = obtenerOCrear(pacienteId);
        int nuevoSaldo = cuenta.getSaldoPuntos() + puntos;
        cuenta.setSaldoPuntos(nuevoSaldo);
        cuentaRepository.save(cuenta);
        registrarMovimiento(cuenta, TipoMovimientoFidelidad.REFERIDO, puntos, nuevoSaldo,
                concepto != null ? concepto : "Bonus referido", ventaId);
    }

    /**
     * The timestamp is the current time, not the sale's time. puntos keeps its sign, so
     * redemptions are stored as negative values.
     */
    private void registrarMovimiento(CuentaFidelidad cuenta, TipoMovimientoFidelidad tipo, int puntos,
                                     int saldoResultante, String concepto, Long ventaId) {
        MovimientoFidelidad mov = new MovimientoFidelidad();
        mov.setCuenta(cuenta);
        mov.setTipo(tipo);
        mov.setPuntos(puntos);
        mov.setSaldoResultante(saldoResultante);
        mov.setConcepto(concepto);
        mov.setVentaId(ventaId);
        mov.setFechaHora(LocalDateTime.now());
        movimientoRepository.save(mov);
    }
}

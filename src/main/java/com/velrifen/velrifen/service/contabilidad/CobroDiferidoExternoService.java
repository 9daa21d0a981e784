/*
 * Turns a sale payment made with one of the deferred external-financing methods into a
 * CobroDiferidoExterno scheduled for a later collection date. That date comes from
 * DiasHabilesColombia, and the record starts as PENDIENTE. cobrar settles one pending record by
 * posting a COBRO movement through libroDiarioService and marking it COBRADO with the movement id.
 * liquidarVencidos settles every pending record due on or before a cutoff. Only PENDIENTE records
 * can be settled, so each one posts at most one ledger movement.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.CobroDiferidoExterno;
import com.velrifen.velrifen.model.contabilidad.EstadoCobroDiferido;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.PagoVenta;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.contabilidad.CobroDiferidoExternoRepository;
import com.velrifen.velrifen.util.DiasHabilesColombia;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cobro a la óptica por Sistecredito y Addi (calendario días hábiles Colombia).
 */
@Service
public class CobroDiferidoExternoService {

    @Autowired
    private CobroDiferidoExternoRepository cobroDiferidoExternoRepository;

    @Autowired
    private LibroDiarioService libroDiarioService;

    @Transactional
    public CobroDiferidoExterno programarDesdePago(Venta venta, PagoVenta pago, Usuario usuario) {
        if (pago == null || pago.getMetodo() == null || !pago.getMetodo().esFinanciacionExternaDiferida()) {
            throw new IllegalArgumentException("Solo Sistecredito o Addi generan cobro diferido.");
        }
        BigDecimal importe = pago.getImporte() != null ? pago.getImporte() : BigDecimal.ZERO;
        if (importe.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("El importe del cobro diferido debe ser mayor que cero.");
        }

        LocalDate aceptacion = venta.getFecha() != null ? venta.getFecha() : LocalDate.now();
        LocalDate fechaCobro;
        int diasHabiles;
        String detalle;

        if (pago.getMetodo() == MetodoPagoContable.SISTECREDITO) {
            fechaCobro = DiasHabilesColombia.fechaCobroSistecredito(aceptacion);
            // For this method the stored term is the fixed number 95; it is not counted from the
            // computed date.
            diasHabiles = 95;
            detalle = "Sistecredito: cobro a la óptica a los " + diasHabiles
                    + " días hábiles (calendario laboral Colombia). No ingresa a caja hasta esa fecha.";
        } else {
            fechaCobro = DiasHabilesColombia.fechaCobroAddi(aceptacion);
            // For the other method the term is counted: the business days from the day after
            // acceptance through the collection date, inclusive. For example, if esDiaHabil is
            // true for 2 of the 4 days in that span, 2 is stored.
            diasHabiles = contarDiasHabilesInclusive(aceptacion.plusDays(1), fechaCobro);
            detalle = "Addi: cobro a la óptica tras 1 mes de días hábiles (calendario laboral Colombia). "
                    + "Fecha programada: " + fechaCobro + ". No ingresa a caja hasta esa fecha.";
        }

        CobroDiferidoExterno cobro = new CobroDiferidoExterno();
        cobro.setVenta(venta);
        cobro.setPaciente(venta.getPaciente());
        cobro.setPagoVenta(pago);
        cobro.setMetodo(pago.getMetodo());
        cobro.setImporte(importe);
        cobro.setFechaAceptacion(aceptacion);
        cobro.setFechaCobroProgramada(fechaCobro);
        cobro.setDiasHabilesPlazo(diasHabiles);
        cobro.setDetallePlazo(detalle);
        cobro.setEstado(EstadoCobroDiferido.PENDIENTE);
        cobro.setUsuarioRegistro(usuario);
        return cobroDiferidoExternoRepository.save(cobro);
    }

    @Transactional(readOnly = true)
    public List<CobroDiferidoExterno> listarPendientes() {
        return cobroDiferidoExternoRepository.findByEstadoOrderByFechaCobroProgramadaAsc(EstadoCobroDiferido.PENDIENTE);
    }

    @Transactional(readOnly = true)
    public List<CobroDiferidoExterno> listarPorVenta(Long ventaId) {
        if (ventaId == null) {
            return List.of();
        }
        return cobroDiferidoExternoRepository.findByVentaIdOrderByIdAsc(ventaId);
    }

    @Transactional
    public CobroDiferidoExterno cobrar(Long id) {
        CobroDiferidoExterno cobro = cobroDiferidoExternoRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Cobro diferido no encontrado."));
        if (cobro.getEstado() != EstadoCobroDiferido.PENDIENTE) {
            throw new IllegalStateException("Este cobro ya no está pendiente.");
        }

        String factura = cobro.getVenta() != null && cobro.getVenta().getFactura() != null
                ? cobro.getVenta().getFactura().getNumero()
                : "venta #" + (cobro.getVenta() != null ? cobro.getVenta().getId() : "?");

        // The movement is recorded under the user who registered the deferred charge, not the
        // caller. Its source id and the "COBRO_DIFERIDO" tag link it back to this record.
        MovimientoContable mov = libroDiarioService.registrar(
                cobro.getUsuarioRegistro(),
                TipoMovimientoContable.COBRO,
                cobro.getImporte(),
                "Liquidación " + cobro.getMetodo().getEtiqueta() + " — " + factura + " (programado " + cobro.getFechaCobroProgramada() + ")",
                cobro.getMetodo(),
                null,
                cobro.getId(),
                "COBRO_DIFERIDO");

        cobro.setEstado(EstadoCobroDiferido.COBRADO);
        cobro.setFechaCobroReal(LocalDateTime.now());
        cobro.setMovimientoContableId(mov.getId());
        return cobroDiferidoExternoRepository.save(cobro);
    }

    @Transactional
    public int liquidarVencidos(LocalDate hasta) {
        LocalDate corte = hasta != null ? hasta : LocalDate.now();
        List<CobroDiferidoExterno> vencidos = cobroDiferidoExternoRepository
                .findByEstadoAndFechaCobroProgramadaLessThanEqualOrderByFechaCobroProgramadaAsc(
                        EstadoCobroDiferido.PENDIENTE, corte);
        int n = 0;
        for (CobroDiferidoExterno c : new ArrayList<>(vencidos)) {
            cobrar(c.getId());
            n++;
        }
        return n;
    }

    /**
     * Counts the days in desde..hasta inclusive for which esDiaHabil is true. Returns 0 when
     * either bound is null or desde is after hasta.
     */
    private static int contarDiasHabilesInclusive(LocalDate desde, LocalDate hasta) {
        if (desde == null || hasta == null || desde.isAfter(hasta)) {
            return 0;
        }
        int n = 0;
        for (LocalDate d = desde; !d.isAfter(hasta); d = d.plusDays(1)) {
            if (DiasHabilesColombia.esDiaHabil(d)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns null for a null or empty list. Otherwise each record gives one sentence, and the
     * sentences are joined with " · ". A null stored term shows a generic calendar note instead of
     * a count.
     */
    public static String resumenMensajePos(List<CobroDiferidoExterno> cobros) {
        if (cobros == null || cobros.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (CobroDiferidoExterno c : cobros) {
            if (!sb.isEmpty()) {
                sb.append(" · ");
            }
            sb.append(c.getMetodo().getEtiqueta())
                    .append(" aceptado: no se cobra a la óptica hasta ")
                    .append(c.getFechaCobroProgramada())
                    .append(" (")
                    .append(c.getDiasHabilesPlazo() != null
                            ? c.getDiasHabilesPlazo() + " días hábiles CO"
                            : "calendario laboral CO")
                    .append(")");
        }
        return sb.toString();
    }
}

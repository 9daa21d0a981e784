/*
 * Keeps the owner's loan account as a log of DeudaExternaMovimiento rows that this class only
 * appends to. The balance is recomputed from all rows on every read, not stored. Loans and
 * repayments are also posted to the daily ledger, and each row keeps that ledger movement's id.
 * The opening balance is not posted, and a gasto payment only links a ledger movement that already
 * exists. Every write first requires TenantBranding.esCristal(), and the first movement must be
 * the opening balance, which is why a first loan is redirected to it.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.DeudaExternaMovimiento;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoDeudaExterna;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.repository.contabilidad.DeudaExternaMovimientoRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.tenant.TenantBranding;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeudaExternaService {

    private final DeudaExternaMovimientoRepository repository;
    private final LibroDiarioService libroDiarioService;
    private final UsuarioRepository usuarioRepository;
    private final CajaService cajaService;
    private final MovimientoContableRepository movimientoContableRepository;
    private final ConfiguracionContabilidadService configuracionContabilidadService;

    public DeudaExternaService(DeudaExternaMovimientoRepository repository,
                               LibroDiarioService libroDiarioService,
                               UsuarioRepository usuarioRepository,
                               CajaService cajaService,
                               MovimientoContableRepository movimientoContableRepository,
                               ConfiguracionContabilidadService configuracionContabilidadService) {
        this.repository = repository;
        this.libroDiarioService = libroDiarioService;
        this.usuarioRepository = usuarioRepository;
        this.cajaService = cajaService;
        this.movimientoContableRepository = movimientoContableRepository;
        this.configuracionContabilidadService = configuracionContabilidadService;
    }

    /**
     * True only when no movement of any type exists. This gates the one-time opening balance and
     * the redirect of a first loan.
     */
    public boolean sinMovimientos() {
        return repository.count() == 0;
    }

    /** Deuda al dueño: suma los movimientos que aumentan la deuda y resta las devoluciones; nunca negativa. */
    public BigDecimal saldoPendiente() {
        BigDecimal saldo = BigDecimal.ZERO;
        // Ascending order does not change the total because the clamp is applied once, at the end.
        // For example, SALDO_INICIAL 500,000 plus PRESTAMO 200,000 minus DEVOLUCION 150,000 gives
        // 550,000. A running total that dips below zero partway through is not reset.
        for (DeudaExternaMovimiento m : repository.findAllByOrderByFechaHoraAsc()) {
            // Rows without an amount are skipped rather than counted.
            if (m.getImporte() == null) {
                continue;
            }
            // A type that is not DEVOLUCION and for which aumentaDeuda is false leaves the balance
            // unchanged.
            if (m.aumentaDeuda()) {
                saldo = saldo.add(m.getImporte());
            } else if (m.getTipo() == TipoDeudaExterna.DEVOLUCION) {
                saldo = saldo.subtract(m.getImporte());
            }
        }
        return saldo.max(BigDecimal.ZERO);
    }

    /**
     * Returns at most 50 rows, newest first, whereas saldoPendiente always reads every row.
     */
    public List<DeudaExternaMovimiento> historialReciente() {
        return repository.findTop50ByOrderByFechaHoraDesc();
    }

    @Transactional
    public DeudaExternaMovimiento registrarSaldoInicial(Usuario usuario, BigDecimal importe, String notas) {
        // The tenant check runs before any read, so other tenants get an IllegalStateException
        // even when the log is empty.
        exigirCristal();
        // The opening balance is accepted only while the log is empty, so it can be loaded once
        // and is always the earliest movement.
        if (!sinMovimientos()) {
            throw new IllegalStateException(
                    "Ya hay movimientos de deuda externa. El saldo inicial solo se puede cargar una vez al empezar.");
        }
        BigDecimal monto = ContabilidadFormatUtils.nz(importe);
        if (monto.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Indique un importe mayor que cero.");
        }
        Usuario u = resolverUsuario(usuario);
        // Trimmed notes are appended after a dash, so notas "  caja chica " gives "... (histórico)
        // — caja chica". Blank notes leave the concept unchanged, although the trimmed blank is
        // still stored in notas.
        String concepto = "Saldo inicial de deuda externa (histórico)";
        if (notas != null && !notas.isBlank()) {
            concepto = concepto + " — " + notas.trim();
        }

        DeudaExternaMovimiento reg = new DeudaExternaMovimiento();
        reg.setTipo(TipoDeudaExterna.SALDO_INICIAL);
        reg.setImporte(monto);
        reg.setFecha(LocalDate.now());
        reg.setFechaHora(LocalDateTime.now());
        reg.setConcepto(concepto);
        reg.setNotas(notas != null ? notas.trim() : null);
        reg.setUsuario(u);
        // Nothing is posted to the ledger for the opening balance, so this row has no linked
        // movement.
        reg.setMovimientoContableId(null);
        return repository.save(reg);
    }

    @Transactional
    public DeudaExternaMovimiento registrarPrestamo(Usuario usuario, BigDecimal importe, String notas) {
        exigirCristal();
        // On an empty log, a loan becomes the opening balance instead: it is stored as
        // SALDO_INICIAL and nothing is posted to the ledger.
        if (sinMovimientos()) {
            return registrarSaldoInicial(usuario, importe, notas);
        }
        BigDecimal monto = ContabilidadFormatUtils.nz(importe);
        if (monto.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Indique un importe mayor que cero.");
        }
        Usuario u = resolverUsuario(usuario);
        String concepto = "Préstamo del dueño a la óptica";
        if (notas != null && !notas.isBlank()) {
            concepto = concepto + " — " + notas.trim();
        }
        // Posted as an EFECTIVO PRESTAMO_DUENO with no cash session and no reference id, only the
        // DEUDA_EXTERNA label. The returned movement's id is then stored on the debt row.
        MovimientoContable mov = libroDiarioService.registrar(u, TipoMovimientoContable.PRESTAMO_DUENO,
                monto, concepto, MetodoPagoContable.EFECTIVO, null, null, "DEUDA_EXTERNA");

        DeudaExternaMovimiento reg = new DeudaExternaMovimiento();
        reg.setTipo(TipoDeudaExterna.PRESTAMO);
        reg.setImporte(monto);
        reg.setFecha(LocalDate.now());
        reg.setFechaHora(LocalDateTime.now());
        reg.setConcepto(concepto);
        reg.setNotas(notas != null ? notas.trim() : null);
        reg.setUsuario(u);
        reg.setMovimientoContableId(mov.getId());
        return repository.save(reg);
    }

    @Transactional
    public DeudaExternaMovimiento registrarDevolucion(Usuario usuario, BigDecimal importe, String notas) {
        // Defaults to EFECTIVO, which requires an open cash session.
        return registrarDevolucion(usuario, importe, notas, MetodoPagoContable.EFECTIVO);
    }

    @Transactional
    public DeudaExternaMovimiento registrarDevolucion(Usuario usuario, BigDecimal importe, String notas,
                                                      MetodoPagoContable metodoPago) {
        exigirCristal();
        BigDecimal monto = ContabilidadFormatUtils.nz(importe);
        if (monto.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Indique un importe mayor que cero.");
        }
        // The balance is checked before the method. With 300,000 owed, a 350,000 repayment is
        // refused whatever method is used.
        BigDecimal saldo = saldoPendiente();
        if (monto.compareTo(saldo) > 0) {
            throw new IllegalArgumentException("No puede devolver más de lo adeudado. Saldo pendiente: "
                    + ContabilidadFormatUtils.cop(saldo));
        }
        MetodoPagoContable metodo = metodoPago != null ? metodoPago : MetodoPagoContable.EFECTIVO;
        // Only EFECTIVO and NEQUI pass this check, and a null method has already become EFECTIVO
        // above.
        if (metodo != MetodoPagoContable.EFECTIVO && metodo != MetodoPagoContable.NEQUI) {
            throw new IllegalArgumentException("La devolución solo admite Efectivo o Nequi.");
        }
        Usuario u = resolverUsuario(usuario);
        SesionCaja sesion = null;
        // A cash repayment needs the open session so the ledger entry is tied to it. A NEQUI
        // repayment passes a null session instead but must fit within disponibleNequi.
        if (metodo == MetodoPagoContable.EFECTIVO) {
            sesion = cajaService.obtenerSesionAbierta().orElseThrow(() ->
                    new IllegalStateException("Debe abrir la caja para devolver en efectivo (se descuenta del cajón)."));
        } else {
            BigDecimal saldoNequi = disponibleNequi();
            if (monto.compareTo(saldoNequi) > 0) {
                throw new IllegalArgumentException("No hay suficiente saldo en Nequi. Disponible: "
                        + ContabilidadFormatUtils.cop(saldoNequi));
            }
        }
        String concepto = metodo == MetodoPagoContable.NEQUI
                ? "Devolución préstamo al dueño (Nequi)"
                : "Devolución préstamo al dueño";
        if (notas != null && !notas.isBlank()) {
            concepto = concepto + " — " + notas.trim();
        }
        // The debt row is saved only after the ledger call returns, and it stores that movement's
        // id.
        MovimientoContable mov = libroDiarioService.registrar(u, TipoMovimientoContable.DEVOLUCION_DUENO,
                monto, concepto, metodo, sesion, null, "DEUDA_EXTERNA");

        DeudaExternaMovimiento reg = new DeudaExternaMovimiento();
        reg.setTipo(TipoDeudaExterna.DEVOLUCION);
        reg.setImporte(monto);
        reg.setFecha(LocalDate.now());
        reg.setFechaHora(LocalDateTime.now());
        reg.setConcepto(concepto);
        reg.setNotas(notas != null ? notas.trim() : null);
        reg.setUsuario(u);
        reg.setMovimientoContableId(mov.getId());
        return repository.save(reg);
    }

    /**
     * Computes the starting NEQUI balance from configuration, plus all NEQUI ledger amounts of
     * entry types, minus those of exit types, using the type sets on LibroDiarioService. Unlike
     * saldoPendiente, the result is not clamped: a start of 100,000 with 250,000 in and 400,000
     * out gives -50,000.
     */
    public BigDecimal disponibleNequi() {
        BigDecimal inicial = ContabilidadFormatUtils.nz(
                configuracionContabilidadService.obtenerConfiguracion().getSaldoInicialNequi());
        BigDecimal entradas = ContabilidadFormatUtils.nz(
                movimientoContableRepository.sumImportePorTiposYMetodoTodo(
                        LibroDiarioService.TIPOS_ENTRADA_UBICACION, MetodoPagoContable.NEQUI));
        BigDecimal salidas = ContabilidadFormatUtils.nz(
                movimientoContableRepository.sumImportePorTiposYMetodoTodo(
                        LibroDiarioService.TIPOS_SALIDA_UBICACION, MetodoPagoContable.NEQUI));
        return inicial.add(entradas).subtract(salidas);
    }

    @Transactional
    public DeudaExternaMovimiento registrarPagoGasto(Usuario usuario, BigDecimal importe,
                                                     String conceptoGasto, Long movimientoGastoId) {
        // Unlike a repayment, this has no balance check and posts nothing to the ledger. The
        // movimientoGastoId, which is not checked for null, just links a movement recorded
        // elsewhere.
        exigirCristal();
        BigDecimal monto = ContabilidadFormatUtils.nz(importe);
        if (monto.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Indique un importe mayor que cero.");
        }
        Usuario u = resolverUsuario(usuario);
        String concepto = "Gasto pagado con deuda externa";
        if (conceptoGasto != null && !conceptoGasto.isBlank()) {
            concepto = concepto + " — " + conceptoGasto.trim();
        }
        DeudaExternaMovimiento reg = new DeudaExternaMovimiento();
        reg.setTipo(TipoDeudaExterna.PAGO_GASTO);
        reg.setImporte(monto);
        reg.setFecha(LocalDate.now());
        reg.setFechaHora(LocalDateTime.now());
        reg.setConcepto(concepto);
        // The gasto concept, trimmed, also serves as the row's notes.
        reg.setNotas(conceptoGasto != null ? conceptoGasto.trim() : null);
        reg.setUsuario(u);
        reg.setMovimientoContableId(movimientoGastoId);
        return repository.save(reg);
    }

    /**
     * Called first in every write method. When registrarPrestamo redirects to
     * registrarSaldoInicial it runs twice, which has no further effect.
     */
    private void exigirCristal() {
        if (!TenantBranding.esCristal()) {
            throw new IllegalStateException("La deuda externa solo está disponible en Lentes Aurora.");
        }
    }

    /**
     * Uses the same username-then-id lookup as CreditoService, but an unmatched user falls back to
     * the object passed in rather than null. A username that is set but not found returns the
     * given object without trying the id.
     */
    private Usuario resolverUsuario(Usuario usuario) {
        if (usuario == null) {
            return null;
        }
        if (usuario.getUsername() != null && !usuario.getUsername().isBlank()) {
            return usuarioRepository.findByUsername(usuario.getUsername().trim()).orElse(usuario);
        }
        if (usuario.getId() != null) {
            return usuarioRepository.findById(usuario.getId()).orElse(usuario);
        }
        return usuario;
    }
}

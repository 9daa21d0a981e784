/*
 * Runs cash-drawer sessions for the branch tied to the current request: opening, closing, manual
 * movements, the derived cash balance and a per-method summary. Each operation finds the open
 * session through obtenerSesionAbierta, which resolves the branch through sucursalActual. Opening
 * compares the declared cash with the fund left by the last closing, and logs a rejected attempt
 * when they differ without a reason. Closing computes the expected cash by replaying the session's
 * ledger movements, then posts a closing entry and, if any cash goes to the main safe, a linked
 * pair of transfer entries.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.dto.ResumenCajaSesion;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.EstadoSesionCaja;
import com.velrifen.velrifen.model.contabilidad.IntentoAperturaCaja;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.repository.contabilidad.IntentoAperturaCajaRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.repository.contabilidad.SesionCajaRepository;
import com.velrifen.velrifen.service.SucursalContextoService;
import com.velrifen.velrifen.service.SucursalService;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static com.velrifen.velrifen.util.ContabilidadFormatUtils.nz;

@Service
public class CajaService {

    @Autowired
    private SesionCajaRepository sesionCajaRepository;

    @Autowired
    private MovimientoContableRepository movimientoContableRepository;

    @Autowired
    private LibroDiarioService libroDiarioService;

    @Autowired
    private SucursalService sucursalService;

    @Autowired
    private SucursalContextoService sucursalContextoService;

    @Autowired
    private UsuarioRepository usuarioRepository;

    @Autowired
    private IntentoAperturaCajaRepository intentoAperturaCajaRepository;

    /**
     * Resolves the branch from the current request, so the result depends on the caller's HTTP
     * session and login.
     */
    public Optional<SesionCaja> obtenerSesionAbierta() {
        return obtenerSesionAbierta(sucursalActual());
    }

    /**
     * With a branch id, returns the newest open session of that branch. Without one, it looks at
     * branchless sessions only while the branch module is inactive; otherwise it returns empty,
     * and callers treat that as "no open drawer".
     */
    public Optional<SesionCaja> obtenerSesionAbierta(Sucursal sucursal) {
        if (sucursal != null && sucursal.getId() != null) {
            return sesionCajaRepository.findFirstByEstadoAndSucursalIdOrderByFechaAperturaDesc(
                    EstadoSesionCaja.ABIERTA, sucursal.getId());
        }
        // Compatibilidad legacy: cajas sin sucursal
        if (!sucursalService.moduloActivo()) {
            return sesionCajaRepository
                    .findFirstByEstadoAndSucursalIsNullOrderByFechaAperturaDesc(EstadoSesionCaja.ABIERTA);
        }
        return Optional.empty();
    }

    /** Monto sugerido para abrir caja (último cierre de la misma sucursal). */
    public BigDecimal montoSugeridoApertura() {
        Sucursal s = sucursalActual();
        Optional<SesionCaja> ultima;
        // Without a branch it takes the latest closed session across all branches, whatever the
        // module state.
        if (s != null && s.getId() != null) {
            ultima = sesionCajaRepository.findFirstByEstadoAndSucursalIdOrderByFechaCierreDesc(
                    EstadoSesionCaja.CERRADA, s.getId());
        } else {
            ultima = sesionCajaRepository.findFirstByEstadoOrderByFechaCierreDesc(EstadoSesionCaja.CERRADA);
        }
        // montoCierre holds the fund left for tomorrow (cerrarCaja stores the fund there, not the
        // counted cash). A null amount, or no closed session at all, suggests zero.
        return ultima.map(SesionCaja::getMontoCierre)
                .map(ContabilidadFormatUtils::nz)
                .orElse(BigDecimal.ZERO);
    }

    public List<SesionCaja> historial() {
        Sucursal s = sucursalActual();
        // At most 20 sessions are returned, newest opening first.
        if (s != null && s.getId() != null) {
            return sesionCajaRepository.findTop20BySucursalIdOrderByFechaAperturaDesc(s.getId());
        }
        return sesionCajaRepository.findTop20ByOrderByFechaAperturaDesc();
    }

    public List<MovimientoContable> movimientosSesion(Long sesionId) {
        return movimientoContableRepository.findBySesionCajaIdOrderByFechaHoraAsc(sesionId);
    }

    /**
     * Passes a null justification, so any amount that differs from the suggested one is rejected.
     * noRollbackFor keeps the rejected-attempt row when the IllegalArgumentException propagates.
     */
    @Transactional(noRollbackFor = IllegalArgumentException.class)
    public SesionCaja abrirCaja(Usuario usuario, BigDecimal montoInicial) {
        return abrirCaja(usuario, montoInicial, null);
    }

    /**
     * Abre caja con monto contado. Si difiere del sugerido (último cierre de la sucursal),
     * exige justificación; los intentos sin justificación quedan registrados.
     */
    @Transactional(noRollbackFor = IllegalArgumentException.class)
    public SesionCaja abrirCaja(Usuario usuario, BigDecimal montoInicial, String justificacionApertura) {
        Sucursal sucursal = sucursalActual();
        // IllegalStateException is not excluded from rollback, so this rejection persists nothing.
        if (obtenerSesionAbierta(sucursal).isPresent()) {
            throw new IllegalStateException("Ya existe una caja abierta" + (sucursal != null ? " en " + sucursal.getNombre() : "") + ".");
        }
        BigDecimal declarado = ContabilidadFormatUtils.nz(montoInicial);
        BigDecimal esperado = montoSugeridoApertura();
        // compareTo ignores scale, so 50000 and 50000.00 count as equal, where equals would not.
        boolean difiere = declarado.compareTo(esperado) != 0;
        // A null reason becomes empty, and a whitespace-only reason counts as missing.
        String justificacion = justificacionApertura != null ? justificacionApertura.trim() : "";
        // Example: the last closing left 50000 and 48000 is declared with no reason; an attempt
        // with declared 48000 and expected 50000 is saved, then the exception aborts the opening.
        if (difiere && justificacion.isBlank()) {
            registrarIntentoRechazado(usuario, sucursal, declarado, esperado);
            throw new IllegalArgumentException(
                    "El efectivo declarado (" + ContabilidadFormatUtils.cop(declarado)
                            + ") no coincide con el del último cierre ("
                            + ContabilidadFormatUtils.cop(esperado)
                            + "). Debe indicar el motivo del cambio para poder abrir la caja.");
        }
        SesionCaja sesion = new SesionCaja();
        sesion.setFecha(LocalDate.now());
        sesion.setFechaApertura(LocalDateTime.now());
        sesion.setUsuarioApertura(usuario);
        sesion.setMontoInicial(declarado);
        sesion.setMontoEsperadoApertura(esperado);
        // The expected amount is always stored, but the reason only when the amounts differ.
        if (difiere) {
            sesion.setJustificacionApertura(justificacion);
        }
        sesion.setEstado(EstadoSesionCaja.ABIERTA);
        sesion.setSucursal(sucursal);
        // Saved before the ledger entry so the entry can reference the generated session id.
        sesion = sesionCajaRepository.save(sesion);
        // A zero opening writes no ledger entry. Any APERTURA_CAJA entry is skipped by
        // calcularSaldoSesion, because montoInicial already counts that cash.
        if (declarado.compareTo(BigDecimal.ZERO) > 0) {
            String concepto = "Apertura de caja" + (sucursal != null ? " · " + sucursal.getNombre() : "");
            if (difiere) {
                concepto += " (diferente al cierre: " + ContabilidadFormatUtils.cop(esperado) + ")";
            }
            libroDiarioService.registrar(usuario,
                    TipoMovimientoContable.APERTURA_CAJA,
                    declarado, concepto,
                    MetodoPagoContable.EFECTIVO, sesion, sesion.getId(), "SESION_CAJA");
        }
        return sesion;
    }

    /**
     * The reason is fixed, since this runs only for a mismatch with no justification, right before
     * the exception.
     */
    private void registrarIntentoRechazado(Usuario usuario, Sucursal sucursal,
            BigDecimal declarado, BigDecimal esperado) {
        IntentoAperturaCaja intento = new IntentoAperturaCaja();
        intento.setFechaHora(LocalDateTime.now());
        intento.setUsuario(usuario);
        intento.setSucursal(sucursal);
        intento.setMontoDeclarado(declarado);
        intento.setMontoEsperado(esperado);
        intento.setMotivo("SIN_JUSTIFICACION");
        intentoAperturaCajaRepository.save(intento);
    }

    /**
     * Cierre de caja: todo lo físicamente contado queda como fondo para mañana.
     * Sin movimientos de entrada/salida en caja mayor.
     */
    @Transactional
    public SesionCaja cerrarCaja(Usuario usuario, BigDecimal montoContado, String observaciones) {
        // The fund equals the counted cash, so nothing goes to the main safe and no transfer pair
        // is written.
        return cerrarCaja(usuario, montoContado, montoContado, observaciones);
    }

    /**
     * Cierre parcial: el fondo para mañana es menor o igual al efectivo contado.
     * El excedente (contado − fondo) se deja como entrada en caja mayor (traspaso interno).
     */
    @Transactional
    public SesionCaja cerrarCaja(Usuario usuario,
                                 BigDecimal montoContado,
                                 BigDecimal fondoParaManana,
                                 String observaciones) {
        SesionCaja sesion = obtenerSesionAbierta()
                .orElseThrow(() -> new IllegalStateException("No hay caja abierta."));
        // Computed before the closing's own movements are posted. A TRASPASO_SALIDA posted first
        // would lower the expected figure and distort diferencia.
        BigDecimal esperado = calcularSaldoSesion(sesion);
        BigDecimal contado = ContabilidadFormatUtils.nz(montoContado);
        // Null inputs become zero, so a missing fund passes the checks below as zero.
        BigDecimal fondo = ContabilidadFormatUtils.nz(fondoParaManana);
        if (fondo.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("El fondo para mañana no puede ser negativo.");
        }
        if (fondo.compareTo(contado) > 0) {
            throw new IllegalArgumentException(
                    "El fondo para mañana (" + ContabilidadFormatUtils.cop(fondo)
                            + ") no puede ser mayor que el efectivo contado (" + ContabilidadFormatUtils.cop(contado) + ").");
        }
        // Example: expected 200000, counted 250000, fund 100000 gives aMayor 150000 and diferencia
        // +50000. The next opening is then suggested at 100000.
        BigDecimal aMayor = contado.subtract(fondo);
        BigDecimal diferencia = contado.subtract(esperado);
        sesion.setFechaCierre(LocalDateTime.now());
        sesion.setUsuarioCierre(usuario);
        sesion.setMontoCierre(fondo);
        sesion.setMontoEsperado(esperado);
        sesion.setDiferencia(diferencia);
        String obs = observaciones != null ? observaciones.trim() : "";
        if (aMayor.compareTo(BigDecimal.ZERO) > 0) {
            String notaMayor = "Contado " + ContabilidadFormatUtils.cop(contado)
                    + "; a caja mayor " + ContabilidadFormatUtils.cop(aMayor)
                    + "; fondo " + ContabilidadFormatUtils.cop(fondo);
            // The transfer note follows any user observations, joined by a dash.
            obs = obs.isBlank() ? notaMayor : obs + " — " + notaMayor;
        }
        // Blank observations are stored as null, not as an empty string.
        sesion.setObservaciones(obs.isBlank() ? null : obs);
        sesion.setEstado(EstadoSesionCaja.CERRADA);
        // Records the fund, not the counted cash; the session already has an id from its opening
        // save.
        libroDiarioService.registrar(usuario,
                TipoMovimientoContable.CIERRE_CAJA,
                fondo,
                "Cierre de caja — fondo para mañana (contado: "
                        + ContabilidadFormatUtils.cop(contado)
                        + ", esperado: " + ContabilidadFormatUtils.cop(esperado) + ")",
                MetodoPagoContable.EFECTIVO, sesion, sesion.getId(), "SESION_CAJA");
        SesionCaja guardada = sesionCajaRepository.save(sesion);
        if (aMayor.compareTo(BigDecimal.ZERO) > 0) {
            // The outgoing half is cash tied to this session, so recomputing the session balance
            // afterwards subtracts it. The incoming half has no session, uses the CAJA_MAYOR
            // method and carries the outgoing movement's id as its reference, which links the
            // pair.
            MovimientoContable salida = libroDiarioService.registrar(usuario,
                    TipoMovimientoContable.TRASPASO_SALIDA,
                    aMayor,
                    "Cierre: exceso a caja mayor",
                    MetodoPagoContable.EFECTIVO,
                    guardada, guardada.getId(), "CIERRE_CAJA_MAYOR");
            libroDiarioService.registrar(usuario,
                    TipoMovimientoContable.TRASPASO_ENTRADA,
                    aMayor,
                    "Cierre: entrada a caja mayor desde cajón",
                    MetodoPagoContable.CAJA_MAYOR,
                    null, salida.getId(), "CIERRE_CAJA_MAYOR");
        }
        return guardada;
    }

    @Transactional
    public void registrarMovimientoManual(Usuario usuario, TipoMovimientoContable tipo,
                                          BigDecimal importe, String concepto, MetodoPagoContable metodo) {
        // The open session is checked first, so a missing session is reported before an invalid
        // type.
        SesionCaja sesion = obtenerSesionAbierta()
                .orElseThrow(() -> new IllegalStateException("Debe abrir la caja antes de registrar movimientos."));
        // Only INGRESO_MANUAL and RETIRO are accepted here. A null amount is recorded as zero, a
        // null method defaults to cash, and no reference id is stored.
        if (tipo != TipoMovimientoContable.INGRESO_MANUAL && tipo != TipoMovimientoContable.RETIRO) {
            throw new IllegalArgumentException("Tipo de movimiento no válido para caja manual.");
        }
        libroDiarioService.registrar(usuario, tipo, ContabilidadFormatUtils.nz(importe),
                concepto, metodo != null ? metodo : MetodoPagoContable.EFECTIVO,
                sesion, null, "CAJA_MANUAL");
    }

    public BigDecimal calcularSaldoCajaActual() {
        // Returns zero when there is no open session.
        return obtenerSesionAbierta()
                .map(this::calcularSaldoSesion)
                .orElse(BigDecimal.ZERO);
    }

    /** Resumen de la sesión abierta, o uno de caja cerrada si no hay ninguna. */
    public ResumenCajaSesion resumenSesionAbierta() {
        return obtenerSesionAbierta()
                .map(this::resumenSesion)
                .orElseGet(ResumenCajaSesion::cerrada);
    }

    /**
     * A null session yields a default summary with nothing filled in.
     */
    public ResumenCajaSesion resumenSesion(SesionCaja sesion) {
        ResumenCajaSesion r = new ResumenCajaSesion();
        if (sesion == null) {
            return r;
        }
        r.setAbierta(sesion.getEstado() == EstadoSesionCaja.ABIERTA);
        r.setApertura(nz(sesion.getMontoInicial()));
        // efectivoEnCaja is the net cash balance, while the totals below are gross collections per
        // payment method.
        r.setEfectivoEnCaja(calcularSaldoSesion(sesion));

        BigDecimal efectivoCobrado = BigDecimal.ZERO;
        BigDecimal tarjeta = BigDecimal.ZERO;
        BigDecimal nequi = BigDecimal.ZERO;
        BigDecimal transferencia = BigDecimal.ZERO;

        for (MovimientoContable mov : movimientoContableRepository.findBySesionCajaIdOrderByFechaHoraAsc(sesion.getId())) {
            // Only sales, collections, payments on account and manual income count; zero or
            // negative amounts are skipped.
            if (!esCobroIngresoSesion(mov.getTipo())) {
                continue;
            }
            BigDecimal importe = nz(mov.getImporte());
            if (importe.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // A missing method is treated as cash, matching calcularSaldoSesion.
            MetodoPagoContable metodo = mov.getMetodoPago() != null
                    ? mov.getMetodoPago() : MetodoPagoContable.EFECTIVO;
            switch (metodo) {
                case TARJETA, TARJETA_BOLD -> tarjeta = tarjeta.add(importe);
                case NEQUI -> nequi = nequi.add(importe);
                case TRANSFERENCIA -> transferencia = transferencia.add(importe);
                case EFECTIVO -> efectivoCobrado = efectivoCobrado.add(importe);
                // Other methods, such as CAJA_MAYOR, fall into no bucket and are left out of the
                // summary.
                default -> {
                }
            }
        }
        r.setEfectivoCobrado(efectivoCobrado);
        r.setTarjeta(tarjeta);
        r.setNequi(nequi);
        r.setTransferencia(transferencia);
        return r;
    }

    private static boolean esCobroIngresoSesion(TipoMovimientoContable tipo) {
        return tipo == TipoMovimientoContable.VENTA
                || tipo == TipoMovimientoContable.COBRO
                || tipo == TipoMovimientoContable.ABONO
                || tipo == TipoMovimientoContable.INGRESO_MANUAL;
    }

    /**
     * Starts from montoInicial and replays the session's movements; only cash movements (null
     * method or EFECTIVO) change the balance. Example: opening 100000, cash sale 30000, card sale
     * 50000, cash expense 10000 gives 120000.
     */
    public BigDecimal calcularSaldoSesion(SesionCaja sesion) {
        BigDecimal saldo = nz(sesion.getMontoInicial());
        for (MovimientoContable mov : movimientoContableRepository
                .findBySesionCajaIdOrderByFechaHoraAsc(sesion.getId())) {
            // Opening and closing entries would double-count the fund; these types, and any type
            // not tested below, never change the balance.
            if (mov.getTipo() == TipoMovimientoContable.APERTURA_CAJA
                    || mov.getTipo() == TipoMovimientoContable.CIERRE_CAJA
                    || mov.getTipo() == TipoMovimientoContable.PRESTAMO_DUENO
                    || mov.getTipo() == TipoMovimientoContable.CREDITO) {
                continue;
            }
            boolean esEfectivo = mov.getMetodoPago() == null
                    || mov.getMetodoPago() == MetodoPagoContable.EFECTIVO;
            // Outflows subtract the stored amount, so amounts are expected to be positive whatever
            // the direction.
            if (mov.getTipo() == TipoMovimientoContable.RETIRO
                    || mov.getTipo() == TipoMovimientoContable.TRASPASO_SALIDA) {
                if (esEfectivo) {
                    saldo = saldo.subtract(nz(mov.getImporte()));
                }
                continue;
            }
            if (mov.getTipo() == TipoMovimientoContable.DEVOLUCION_DUENO) {
                if (esEfectivo) {
                    saldo = saldo.subtract(nz(mov.getImporte()));
                }
                continue;
            }
            if (mov.getTipo() == TipoMovimientoContable.GASTO
                    || mov.getTipo() == TipoMovimientoContable.PAGO) {
                if (esEfectivo) {
                    saldo = saldo.subtract(nz(mov.getImporte()));
                }
                continue;
            }
            if (mov.getTipo() == TipoMovimientoContable.INGRESO_MANUAL
                    || mov.getTipo() == TipoMovimientoContable.TRASPASO_ENTRADA) {
                if (esEfectivo) {
                    saldo = saldo.add(nz(mov.getImporte()));
                }
                continue;
            }
            // Sale-type movements add only when paid in cash; card or transfer sales leave the
            // drawer unchanged.
            if (esEfectivo
                    && (mov.getTipo() == TipoMovimientoContable.VENTA
                    || mov.getTipo() == TipoMovimientoContable.COBRO
                    || mov.getTipo() == TipoMovimientoContable.ABONO)) {
                saldo = saldo.add(nz(mov.getImporte()));
            }
        }
        return saldo;
    }

    public Sucursal sucursalActual() {
        try {
            ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            // With no request bound to the thread, as in background work, the principal or first
            // branch is used.
            if (attrs == null) {
                return sucursalService.principalOPrimera();
            }
            HttpServletRequest request = attrs.getRequest();
            // Creates an HTTP session if the request has none, so the active-branch context always
            // has one to read.
            HttpSession session = request.getSession(true);
            Usuario usuario = null;
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // The user is looked up by the authentication name; if no user matches, null is passed
            // and the context service decides.
            if (auth != null && auth.isAuthenticated()) {
                usuario = usuarioRepository.findByUsername(auth.getName()).orElse(null);
            }
            return sucursalContextoService.activa(session, usuario);
        } catch (Exception e) {
            try {
                return sucursalService.principalOPrimera();
            } catch (Exception ignored) {
                return null;
            }
        }
    }
}

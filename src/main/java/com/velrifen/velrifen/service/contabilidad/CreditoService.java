/*
 * Manages customer credits in three ways. It records partial payments (abonos) that lower the
 * pending balance and settle the credit at zero. It collects the balance of a credit tied to a
 * sale and records a matching PagoVenta. It moves overdue active credits to VENCIDO. Every payment
 * goes through one private path, which adds it to the credit's abonos, saves the credit and posts
 * it to the daily ledger with the open cash session when there is one. Both public abono overloads
 * first turn their user argument into a persisted entity or null.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.AbonoCredito;
import com.velrifen.velrifen.model.contabilidad.Credito;
import com.velrifen.velrifen.model.contabilidad.EstadoCredito;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.PagoVenta;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.PagoVentaRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CreditoService {

    @Autowired
    private CreditoRepository creditoRepository;

    @Autowired
    private VentaRepository ventaRepository;

    @Autowired
    private PagoVentaRepository pagoVentaRepository;

    @Autowired
    private UsuarioRepository usuarioRepository;

    @Autowired
    private LibroDiarioService libroDiarioService;

    @Autowired
    private CajaService cajaService;

    /**
     * Overdue states are refreshed first, so a credit whose deadline has passed since the last run
     * comes back as VENCIDO, not ACTIVO. Results are sorted by nearest deadline first.
     */
    @Transactional
    public List<Credito> listarActivos() {
        actualizarVencidos();
        List<Credito> lista = creditoRepository.findByEstadoInOrderByFechaLimiteAsc(
                List.of(EstadoCredito.ACTIVO, EstadoCredito.VENCIDO));
        // Touches each credit's abonos while the transaction is still open, so a lazily loaded
        // collection is already filled when callers read it after return.
        lista.forEach(c -> c.getAbonos().size());
        return lista;
    }

    /**
     * Accepts a possibly detached user and re-reads it by username, then by id. An unresolved user
     * leaves the abono without a user and gives the ledger entry a null user id.
     */
    @Transactional
    public AbonoCredito registrarAbono(Long creditoId, Usuario usuario, BigDecimal importe,
                                       MetodoPagoContable metodoPago) {
        return registrarAbonoConUsuario(creditoId, resolverUsuarioEnTenant(usuario), importe, metodoPago);
    }

    /**
     * A null or unknown usuarioId is not an error: the abono is still recorded, just without a
     * user.
     */
    @Transactional
    public AbonoCredito registrarAbono(Long creditoId, Long usuarioId, BigDecimal importe,
                                       MetodoPagoContable metodoPago) {
        Usuario usuario = usuarioId != null
                ? usuarioRepository.findById(usuarioId).orElse(null)
                : null;
        return registrarAbonoConUsuario(creditoId, usuario, importe, metodoPago);
    }

    private AbonoCredito registrarAbonoConUsuario(Long creditoId, Usuario usuarioPersistente, BigDecimal importe,
                                                  MetodoPagoContable metodoPago) {
        Credito credito = creditoRepository.findById(creditoId)
                .orElseThrow(() -> new IllegalArgumentException("Crédito no encontrado."));
        // ACTIVO and VENCIDO credits both accept payments; only LIQUIDADO and CANCELADO ones are
        // refused.
        if (credito.getEstado() == EstadoCredito.LIQUIDADO || credito.getEstado() == EstadoCredito.CANCELADO) {
            throw new IllegalStateException("El crédito no admite más abonos.");
        }

        // A null amount becomes zero, so the next check rejects it along with negative amounts.
        BigDecimal abono = importe != null ? importe : BigDecimal.ZERO;
        if (abono.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("El abono debe ser mayor que cero.");
        }

        // Caps the payment at the pending balance. With a balance of 30,000 and an importe of
        // 50,000, the abono is 30,000, the balance drops to 0 and the credit becomes LIQUIDADO.
        // The ledger also receives the capped 30,000, not the amount requested.
        abono = abono.min(credito.getSaldoPendiente());
        AbonoCredito abonoCredito = new AbonoCredito();
        abonoCredito.setCredito(credito);
        abonoCredito.setImporte(abono);
        abonoCredito.setFechaHora(LocalDateTime.now());
        // Only a user that has an id is linked, so an unsaved user object is never attached to the
        // abono.
        if (usuarioPersistente != null && usuarioPersistente.getId() != null) {
            abonoCredito.setUsuario(usuarioPersistente);
        }
        abonoCredito.setMetodoPago(metodoPago != null ? metodoPago : MetodoPagoContable.EFECTIVO);
        // The abono has no separate save here; it is in the credit's collection when the credit is
        // saved below.
        credito.getAbonos().add(abonoCredito);

        BigDecimal nuevoSaldo = credito.getSaldoPendiente().subtract(abono);
        // The clamp keeps the balance non-negative, and the exact-zero check that follows is what
        // marks the credit settled.
        credito.setSaldoPendiente(nuevoSaldo.max(BigDecimal.ZERO));
        if (credito.getSaldoPendiente().compareTo(BigDecimal.ZERO) == 0) {
            credito.setEstado(EstadoCredito.LIQUIDADO);
        }
        creditoRepository.save(credito);

        Long usuarioId = usuarioPersistente != null ? usuarioPersistente.getId() : null;
        // The ledger entry carries the credit id with the label CREDITO as its reference. When no
        // cash session is open, the entry gets a null session instead of failing.
        libroDiarioService.registrar(usuarioId, TipoMovimientoContable.ABONO, abono,
                "Abono crédito — " + credito.getPaciente().getNombre(),
                abonoCredito.getMetodoPago(),
                cajaService.obtenerSesionAbierta().orElse(null),
                credito.getId(), "CREDITO");

        return abonoCredito;
    }

    /**
     * Username takes precedence over id. The trimmed username is looked up first, and the id is
     * tried only when the username is blank or not found. A failed lookup returns null rather than
     * the given object.
     */
    private Usuario resolverUsuarioEnTenant(Usuario usuario) {
        if (usuario == null) {
            return null;
        }
        if (usuario.getUsername() != null && !usuario.getUsername().isBlank()) {
            Optional<Usuario> porUsername = usuarioRepository.findByUsername(usuario.getUsername().trim());
            if (porUsername.isPresent()) {
                return porUsername.get();
            }
        }
        if (usuario.getId() != null) {
            return usuarioRepository.findById(usuario.getId()).orElse(null);
        }
        return null;
    }

    /** Cobra todo el saldo pendiente del crédito de un encargo y lo registra también como pago de la venta. */
    @Transactional
    public AbonoCredito cobrarSaldoEncargoLaboratorio(Long creditoId, Long usuarioId,
                                                      MetodoPagoContable metodoPago) {
        return cobrarSaldoEncargoLaboratorio(creditoId, usuarioId, metodoPago, null);
    }

    /**
     * The amount to collect defaults to the whole balance and is capped at it. With a balance of
     * 80,000 and an importe of 100,000, both the abono and the sale payment are 80,000. A credit
     * with no linked sale or no balance left is rejected before anything is written.
     */
    @Transactional
    public AbonoCredito cobrarSaldoEncargoLaboratorio(Long creditoId, Long usuarioId,
                                                      MetodoPagoContable metodoPago, BigDecimal importe) {
        Credito credito = creditoRepository.findById(creditoId)
                .orElseThrow(() -> new IllegalArgumentException("Crédito no encontrado."));
        Long ventaId = credito.getVenta() != null ? credito.getVenta().getId() : null;
        if (ventaId == null) {
            throw new IllegalArgumentException("Este crédito no está vinculado a una venta.");
        }
        BigDecimal saldo = credito.getSaldoPendiente();
        if (saldo.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Este encargo ya está pagado.");
        }
        BigDecimal cobro = importe != null ? importe : saldo;
        if (cobro.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("El importe a cobrar debe ser mayor que cero.");
        }
        if (cobro.compareTo(saldo) > 0) {
            cobro = saldo;
        }
        // This runs in the same transaction as the sale payment below, so the abono, its ledger
        // entry and the payment are committed together or not at all.
        AbonoCredito abono = registrarAbono(creditoId, usuarioId, cobro, metodoPago);
        PagoVenta pago = new PagoVenta();
        // getReferenceById links the payment to the sale by id without loading the sale itself.
        pago.setVenta(ventaRepository.getReferenceById(ventaId));
        // Uses the same EFECTIVO default as the abono, so both records carry the same payment
        // method.
        pago.setMetodo(metodoPago != null ? metodoPago : MetodoPagoContable.EFECTIVO);
        pago.setImporte(cobro);
        pagoVentaRepository.save(pago);
        return abono;
    }

    /**
     * Returns null both for a null id and for a sale that has no credit.
     */
    public Credito buscarPorVenta(Long ventaId) {
        if (ventaId == null) {
            return null;
        }
        return creditoRepository.findByVentaId(ventaId).orElse(null);
    }

    @Transactional
    public void actualizarVencidos() {
        // Only ACTIVO credits whose deadline is strictly before today change. A credit due today
        // stays ACTIVO, and nothing here moves a VENCIDO credit back to ACTIVO.
        List<Credito> vencidos = creditoRepository.findByEstadoAndFechaLimiteBefore(
                EstadoCredito.ACTIVO, LocalDate.now());
        for (Credito c : vencidos) {
            c.setEstado(EstadoCredito.VENCIDO);
        }
        creditoRepository.saveAll(vencidos);
    }
}

/*
 * Writes accounting movements to the journal and reads them back by date range, by entry or exit
 * type, by payment method or by account. Every write ends in the Long-id registrar, which stamps
 * the current date and time, runs the period check and saves. Every listing method passes its
 * results to enriquecerNumeroFactura, which fills each movement's invoice number from the sale it
 * references, directly or through a credit or deferred collection, or else from a pattern in its
 * concept text. The public static type lists are also read by InformeFinancieroService.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.CobroDiferidoExterno;
import com.velrifen.velrifen.model.contabilidad.Credito;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.repository.contabilidad.CobroDiferidoExternoRepository;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LibroDiarioService {

    /**
     * Alternatives are tried in order at each position, so "Pago FAC-12-3" yields "FAC-12-3" and
     * "ref F-45" yields "F-45". The last branch needs a word-initial FAC followed by a run holding
     * at least one digit, so "FACTURA 12" does not match because the space ends the run before any
     * digit. Matches keep their original case.
     */
    private static final Pattern NUMERO_FACTURA_EN_CONCEPTO =
        Pattern.compile("(FAC-\\d+-\\d+|F-\\d+|\\bFAC[A-Z0-9.-]*\\d[A-Z0-9.-]*)", Pattern.CASE_INSENSITIVE);

    @Autowired
    private MovimientoContableRepository movimientoContableRepository;

    @Autowired
    private UsuarioRepository usuarioRepository;

    @Autowired
    private FacturaRepository facturaRepository;

    @Autowired
    private CreditoRepository creditoRepository;

    @Autowired
    private CobroDiferidoExternoRepository cobroDiferidoExternoRepository;

    @Autowired
    private CierrePeriodoService cierrePeriodoService;

    @Transactional
    public MovimientoContable registrar(Usuario usuario, TipoMovimientoContable tipo, BigDecimal importe, String concepto, MetodoPagoContable metodoPago, SesionCaja sesionCaja, Long referenciaId, String referenciaTipo) {
        // A null user becomes a null id, which leaves the movement without a user.
        Long usuarioId = usuario != null ? usuario.getId() : null;
        return registrar(usuarioId, tipo, importe, concepto, metodoPago, sesionCaja, referenciaId, referenciaTipo);
    }

    @Transactional
    public MovimientoContable registrar(Long usuarioId, TipoMovimientoContable tipo, BigDecimal importe, String concepto, MetodoPagoContable metodoPago, SesionCaja sesionCaja, Long referenciaId, String referenciaTipo) {
        MovimientoContable movimiento = new MovimientoContable();
        movimiento.setFecha(LocalDate.now());
        movimiento.setFechaHora(LocalDateTime.now());
        // The user is attached only when the id exists; an unknown id is dropped without error,
        // and getReferenceById links it without loading the row.
        if (usuarioId != null && usuarioRepository.existsById(usuarioId)) {
            movimiento.setUsuario(usuarioRepository.getReferenceById(usuarioId));
        }
        movimiento.setTipo(tipo);
        // A null amount is stored as zero.
        movimiento.setImporte(importe != null ? importe : BigDecimal.ZERO);
        movimiento.setConcepto(concepto);
        movimiento.setMetodoPago(metodoPago);
        movimiento.setSesionCaja(sesionCaja);
        movimiento.setReferenciaId(referenciaId);
        movimiento.setReferenciaTipo(referenciaTipo);
        // The period check gets the movement's own date, set to today above, and runs before save
        // inside the same transaction.
        cierrePeriodoService.verificarPeriodoAbierto(movimiento.getFecha());
        return movimientoContableRepository.save(movimiento);
    }

    @Transactional(readOnly = true)
    public List<MovimientoContable> listar(LocalDate desde, LocalDate hasta) {
        // Results come newest first by timestamp.
        List<MovimientoContable> lista = movimientoContableRepository.findByFechaBetweenOrderByFechaHoraDesc(desde, hasta);
        enriquecerNumeroFactura(lista);
        return lista;
    }

    /** Tipos que representan salida de efectivo/dinero en el Libro Diario. */
    public static final List<TipoMovimientoContable> TIPOS_SALIDA_REGISTRO = List.of(
        TipoMovimientoContable.GASTO,
        TipoMovimientoContable.COMPRA,
        TipoMovimientoContable.PAGO,
        TipoMovimientoContable.RETIRO,
        TipoMovimientoContable.DEVOLUCION_DUENO,
        TipoMovimientoContable.TRASPASO_SALIDA,
        TipoMovimientoContable.COMISION_DATAPHONO);

    /** Tipos que representan entrada de efectivo/dinero en el Libro Diario. */
    public static final List<TipoMovimientoContable> TIPOS_ENTRADA_REGISTRO = List.of(
        TipoMovimientoContable.VENTA,
        TipoMovimientoContable.COBRO,
        TipoMovimientoContable.ABONO,
        TipoMovimientoContable.INGRESO_MANUAL,
        TipoMovimientoContable.TRASPASO_ENTRADA);

    @Transactional(readOnly = true)
    public List<MovimientoContable> listarSalidas(LocalDate desde, LocalDate hasta,
                                                  TipoMovimientoContable tipoFiltro,
                                                  MetodoPagoContable metodo) {
        // A type filter narrows the query only when it is an exit type; null or an entry type
        // falls back to all exit types instead of returning nothing.
        List<TipoMovimientoContable> tipos = tipoFiltro != null && TIPOS_SALIDA_REGISTRO.contains(tipoFiltro)
            ? List.of(tipoFiltro)
            : TIPOS_SALIDA_REGISTRO;
        List<MovimientoContable> lista = movimientoContableRepository.findSalidas(desde, hasta, tipos, metodo);
        enriquecerNumeroFactura(lista);
        return lista;
    }

    @Transactional(readOnly = true)
    public BigDecimal totalSalidas(LocalDate desde, LocalDate hasta,
                                   TipoMovimientoContable tipoFiltro,
                                   MetodoPagoContable metodo) {
        List<TipoMovimientoContable> tipos = tipoFiltro != null && TIPOS_SALIDA_REGISTRO.contains(tipoFiltro)
            ? List.of(tipoFiltro)
            : TIPOS_SALIDA_REGISTRO;
        // With no method the total spans every payment method.
        if (metodo != null) {
            return ContabilidadFormatUtils.nz(movimientoContableRepository.sumImportePorTiposYMetodo(desde, hasta, tipos, metodo));
        }
        return ContabilidadFormatUtils.nz(movimientoContableRepository.sumImportePorTipos(desde, hasta, tipos));
    }

    @Transactional(readOnly = true)
    public List<MovimientoContable> listarEntradas(LocalDate desde, LocalDate hasta,
                                                   TipoMovimientoContable tipoFiltro,
                                                   MetodoPagoContable metodo) {
        List<TipoMovimientoContable> tipos = tipoFiltro != null && TIPOS_ENTRADA_REGISTRO.contains(tipoFiltro)
            ? List.of(tipoFiltro)
            : TIPOS_ENTRADA_REGISTRO;
        // Reuses findSalidas, passing the entry type list in place of the exit types.
        List<MovimientoContable> lista = movimientoContableRepository.findSalidas(desde, hasta, tipos, metodo);
        enriquecerNumeroFactura(lista);
        return lista;
    }

    @Transactional(readOnly = true)
    public BigDecimal totalEntradas(LocalDate desde, LocalDate hasta,
                                    TipoMovimientoContable tipoFiltro,
                                    MetodoPagoContable metodo) {
        // Same filter rule as listarEntradas: a non-entry filter falls back to all entry types.
        List<TipoMovimientoContable> tipos = tipoFiltro != null && TIPOS_ENTRADA_REGISTRO.contains(tipoFiltro)
            ? List.of(tipoFiltro)
            : TIPOS_ENTRADA_REGISTRO;
        if (metodo != null) {
            return ContabilidadFormatUtils.nz(movimientoContableRepository.sumImportePorTiposYMetodo(desde, hasta, tipos, metodo));
        }
        return ContabilidadFormatUtils.nz(movimientoContableRepository.sumImportePorTipos(desde, hasta, tipos));
    }

    /** Movimientos de entrada y salida filtrados por cuenta. */
    @Transactional(readOnly = true)
    public List<MovimientoContable> listarPorCuenta(LocalDate desde, LocalDate hasta, String cuenta) {
        // Both directions load with no method filter; TRASPASO_ENTRADA and TRASPASO_SALIDA are
        // both included, so transfers between locations appear on each side.
        List<TipoMovimientoContable> tipos = new ArrayList<>();
        tipos.addAll(TIPOS_ENTRADA_REGISTRO);
        tipos.addAll(TIPOS_SALIDA_REGISTRO);
        List<MovimientoContable> base = movimientoContableRepository.findSalidas(desde, hasta, tipos, null);
        enriquecerNumeroFactura(base);
        // The account name is trimmed and lowercased before matching; null becomes an empty
        // string, which hits the default branch and keeps every movement.
        String c = cuenta == null ? "" : cuenta.trim().toLowerCase();
        return base.stream()
            .filter(m -> perteneceACuenta(m, c))
            .toList();
    }

    /**
     * Expects a lowercased name and must not get null, since a switch on a null String throws
     * NullPointerException. Cash includes movements with no payment method, and any unrecognized
     * account name matches everything.
     */
    public static boolean perteneceACuenta(MovimientoContable m, String cuenta) {
        MetodoPagoContable met = m.getMetodoPago();
        return switch (cuenta) {
            case "efectivo" -> met == null || met == MetodoPagoContable.EFECTIVO;
            case "caja_mayor", "cajamayor" -> met == MetodoPagoContable.CAJA_MAYOR;
            case "nequi" -> met == MetodoPagoContable.NEQUI;
            case "bancos" -> met != null && met.esBancos();
            default -> true;
        };
    }

    public static boolean esEntrada(TipoMovimientoContable tipo) {
        // Null is never an entry, and TRASPASO_ENTRADA counts as one.
        return tipo != null && TIPOS_ENTRADA_REGISTRO.contains(tipo);
    }

    /** Asigna a cada movimiento el número de factura de su venta referenciada o, si no hay, el que aparezca en el concepto. */
    private void enriquecerNumeroFactura(List<MovimientoContable> lista) {
        if (lista == null || lista.isEmpty()) {
            return;
        }

        // The first pass groups referenced ids by reference kind, compared after trimming and
        // uppercasing, so "venta " and "VENTA" are treated alike; other kinds are skipped.
        Set<Long> ventaIds = new HashSet<>();
        Set<Long> creditoIds = new HashSet<>();
        Set<Long> cobroDifIds = new HashSet<>();

        for (MovimientoContable m : lista) {
            if (m.getReferenciaId() == null || m.getReferenciaTipo() == null) {
                continue;
            }
            String tipo = m.getReferenciaTipo().trim().toUpperCase();
            switch (tipo) {
                case "VENTA" -> ventaIds.add(m.getReferenciaId());
                case "CREDITO" -> creditoIds.add(m.getReferenciaId());
                case "COBRO_DIFERIDO" -> cobroDifIds.add(m.getReferenciaId());
                default -> {
                }
            }
        }

        // Credits and deferred collections are resolved to their sale ids, and those ids join
        // ventaIds so one invoice query covers all three kinds; at most three lookups run however
        // long the list is.
        Map<Long, Long> ventaPorCredito = new HashMap<>();
        if (!creditoIds.isEmpty()) {
            // A credit without a sale is left out of the map, so its movements fall back to the
            // concept text.
            for (Credito c : creditoRepository.findAllById(creditoIds)) {
                if (c.getVenta() != null && c.getVenta().getId() != null) {
                    ventaPorCredito.put(c.getId(), c.getVenta().getId());
                    ventaIds.add(c.getVenta().getId());
                }
            }
        }

        Map<Long, Long> ventaPorCobroDif = new HashMap<>();
        if (!cobroDifIds.isEmpty()) {
            for (CobroDiferidoExterno c : cobroDiferidoExternoRepository.findAllById(cobroDifIds)) {
                if (c.getVenta() != null && c.getVenta().getId() != null) {
                    ventaPorCobroDif.put(c.getId(), c.getVenta().getId());
                    ventaIds.add(c.getVenta().getId());
                }
            }
        }

        Map<Long, String> facturaPorVenta = new HashMap<>();
        if (!ventaIds.isEmpty()) {
            for (Factura f : facturaRepository.findByVentaIdIn(ventaIds)) {
                if (f.getVenta() != null && f.getVenta().getId() != null && f.getNumero() != null) {
                    // When a sale has several numbered invoices, the last one returned overwrites
                    // the earlier ones.
                    facturaPorVenta.put(f.getVenta().getId(), f.getNumero());
                }
            }
        }

        // Movements are changed in place; an unmatched reference or an unknown reference kind
        // falls back to the concept text, and a miss there sets the number to null.
        for (MovimientoContable m : lista) {
            String numero = null;
            if (m.getReferenciaId() != null && m.getReferenciaTipo() != null) {
                String tipo = m.getReferenciaTipo().trim().toUpperCase();
                // Credit and deferred references look up the sale found in the earlier passes; a
                // missing entry gives null.
                Long ventaId = switch (tipo) {
                    case "VENTA" -> m.getReferenciaId();
                    case "CREDITO" -> ventaPorCredito.get(m.getReferenciaId());
                    case "COBRO_DIFERIDO" -> ventaPorCobroDif.get(m.getReferenciaId());
                    default -> null;
                };
                if (ventaId != null) {
                    numero = facturaPorVenta.get(ventaId);
                }
            }
            if (numero == null) {
                numero = extraerNumeroDeConcepto(m.getConcepto());
            }
            m.setNumeroFactura(numero);
        }
    }

    private static String extraerNumeroDeConcepto(String concepto) {
        // Null or blank text returns null without running the pattern.
        if (concepto == null || concepto.isBlank()) {
            return null;
        }
        Matcher matcher = NUMERO_FACTURA_EN_CONCEPTO.matcher(concepto);
        // Only the first match in the text is used.
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /** Tipos que cuentan como cobro real en el mes (caja/bancos). */
    public static final List<TipoMovimientoContable> TIPOS_INGRESO = List.of(
        TipoMovimientoContable.VENTA,
        TipoMovimientoContable.COBRO,
        TipoMovimientoContable.ABONO);

    /** Alias por claridad (cobrado mensual). */
    public static final List<TipoMovimientoContable> TIPOS_COBRADO = TIPOS_INGRESO;

    /** Tipos que salen de caja/bancos. */
    public static final List<TipoMovimientoContable> TIPOS_GASTO = List.of(
        TipoMovimientoContable.GASTO,
        TipoMovimientoContable.COMPRA,
        TipoMovimientoContable.PAGO,
        TipoMovimientoContable.COMISION_DATAPHONO);

    /** Solo ventas POS (para métrica separada). */
    public static final List<TipoMovimientoContable> TIPOS_VENTA = List.of(TipoMovimientoContable.VENTA);

    /** Entradas al tablero por ubicación de caja (incluye traslados entre ubicaciones). */
    public static final List<TipoMovimientoContable> TIPOS_ENTRADA_UBICACION = List.of(
        TipoMovimientoContable.VENTA,
        TipoMovimientoContable.COBRO,
        TipoMovimientoContable.ABONO,
        TipoMovimientoContable.INGRESO_MANUAL,
        TipoMovimientoContable.TRASPASO_ENTRADA);

    /** Salidas del tablero por ubicación de caja (incluye traslados entre ubicaciones). */
    public static final List<TipoMovimientoContable> TIPOS_SALIDA_UBICACION = List.of(
        TipoMovimientoContable.GASTO,
        TipoMovimientoContable.COMPRA,
        TipoMovimientoContable.PAGO,
        TipoMovimientoContable.RETIRO,
        TipoMovimientoContable.DEVOLUCION_DUENO,
        TipoMovimientoContable.TRASPASO_SALIDA,
        TipoMovimientoContable.COMISION_DATAPHONO);
}

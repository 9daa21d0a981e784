/*
 * Maintenance operations for a technician: listing and counting sales and products, hard-deleting
 * one sale, one invoice or one product, and resetting all accounting data or the whole catalog.
 * Sale deletions first reverse effects through the loaded entities (stock returned, loyalty points
 * subtracted, work orders unlinked). They then flush and clear the persistence context and remove
 * rows with native SQL, children before their parents. Helpers that run SQL through the
 * EntityManager let errors propagate and roll the transaction back, while the JDBC helpers log
 * failures on optional tables and carry on. Problems the caller can fix are returned as a
 * Resultado rather than thrown.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.LineaVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.model.fidelidad.CuentaFidelidad;
import com.velrifen.velrifen.model.fidelidad.MovimientoFidelidad;
import com.velrifen.velrifen.repository.ParteTrabajoRepository;
import com.velrifen.velrifen.repository.catalogo.ProductoRepository;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.repository.contabilidad.SesionCajaRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.repository.fidelidad.CuentaFidelidadRepository;
import com.velrifen.velrifen.repository.fidelidad.MovimientoFidelidadRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContabilidadTecnicoService {

    private static final Logger log = LoggerFactory.getLogger(ContabilidadTecnicoService.class);

    /**
     * Native statements issued through this manager run in the same transaction as the
     * repositories, so they see entity changes once those are flushed.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private final VentaRepository ventaRepository;
    private final FacturaRepository facturaRepository;
    private final CreditoRepository creditoRepository;
    private final MovimientoContableRepository movimientoContableRepository;
    private final SesionCajaRepository sesionCajaRepository;
    private final ParteTrabajoRepository parteTrabajoRepository;
    private final MovimientoFidelidadRepository movimientoFidelidadRepository;
    private final CuentaFidelidadRepository cuentaFidelidadRepository;
    private final ProductoRepository productoRepository;
    /** SQL opcional por JDBC en la misma transacción: un fallo no la marca para rollback. */
    private final NamedParameterJdbcTemplate jdbc;

    public ContabilidadTecnicoService(
            VentaRepository ventaRepository,
            FacturaRepository facturaRepository,
            CreditoRepository creditoRepository,
            MovimientoContableRepository movimientoContableRepository,
            SesionCajaRepository sesionCajaRepository,
            ParteTrabajoRepository parteTrabajoRepository,
            MovimientoFidelidadRepository movimientoFidelidadRepository,
            CuentaFidelidadRepository cuentaFidelidadRepository,
            ProductoRepository productoRepository,
            NamedParameterJdbcTemplate jdbc) {
        this.ventaRepository = ventaRepository;
        this.facturaRepository = facturaRepository;
        this.creditoRepository = creditoRepository;
        this.movimientoContableRepository = movimientoContableRepository;
        this.sesionCajaRepository = sesionCajaRepository;
        this.parteTrabajoRepository = parteTrabajoRepository;
        this.movimientoFidelidadRepository = movimientoFidelidadRepository;
        this.cuentaFidelidadRepository = cuentaFidelidadRepository;
        this.productoRepository = productoRepository;
        this.jdbc = jdbc;
    }

    /**
     * Outcome returned to the caller: ok is false only for input problems such as a missing id or
     * a row that does not exist. Failures during deletion are thrown instead, so the transaction
     * rolls back.
     */
    public record Resultado(boolean ok, String mensaje) {
        public static Resultado ok(String m) {
            return new Resultado(true, m);
        }

        public static Resultado error(String m) {
            return new Resultado(false, m);
        }
    }

    /**
     * Loads every sale into memory and sorts them newest first, with undated sales after all dated
     * ones. With 150 sales of which 3 lack a date, the result is the 100 most recent dated sales
     * and none of the undated ones.
     */
    public List<Venta> listarVentasRecientes() {
        return ventaRepository.findAll().stream()
                .sorted((a, b) -> {
                    if (a.getFechaHora() == null && b.getFechaHora() == null) return 0;
                    if (a.getFechaHora() == null) return 1;
                    if (b.getFechaHora() == null) return -1;
                    return b.getFechaHora().compareTo(a.getFechaHora());
                })
                .limit(100)
                .toList();
    }

    public long contarVentas() {
        return ventaRepository.count();
    }

    public long contarMovimientos() {
        return movimientoContableRepository.count();
    }

    @Transactional
    public Resultado eliminarVenta(Long ventaId, Usuario tecnico) {
        if (ventaId == null) return Resultado.error("Indique el ID de la venta.");
        Venta venta = ventaRepository.findById(ventaId).orElse(null);
        if (venta == null) return Resultado.error("Venta no encontrada.");

        // The invoice id and number are captured now because the persistence context is cleared
        // later and the invoice row is then deleted natively.
        Factura factura = facturaRepository.findByVentaId(ventaId).orElse(null);
        Long facturaId = factura != null ? factura.getId() : null;
        String numeroFactura = factura != null ? factura.getNumero() : null;

        // Credit ids are read before anything is deleted, since their ledger entries are keyed by
        // credit id. If this query fails, the list stays empty and the credits are still caught by
        // the venta_id sweep in borrarDependenciasVenta.
        List<Number> creditoIds = List.of();
        try {
            List<Number> ids = jdbc.queryForList(
                    "SELECT id FROM credito WHERE venta_id = :id", Map.of("id", ventaId), Number.class);
            creditoIds = ids != null ? ids : List.of();
        } catch (Exception e) {
            log.warn("No se pudieron listar créditos de venta {}: {}", ventaId, e.getMessage());
        }

        // These three steps work on the still-loaded entities, so they must run before the context
        // is cleared and the rows are removed.
        devolverStockNativo(venta);
        revertirFidelidad(ventaId);
        desvincularPartes(ventaId);

        movimientoContableRepository.deleteByReferenciaTipoAndReferenciaId("VENTA", ventaId);
        for (Number cid : creditoIds) {
            if (cid == null) continue;
            Long creditoId = cid.longValue();
            movimientoContableRepository.deleteByReferenciaTipoAndReferenciaId("CREDITO", creditoId);
        }
        // The flush pushes pending entity updates and deletes so the native SQL below sees them.
        // Clearing afterwards detaches every entity, so no stale managed Venta or Factura is
        // written back over rows removed natively.
        entityManager.flush();

        entityManager.clear();
        int borrados = borrarDependenciasVenta(ventaId, creditoIds, facturaId, numeroFactura);

        // Confirms the sale row is really gone. A leftover row throws, which rolls back the whole
        // transaction, including the stock and loyalty reversals.
        Number ventaQueda = (Number) entityManager.createNativeQuery(
                        "SELECT COUNT(*) FROM venta WHERE id = :id")
                .setParameter("id", ventaId)
                .getSingleResult();
        if (ventaQueda != null && ventaQueda.longValue() > 0) {
            throw new IllegalStateException(
                    "No se pudo borrar la venta #" + ventaId
                            + " (posible enlace a parte de trabajo u otra tabla). "
                            + "Inténtelo de nuevo.");
        }
        // Counts ledger rows still linked to the sale through either referencia_tipo or tipo; the
        // matching delete below runs only when some remain.
        Number movQuedan = (Number) entityManager.createNativeQuery(
                        """
                                SELECT COUNT(*) FROM movimiento_contable
                                WHERE (referencia_tipo = 'VENTA' AND referencia_id = :id)
                                   OR (tipo = 'VENTA' AND referencia_id = :id)
                                """)
                .setParameter("id", ventaId)
                .getSingleResult();
        // Ledger entries that mention the invoice number only in their concept text are matched
        // with a whole-word regular expression and removed. A null or blank number skips this
        // step.
        if (numeroFactura != null && !numeroFactura.isBlank()) {
            Number movFac = (Number) entityManager.createNativeQuery(
                            "SELECT COUNT(*) FROM movimiento_contable WHERE concepto REGEXP :num")
                    .setParameter("num", patronNumero(numeroFactura))
                    .getSingleResult();
            if (movFac != null && movFac.longValue() > 0) {
                entityManager.createNativeQuery(
                                "DELETE FROM movimiento_contable WHERE concepto REGEXP :num")
                        .setParameter("num", patronNumero(numeroFactura))
                        .executeUpdate();
            }
        }
        if (movQuedan != null && movQuedan.longValue() > 0) {
            entityManager.createNativeQuery(
                            """
                                    DELETE FROM movimiento_contable
                                    WHERE (referencia_tipo = 'VENTA' AND referencia_id = :id)
                                       OR (tipo = 'VENTA' AND referencia_id = :id)
                                    """)
                    .setParameter("id", ventaId)
                    .executeUpdate();
        }

        log.info("{} eliminó venta {} (factura {}, {} filas auxiliares)",
                tecnico != null ? tecnico.getUsername() : "sistema", ventaId, numeroFactura, borrados);

        String msg = "Venta #" + ventaId + " eliminada por completo (crédito, libro diario, factura y caja)";
        if (numeroFactura != null && !numeroFactura.isBlank()) {
            msg += ". El número «" + numeroFactura + "» queda libre.";
        }
        return Resultado.ok(msg);
    }

    /** Elimina una factura; si tiene venta enlazada, elimina la venta completa. */
    @Transactional
    public Resultado eliminarPorFactura(Long facturaId, Usuario usuario) {
        if (facturaId == null) return Resultado.error("Indique la factura.");
        Factura factura = facturaRepository.findById(facturaId).orElse(null);
        if (factura == null) return Resultado.error("Factura no encontrada.");
        // An invoice linked to a sale goes through the full sale deletion, so its credits, ledger
        // entries, stock and loyalty points are reverted too.
        if (factura.getVenta() != null && factura.getVenta().getId() != null) {
            return eliminarVenta(factura.getVenta().getId(), usuario);
        }
        String numero = factura.getNumero();
        Long id = factura.getId();
        // Flush and clear before the native deletes, so the managed Factura loaded above is not
        // written back afterwards.
        entityManager.flush();
        entityManager.clear();
        // Warranties and invoice lines point at the invoice through factura_id, so they go first.
        // sqlId propagates any error, and all three deletes then roll back together.
        sqlId("DELETE FROM garantia_venta WHERE factura_id = :id", id);
        sqlId("DELETE FROM linea_factura WHERE factura_id = :id", id);
        sqlId("DELETE FROM factura WHERE id = :id", id);
        return Resultado.ok("Factura «" + numero + "» eliminada. El número queda libre.");
    }

    /**
     * Borra ventas, movimientos contables, cajas y relaciones de negocio en SQL directo.
     * Conserva pacientes y catálogo de productos.
     */
    @Transactional
    public Resultado resetearContabilidad(Usuario tecnico) {
        // The counts are taken before deletion only so the message can report them.
        long ventas = ventaRepository.count();
        long movimientos = movimientoContableRepository.count();

        // Every sale is loaded so its stock and loyalty points can be reversed one by one before
        // the bulk deletes. This costs one set of queries per sale.
        List<Venta> todas = ventaRepository.findAll();
        for (Venta venta : todas) {
            devolverStockNativo(venta);
            revertirFidelidad(venta.getId());
            desvincularPartes(venta.getId());
        }

        entityManager.flush();
        entityManager.clear();

        // Rows that outlive a reset only lose their link to a sale. After that, child tables are
        // emptied before their parents: abono_credito before credito, linea_factura before
        // factura, and pago_venta and linea_venta before venta. Statements run through sql fail
        // the reset; those run through sqlSafe are logged and skipped.
        sql("UPDATE parte_trabajo SET venta_id = NULL WHERE venta_id IS NOT NULL");
        sqlSafe("UPDATE gift_card SET estado = 'DISPONIBLE', fecha_canje = NULL, venta_canje_id = NULL WHERE venta_canje_id IS NOT NULL");
        sqlSafe("UPDATE membresia_paciente SET venta_id = NULL WHERE venta_id IS NOT NULL");
        sqlSafe("DELETE FROM garantia_venta");
        sqlSafe("DELETE FROM cobro_diferido_externo");
        sqlSafe("DELETE FROM movimiento_stock WHERE referencia_tipo = 'VENTA'");
        sql("DELETE FROM abono_credito");
        sql("DELETE FROM credito");
        sql("DELETE FROM linea_factura");
        sql("DELETE FROM factura");
        sql("DELETE FROM pago_venta");
        sql("DELETE FROM linea_venta");
        sql("DELETE FROM movimiento_contable");
        sqlSafe("DELETE FROM deuda_externa_movimiento");
        sql("DELETE FROM sesion_caja");
        sql("DELETE FROM venta");

        log.info("Técnico {} reseteó contabilidad ({} ventas, {} movimientos)",
                tecnico != null ? tecnico.getUsername() : "?", ventas, movimientos);

        return Resultado.ok("Contabilidad reseteada: " + ventas + " ventas y "
                + movimientos + " movimientos borrados. Pacientes y catálogo intactos. "
                + "Números de factura liberados.");
    }

    /**
     * Sorts by name ignoring case, with unnamed products last, then keeps the first 200. Every
     * product is still loaded before the limit applies.
     */
    public List<Producto> listarProductos() {
        return productoRepository.findAll().stream()
                .sorted(java.util.Comparator.comparing(Producto::getNombre,
                        java.util.Comparator.nullsLast(String::compareToIgnoreCase)))
                .limit(200)
                .toList();
    }

    public long contarProductos() {
        return productoRepository.count();
    }

    /**
     * Borra un producto del catálogo y su inventario.
     * Las ventas antiguas quedan sin enlace al producto (línea conservada).
     */
    @Transactional
    public Resultado eliminarProducto(Long productoId) {
        if (productoId == null) return Resultado.error("Indique el producto.");
        Producto producto = productoRepository.findById(productoId).orElse(null);
        if (producto == null) return Resultado.error("Producto no encontrado.");
        String nombre = producto.getNombre();
        // Flush and clear detach the loaded Producto, so it is not saved again after its row is
        // deleted natively.
        entityManager.flush();
        entityManager.clear();
        // References are nulled before the stock rows and the product itself are removed. The
        // garantia_venta update is optional, so a failure there is only logged.
        sqlId("UPDATE linea_venta SET producto_id = NULL WHERE producto_id = :id", productoId);
        sqlIdCount("UPDATE garantia_venta SET producto_id = NULL WHERE producto_id = :id", productoId);
        sqlId("DELETE FROM movimiento_stock WHERE producto_id = :id", productoId);
        sqlId("DELETE FROM stock_sucursal WHERE producto_id = :id", productoId);
        sqlId("DELETE FROM producto WHERE id = :id", productoId);
        log.info("Técnico eliminó producto #{} ({})", productoId, nombre);
        return Resultado.ok("Producto eliminado: " + nombre
                + ". Se borró su inventario; las ventas antiguas quedan sin enlace al catálogo.");
    }

    @Transactional
    public Resultado resetearCatalogo() {
        // Applies the same order as eliminarProducto to every product. Sale lines keep their data
        // but lose their product link.
        long productos = productoRepository.count();
        entityManager.flush();
        entityManager.clear();
        sql("UPDATE linea_venta SET producto_id = NULL WHERE producto_id IS NOT NULL");
        sqlSafe("UPDATE garantia_venta SET producto_id = NULL WHERE producto_id IS NOT NULL");
        sql("DELETE FROM movimiento_stock");
        sql("DELETE FROM stock_sucursal");
        sql("DELETE FROM producto");
        log.info("Técnico reseteó catálogo/inventario ({} productos)", productos);
        return Resultado.ok("Catálogo e inventario borrados: " + productos
                + " productos. Las ventas históricas se conservan sin producto enlazado.");
    }

    /**
     * Removes in native SQL every row that depends on the sale, then the sale itself, and returns
     * the sum of rows affected across the statements. Steps run through sqlIdRequired abort the
     * whole transaction on error; steps run through sqlIdCount add 0 and carry on.
     */
    private int borrarDependenciasVenta(Long ventaId, List<Number> creditoIds,
                                        Long facturaId, String numeroFactura) {
        int total = 0;
        total += sqlIdRequired("UPDATE parte_trabajo SET venta_id = NULL WHERE venta_id = :id", ventaId);

        // Deferred-payment ids are read so that their ledger entries, keyed by payment id, can be
        // removed before the payment rows themselves.
        List<Number> cobroIds = List.of();
        try {
            List<Number> ids = jdbc.queryForList(
                    "SELECT id FROM cobro_diferido_externo WHERE venta_id = :id", Map.of("id", ventaId), Number.class);
            cobroIds = ids != null ? ids : List.of();
        } catch (Exception e) {
            log.debug("Sin cobros diferidos para venta {}: {}", ventaId, e.getMessage());
        }
        for (Number cid : cobroIds) {
            if (cid == null) continue;
            total += sqlIdCount(
                    "DELETE FROM movimiento_contable WHERE referencia_tipo = 'COBRO_DIFERIDO' AND referencia_id = :id",
                    cid.longValue());
        }

        // This delete looks up ledger ids stored on the deferred-payment rows, so it must run
        // before the next statement deletes those rows.
        total += sqlIdCount(
                "DELETE FROM movimiento_contable WHERE id IN ("
                        + "SELECT t.movimiento_contable_id FROM ("
                        + "  SELECT movimiento_contable_id FROM cobro_diferido_externo "
                        + " WHERE venta_id = :id AND movimiento_contable_id IS NOT NULL"
                        + ") t)",
                ventaId);
        total += sqlIdCount("DELETE FROM cobro_diferido_externo WHERE venta_id = :id", ventaId);

        total += sqlIdCount("DELETE FROM garantia_venta WHERE venta_id = :id", ventaId);
        if (facturaId != null) {
            total += sqlIdCount("DELETE FROM garantia_venta WHERE factura_id = :id", facturaId);
        }

        // Gift cards redeemed in this sale become available again and get a note appended.
        // COALESCE keeps a null notes value from turning the whole CONCAT result into null.
        total += sqlIdCount(
                """
                        UPDATE gift_card
                           SET estado = 'DISPONIBLE',
                               fecha_canje = NULL,
                               venta_canje_id = NULL,
                               notas = CONCAT(COALESCE(notas, ''), ' · canje revertido al borrar venta')
                         WHERE venta_canje_id = :id
                        """,
                ventaId);

        total += sqlIdCount("UPDATE membresia_paciente SET venta_id = NULL WHERE venta_id = :id", ventaId);
        total += sqlIdCount(
                "DELETE FROM movimiento_stock WHERE referencia_tipo = 'VENTA' AND referencia_id = :id",
                ventaId);

        // For each credit listed earlier, its payments are deleted first, then its ledger entries
        // under both referencia_tipo and tipo, and finally the credit row.
        for (Number cid : creditoIds) {
            if (cid == null) continue;
            Long creditoId = cid.longValue();
            total += sqlIdRequired("DELETE FROM abono_credito WHERE credito_id = :id", creditoId);
            total += sqlIdRequired(
                    "DELETE FROM movimiento_contable WHERE referencia_tipo = 'CREDITO' AND referencia_id = :id",
                    creditoId);
            total += sqlIdCount(
                    "DELETE FROM movimiento_contable WHERE tipo = 'CREDITO' AND referencia_id = :id",
                    creditoId);
            total += sqlIdCount(
                    "DELETE FROM movimiento_contable WHERE tipo = 'ABONO' AND referencia_id = :id",
                    creditoId);
            total += sqlIdRequired("DELETE FROM credito WHERE id = :id", creditoId);
        }

        // A second sweep by venta_id catches credits missing from the list, for example when the
        // initial query failed. Payments go before the credit because they point at it through
        // credito_id.
        total += sqlIdCount(
                "DELETE FROM abono_credito WHERE credito_id IN (SELECT id FROM (SELECT id FROM credito WHERE venta_id = :id) t)",
                ventaId);
        total += sqlIdRequired("DELETE FROM credito WHERE venta_id = :id", ventaId);

        total += sqlIdRequired(
                "DELETE FROM movimiento_contable WHERE referencia_tipo = 'VENTA' AND referencia_id = :id",
                ventaId);
        total += sqlIdRequired(
                "DELETE FROM movimiento_contable WHERE tipo = 'VENTA' AND referencia_id = :id",
                ventaId);

        // Ledger rows naming the invoice number are deleted before the invoice itself. Errors here
        // propagate without the wrapping that sqlIdRequired adds.
        if (numeroFactura != null && !numeroFactura.isBlank()) {
            total += entityManager.createNativeQuery(
                            "DELETE FROM movimiento_contable WHERE concepto REGEXP :num")
                    .setParameter("num", patronNumero(numeroFactura))
                    .executeUpdate();
        }

        // Invoice lines go before the invoice, and payments and sale lines before the sale, so no
        // remaining row points at a deleted parent.
        if (facturaId != null) {
            total += sqlIdRequired("DELETE FROM linea_factura WHERE factura_id = :id", facturaId);
            total += sqlIdRequired("DELETE FROM factura WHERE id = :id", facturaId);
        }

        total += sqlIdRequired("DELETE FROM pago_venta WHERE venta_id = :id", ventaId);
        total += sqlIdRequired("DELETE FROM linea_venta WHERE venta_id = :id", ventaId);
        total += sqlIdRequired("DELETE FROM venta WHERE id = :id", ventaId);
        return total;
    }

    /**
     * Runs through the EntityManager, so any error propagates and rolls back the caller's
     * transaction.
     */
    private void sql(String query) {
        entityManager.createNativeQuery(query).executeUpdate();
    }

    /** Ejecuta SQL opcional; los errores se registran y se omiten. */
    private void sqlSafe(String query) {
        try {
            jdbc.update(query, Map.of());
        } catch (Exception e) {
            log.warn("SQL opcional omitido: {} — {}", shortSql(query), e.getMessage());
        }
    }

    /** Borrado/update obligatorio: propaga cualquier error. */
    private void sqlId(String query, Long id) {
        entityManager.createNativeQuery(query).setParameter("id", id).executeUpdate();
    }

    /**
     * Works like sqlId but returns the affected-row count and rewraps any error in an
     * IllegalStateException naming the sale cleanup. Being unchecked, it still rolls the
     * transaction back.
     */
    private int sqlIdRequired(String query, Long id) {
        try {
            return entityManager.createNativeQuery(query).setParameter("id", id).executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Error al limpiar datos de la venta: " + e.getMessage(), e);
        }
    }

    /** SQL opcional: registra el error y devuelve 0 en lugar de propagarlo. */
    private int sqlIdCount(String query, Long id) {
        try {
            return jdbc.update(query, Map.of("id", id));
        } catch (Exception e) {
            log.warn("SQL opcional falló (id={}): {} — {}", id, shortSql(query), e.getMessage());
            return 0;
        }
    }

    /** El número como palabra completa: FAC-2026-0001 no coincide dentro de FAC-2026-00012. */
    private static String patronNumero(String numeroFactura) {
        // The number is trimmed so surrounding spaces do not block a match, and wrapped with
        // Pattern.quote so its characters are not read as regex operators.
        return "\\b" + Pattern.quote(numeroFactura.trim()) + "\\b";
    }

    /**
     * Collapses every run of whitespace, including the newlines of text blocks, into single spaces
     * for one-line logs. A 150-character result is cut to its first 120 characters plus an
     * ellipsis, and null gives an empty string.
     */
    private static String shortSql(String query) {
        if (query == null) return "";
        String one = query.replaceAll("\\s+", " ").trim();
        return one.length() > 120 ? one.substring(0, 120) + "…" : one;
    }

    /**
     * Adds each line's quantity back to the product's global stock and, when the sale has a
     * branch, to that branch's stock_sucursal row. Lines without a product, or whose product has
     * no stock value, are skipped.
     */
    private void devolverStockNativo(Venta venta) {
        if (venta.getLineas() == null) return;
        Long sucursalId = venta.getSucursal() != null ? venta.getSucursal().getId() : null;
        for (LineaVenta linea : venta.getLineas()) {
            if (linea.getProducto() == null || linea.getProducto().getId() == null) continue;
            if (linea.getProducto().getStock() == null) continue;
            // Quantities below 1 count as 1: a line with cantidad 0 returns one unit, and a line
            // with 3 returns three.
            int cantidad = Math.max(linea.getCantidad(), 1);
            Long productoId = linea.getProducto().getId();
            // A failed update is logged and the remaining lines are still processed.
            try {
                entityManager.createNativeQuery(
                                "UPDATE producto SET stock = COALESCE(stock, 0) + :cant WHERE id = :id AND stock IS NOT NULL")
                        .setParameter("cant", cantidad)
                        .setParameter("id", productoId)
                        .executeUpdate();
                if (sucursalId != null) {
                    entityManager.createNativeQuery(
                                    """
                                            UPDATE stock_sucursal
                                            SET cantidad = cantidad + :cant
                                            WHERE producto_id = :pid AND sucursal_id = :sid
                                            """)
                            .setParameter("cant", cantidad)
                            .setParameter("pid", productoId)
                            .setParameter("sid", sucursalId)
                            .executeUpdate();
                }
            } catch (Exception e) {
                log.warn("No se pudo devolver stock del producto {}: {}", productoId, e.getMessage());
            }
        }
    }

    /**
     * Subtracts the points each loyalty movement of the sale added, then deletes the movement. The
     * balance never drops below zero: 50 minus a movement of 80 leaves 0, 120 minus 30 leaves 90,
     * and a movement of -20 raises the balance by 20. A movement without an account or points is
     * still deleted.
     */
    private void revertirFidelidad(Long ventaId) {
        List<MovimientoFidelidad> movs = movimientoFidelidadRepository.findByVentaId(ventaId);
        for (MovimientoFidelidad mov : movs) {
            CuentaFidelidad cuenta = mov.getCuenta();
            if (cuenta != null && mov.getPuntos() != null) {
                int nuevo = Math.max(0, cuenta.getSaldoPuntos() - mov.getPuntos());
                cuenta.setSaldoPuntos(nuevo);
                cuentaFidelidadRepository.save(cuenta);
            }
            movimientoFidelidadRepository.delete(mov);
        }
    }

    /**
     * Clears the sale link on each work order through JPA, so the change is flushed before the
     * native deletion. The later native UPDATE of parte_trabajo also covers any order this loop
     * misses.
     */
    private void desvincularPartes(Long ventaId) {
        for (ParteTrabajo parte : parteTrabajoRepository.findByVentaId(ventaId)) {
            parte.setVenta(null);
            parteTrabajoRepository.save(parte);
        }
    }
}

/*
 * Keeps a stock row per product and branch (StockSucursal) and a kardex of MovimientoStock
 * records. Every write to a row goes through aplicarCantidad or asegurarFilaStock, which then
 * recompute Producto.stock as the sum of that product's rows. Registering a movement checks the
 * motive, reads the current quantity at the branch, computes the new quantity, writes the row and
 * then saves one movement with the before and after values. Transfers move stock from the current
 * branch to another branch and save two linked movements. A null Producto.stock means inventory
 * control is off; the writing paths reject such products or skip them.
 */
package com.velrifen.velrifen.service.catalogo;

import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.MotivoMovimientoStock;
import com.velrifen.velrifen.model.catalogo.MovimientoStock;
import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.catalogo.StockSucursal;
import com.velrifen.velrifen.repository.catalogo.MovimientoStockRepository;
import com.velrifen.velrifen.repository.catalogo.ProductoRepository;
import com.velrifen.velrifen.repository.catalogo.StockSucursalRepository;
import com.velrifen.velrifen.service.SucursalService;
import com.velrifen.velrifen.service.contabilidad.CajaService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InventarioService {

    private final ProductoRepository productoRepository;
    private final MovimientoStockRepository movimientoStockRepository;
    private final StockSucursalRepository stockSucursalRepository;
    /**
     * cajaService supplies the current branch, used as the default source and as the read filter;
     * sucursalService says whether the branch module is on and supplies the fallback branch.
     */
    private final CajaService cajaService;
    private final SucursalService sucursalService;

    public InventarioService(ProductoRepository productoRepository,
                             MovimientoStockRepository movimientoStockRepository,
                             StockSucursalRepository stockSucursalRepository,
                             CajaService cajaService,
                             SucursalService sucursalService) {
        this.productoRepository = productoRepository;
        this.movimientoStockRepository = movimientoStockRepository;
        this.stockSucursalRepository = stockSucursalRepository;
        this.cajaService = cajaService;
        this.sucursalService = sucursalService;
    }

    /**
     * Returns at most 50 movements, and the limit is applied in memory to whatever list the
     * repository returns; with no branch filter it uses findRecientesConDetalle, otherwise
     * buscarFiltrados with only the branch id set.
     */
    public List<MovimientoStock> listarMovimientosRecientes() {
        Long sedeId = sucursalFiltroId();
        if (sedeId == null) {
            return movimientoStockRepository.findRecientesConDetalle().stream().limit(50).toList();
        }
        return movimientoStockRepository
                .buscarFiltrados(null, null, null, null, sedeId)
                .stream()
                .limit(50)
                .toList();
    }

    public List<MovimientoStock> buscarMovimientos(
            Long productoId,
            LocalDate desde,
            LocalDate hasta,
            MotivoMovimientoStock motivo
    ) {
        // Dates become date-times: desde becomes midnight of that day and hasta moves to midnight
        // of the following day, so times later on the hasta day still fall inside the range.
        LocalDateTime desdeDt = desde != null ? desde.atStartOfDay() : null;
        LocalDateTime hastaDt = hasta != null ? hasta.plusDays(1).atStartOfDay() : null;
        return movimientoStockRepository.buscarFiltrados(
                productoId, desdeDt, hastaDt, motivo, sucursalFiltroId());
    }

    /**
     * Returns null, meaning all branches, when the module is off or there is no current branch;
     * otherwise returns the current branch id.
     */
    private Long sucursalFiltroId() {
        if (!sucursalService.moduloActivo()) {
            return null;
        }
        Sucursal sede = cajaService.sucursalActual();
        return sede != null ? sede.getId() : null;
    }

    /**
     * Unlike the other listings, this one applies no branch filter.
     */
    public List<MovimientoStock> listarMovimientosProducto(Long productoId) {
        return movimientoStockRepository.findTop20ByProductoIdOrderByFechaHoraDesc(productoId);
    }

    /**
     * Null stock (no inventory control) is returned as is. With the module off or no current
     * branch the product total is returned; otherwise the current branch's row. Example: rows of 5
     * and 7 with the second branch current give 7.
     */
    public Integer stockVisible(Producto producto) {
        if (producto == null || producto.getStock() == null) {
            return producto != null ? producto.getStock() : null;
        }
        if (!sucursalService.moduloActivo()) {
            return producto.getStock();
        }
        Sucursal sede = cajaService.sucursalActual();
        if (sede == null || sede.getId() == null) {
            return producto.getStock();
        }
        return stockEn(producto.getId(), sede.getId());
    }

    /**
     * A missing row counts as 0.
     */
    public int stockEn(Long productoId, Long sucursalId) {
        return stockSucursalRepository.findByProductoIdAndSucursalId(productoId, sucursalId)
                .map(StockSucursal::getCantidad)
                .orElse(0);
    }

    public int stockTotal(Long productoId) {
        return stockSucursalRepository.sumCantidadByProductoId(productoId);
    }

    /**
     * Gives one entry per existing row; a row without a branch shows "—" and a null id.
     */
    public List<StockSedeFila> stockPorSedes(Long productoId) {
        if (productoId == null) {
            return List.of();
        }
        return stockSucursalRepository.findByProductoIdWithSucursal(productoId).stream()
                .map(ss -> new StockSedeFila(
                        ss.getSucursal() != null ? ss.getSucursal().getId() : null,
                        ss.getSucursal() != null ? ss.getSucursal().getNombre() : "—",
                        ss.getCantidad()))
                .toList();
    }

    public record StockSedeFila(Long sucursalId, String nombreSede, int cantidad) {
    }

    /**
     * Convenience overload that uses the current branch as source and no destination.
     */
    @Transactional
    public MovimientoStock registrarMovimiento(
            Long productoId,
            MotivoMovimientoStock motivo,
            int cantidad,
            String notas,
            Usuario usuario,
            Long referenciaId,
            String referenciaTipo
    ) {
        return registrarMovimiento(productoId, motivo, cantidad, notas, usuario,
                referenciaId, referenciaTipo, cajaService.sucursalActual(), null);
    }

    @Transactional
    public MovimientoStock registrarMovimiento(
            Long productoId,
            MotivoMovimientoStock motivo,
            int cantidad,
            String notas,
            Usuario usuario,
            Long referenciaId,
            String referenciaTipo,
            Sucursal sede,
            Sucursal destino
    ) {
        // Transfers are refused here because they must update two branches and save two movements,
        // which traspasar does.
        if (motivo == null) {
            throw new IllegalArgumentException("Seleccione un motivo de movimiento.");
        }
        if (motivo.esTraspaso()) {
            throw new IllegalArgumentException("Use la función de traspaso para mover stock entre sedes.");
        }
        Producto producto = productoRepository.findById(productoId)
                .orElseThrow(() -> new IllegalArgumentException("Producto no encontrado."));
        if (producto.getStock() == null) {
            throw new IllegalArgumentException("Este producto no tiene control de inventario activo.");
        }

        // With no branch given, the principal or first branch is used.
        Sucursal sucursal = sede != null ? sede : sucursalService.principalOPrimera();
        // The row must exist before it is read. A product's first row is seeded with the product's
        // current aggregate stock so that amount is kept; later rows start at 0.
        asegurarFilaStock(producto, sucursal, producto.getStock());
        int stockAnterior = stockEn(producto.getId(), sucursal.getId());
        int stockPosterior;
        int cantidadRegistro;

        // For adjustments, cantidad is the counted stock, not a delta, and the recorded quantity
        // is the size of the change. Example: before 8, counted 5 gives after 5 and recorded 3.
        if (motivo.esAjuste()) {
            if (cantidad < 0) {
                throw new IllegalArgumentException("El stock contado debe ser mayor o igual a cero.");
            }
            stockPosterior = cantidad;
            cantidadRegistro = Math.abs(stockPosterior - stockAnterior);
        } else {
            // Entries add to the stock; every other motive subtracts and must not go below zero.
            // Example: available 4 with 6 requested throws.
            if (cantidad <= 0) {
                throw new IllegalArgumentException("La cantidad debe ser mayor a cero.");
            }
            cantidadRegistro = cantidad;
            if (motivo.esEntrada()) {
                stockPosterior = stockAnterior + cantidad;
            } else {
                if (stockAnterior < cantidad) {
                    throw new IllegalArgumentException(
                            "Stock insuficiente"
                                    + (sucursalService.moduloActivo() ? " en " + sucursal.getNombre() : "")
                                    + ". Disponible: " + stockAnterior + ", solicitado: " + cantidad);
                }
                stockPosterior = stockAnterior - cantidad;
            }
        }

        // Refuses an adjustment whose count equals the current stock, since it would record a zero
        // change.
        if (motivo.esAjuste() && cantidadRegistro == 0 && stockAnterior == stockPosterior) {
            throw new IllegalArgumentException(
                    "El stock contado coincide con el actual; no hay cambio que registrar.");
        }

        // The row and the product total are updated before the movement is built, inside the same
        // transaction.
        aplicarCantidad(producto, sucursal, stockPosterior);

        MovimientoStock mov = new MovimientoStock();
        mov.setProducto(producto);
        mov.setUsuario(usuario);
        mov.setSucursal(sucursal);
        mov.setSucursalDestino(destino);
        mov.setFechaHora(LocalDateTime.now());
        mov.setMotivo(motivo);
        // Recorded quantity is the adjustment difference, or the requested amount for other
        // motives.
        mov.setCantidad(cantidadRegistro > 0 ? cantidadRegistro : cantidad);
        mov.setStockAnterior(stockAnterior);
        mov.setStockPosterior(stockPosterior);
        // Blank notes are stored as null and others are trimmed.
        mov.setNotas(notas != null && !notas.isBlank() ? notas.trim() : null);
        mov.setReferenciaId(referenciaId);
        mov.setReferenciaTipo(referenciaTipo);
        return movimientoStockRepository.save(mov);
    }

    @Transactional
    public MovimientoStock traspasar(
            Long productoId,
            Long sucursalDestinoId,
            int cantidad,
            String notas,
            Usuario usuario
    ) {
        // Transfers need the branch module on; the source is always the current branch.
        if (!sucursalService.moduloActivo()) {
            throw new IllegalStateException("El módulo Sucursales no está activo.");
        }
        if (cantidad <= 0) {
            throw new IllegalArgumentException("La cantidad debe ser mayor a cero.");
        }
        Producto producto = productoRepository.findById(productoId)
                .orElseThrow(() -> new IllegalArgumentException("Producto no encontrado."));
        if (producto.getStock() == null) {
            throw new IllegalArgumentException("Este producto no tiene control de inventario activo.");
        }

        Sucursal origen = cajaService.sucursalActual();
        Sucursal destino = sucursalService.buscar(sucursalDestinoId)
                .orElseThrow(() -> new IllegalArgumentException("Sucursal destino no encontrada."));
        if (!destino.isActiva()) {
            throw new IllegalArgumentException("La sucursal destino no está activa.");
        }
        if (origen.getId().equals(destino.getId())) {
            throw new IllegalArgumentException("Origen y destino no pueden ser la misma sucursal.");
        }

        // The source row is seeded with the product stock only if the product has no rows yet; the
        // destination row is created at 0.
        asegurarFilaStock(producto, origen, producto.getStock());
        asegurarFilaStock(producto, destino, 0);

        int stockOrigen = stockEn(producto.getId(), origen.getId());
        if (stockOrigen < cantidad) {
            throw new IllegalArgumentException(
                    "Stock insuficiente en " + origen.getNombre() + ". Disponible: " + stockOrigen);
        }

        int stockDestinoAnt = stockEn(producto.getId(), destino.getId());

        // Each write recomputes the product total, so the total ends unchanged. Example: source 10
        // and destination 2 with 3 moved give 7 and 5, still 12 in total.
        aplicarCantidad(producto, origen, stockOrigen - cantidad);
        aplicarCantidad(producto, destino, stockDestinoAnt + cantidad);

        String notaBase = (notas != null && !notas.isBlank() ? notas.trim() + " · " : "")
                + origen.getNombre() + " → " + destino.getNombre();

        // The outgoing movement records the source branch's before and after values and names the
        // destination.
        MovimientoStock salida = new MovimientoStock();
        salida.setProducto(producto);
        salida.setUsuario(usuario);
        salida.setSucursal(origen);
        salida.setSucursalDestino(destino);
        salida.setFechaHora(LocalDateTime.now());
        salida.setMotivo(MotivoMovimientoStock.TRASPASO);
        salida.setCantidad(cantidad);
        salida.setStockAnterior(stockOrigen);
        salida.setStockPosterior(stockOrigen - cantidad);
        salida.setNotas(notaBase);
        salida.setReferenciaTipo("TRASPASO");
        salida = movimientoStockRepository.save(salida);

        // The incoming movement mirrors it with the branches swapped. Its referenciaId is the
        // saved outgoing id, which is why the outgoing movement is saved first.
        MovimientoStock entrada = new MovimientoStock();
        entrada.setProducto(producto);
        entrada.setUsuario(usuario);
        entrada.setSucursal(destino);
        entrada.setSucursalDestino(origen);
        entrada.setFechaHora(LocalDateTime.now());
        entrada.setMotivo(MotivoMovimientoStock.TRASPASO);
        entrada.setCantidad(cantidad);
        entrada.setStockAnterior(stockDestinoAnt);
        entrada.setStockPosterior(stockDestinoAnt + cantidad);
        entrada.setNotas("Entrada por traspaso desde " + origen.getNombre());
        entrada.setReferenciaId(salida.getId());
        entrada.setReferenciaTipo("TRASPASO");
        movimientoStockRepository.save(entrada);

        // Only the outgoing movement is returned.
        return salida;
    }

    /**
     * Records a VENTA movement at the current branch, referencing the sale id with type "VENTA".
     */
    @Transactional
    public MovimientoStock registrarVenta(Producto producto, int cantidad, Usuario usuario, Long ventaId, String notas) {
        return registrarMovimiento(producto.getId(), MotivoMovimientoStock.VENTA, cantidad, notas,
                usuario, ventaId, "VENTA");
    }

    /**
     * Does nothing for null ids or an existing row. The first row of a product gets max(0,
     * initial); any later row gets 0. Example: product stock 15 with no rows gives a row of 15 and
     * a recomputed total of 15; a second branch then gets 0.
     */
    @Transactional
    public void asegurarFilaStock(Producto producto, Sucursal sucursal, int cantidadInicialSiNueva) {
        if (producto == null || producto.getId() == null || sucursal == null || sucursal.getId() == null) {
            return;
        }
        if (stockSucursalRepository.findByProductoIdAndSucursalId(producto.getId(), sucursal.getId()).isPresent()) {
            return;
        }
        List<StockSucursal> existentes = stockSucursalRepository.findByProductoId(producto.getId());
        int inicial = existentes.isEmpty() ? Math.max(0, cantidadInicialSiNueva) : 0;
        StockSucursal fila = new StockSucursal();
        fila.setProducto(producto);
        fila.setSucursal(sucursal);
        fila.setCantidad(inicial);
        stockSucursalRepository.save(fila);
        sincronizarProductoStock(producto.getId());
    }

    /**
     * Fija el stock en una sede sin generar movimientos de kardex.
     */
    @Transactional
    public void definirStockSede(Producto producto, Sucursal sucursal, int cantidad) {
        // Null product, branch or ids are ignored silently instead of rejected.
        if (producto == null || producto.getId() == null || sucursal == null || sucursal.getId() == null) {
            return;
        }
        if (cantidad < 0) {
            throw new IllegalArgumentException("El stock no puede ser negativo.");
        }
        // Goes through aplicarCantidad, so a missing row is created and the product total is
        // recomputed.
        aplicarCantidad(producto, sucursal, cantidad);
    }

    /**
     * Updates the row or inserts it, and then recomputes the product total.
     */
    private void aplicarCantidad(Producto producto, Sucursal sucursal, int cantidad) {
        StockSucursal fila = stockSucursalRepository
                .findByProductoIdAndSucursalId(producto.getId(), sucursal.getId())
                .orElseGet(() -> {
                    StockSucursal n = new StockSucursal();
                    n.setProducto(producto);
                    n.setSucursal(sucursal);
                    n.setCantidad(0);
                    return n;
                });
        fila.setCantidad(cantidad);
        stockSucursalRepository.save(fila);
        sincronizarProductoStock(producto.getId());
    }

    /**
     * Products with null stock are skipped, so inventory control stays off for them. Otherwise
     * stock becomes the sum of the rows, e.g. rows of 3 and 4 give 7.
     */
    private void sincronizarProductoStock(Long productoId) {
        Producto p = productoRepository.findById(productoId).orElse(null);
        if (p == null || p.getStock() == null) {
            return;
        }
        p.setStock(stockSucursalRepository.sumCantidadByProductoId(productoId));
        productoRepository.save(p);
    }
}

/*
 * Builds inventory reports over active products that have a stock value. There are three reports:
 * stock at or below a minimum, cost valuation, and products with no recent stock movement. Every
 * row comes from the shared fila helper. It uses the stock shown by InventarioService, values it
 * at the product's cost price and applies the same low-stock rule as stockBajo. valorTotalCosto
 * sums the valuation of any list of rows.
 */
package com.velrifen.velrifen.service.catalogo;

import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.repository.catalogo.MovimientoStockRepository;
import com.velrifen.velrifen.repository.catalogo.ProductoRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Informes operativos de inventario (stock bajo, valoración, obsoletos).
 */
@Service
public class InventarioReporteService {

    private final ProductoRepository productoRepository;
    private final InventarioService inventarioService;
    private final MovimientoStockRepository movimientoStockRepository;

    /**
     * One report row. stockVisible can be null, and valorCosto and bajoMinimo then treat it as
     * zero.
     */
    public record FilaStock(
            Producto producto,
            Integer stockVisible,
            BigDecimal valorCosto,
            boolean bajoMinimo) {}

    public InventarioReporteService(ProductoRepository productoRepository,
                                    InventarioService inventarioService,
                                    MovimientoStockRepository movimientoStockRepository) {
        this.productoRepository = productoRepository;
        this.inventarioService = inventarioService;
        this.movimientoStockRepository = movimientoStockRepository;
    }

    public List<FilaStock> stockBajo() {
        List<FilaStock> out = new ArrayList<>();
        for (Producto p : productoRepository.findByActivoTrueAndStockIsNotNullOrderByNombreAsc()) {
            Integer visible = inventarioService.stockVisible(p);
            // A missing visible stock counts as zero, so such products are listed as low.
            int stock = visible != null ? visible : 0;
            Integer minimo = p.getStockMinimo();
            // Sin mínimo configurado se considera bajo con 2 unidades o menos
            boolean bajo = minimo != null
                    ? stock <= minimo
                    : stock <= 2;
            if (bajo) {
                out.add(fila(p, visible));
            }
        }
        // The list is re-sorted by name, ignoring case.
        out.sort(Comparator.comparing(f -> f.producto().getNombre(), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    public List<FilaStock> valoracion() {
        List<FilaStock> out = new ArrayList<>();
        for (Producto p : productoRepository.findByActivoTrueAndStockIsNotNullOrderByNombreAsc()) {
            out.add(fila(p, inventarioService.stockVisible(p)));
        }
        return out;
    }

    /**
     * Adds up the valuation column. An empty list gives zero.
     */
    public BigDecimal valorTotalCosto(List<FilaStock> filas) {
        return filas.stream()
                .map(FilaStock::valorCosto)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Productos sin movimiento de inventario en los últimos {@code dias} (mínimo 7). */
    public List<FilaStock> sinMovimiento(int dias) {
        // The window is at least seven days. For example, a request for 3 days uses 7.
        int ventana = Math.max(7, dias);
        LocalDateTime desde = LocalDateTime.now().minusDays(ventana);
        Set<Long> conMovimiento = new HashSet<>();
        // Collects the ids of products with any movement since the start of the window, passing
        // the start time as the only non-null filter. Movements without a product are ignored.
        movimientoStockRepository.buscarFiltrados(null, desde, null, null, null)
                .forEach(m -> {
                    if (m.getProducto() != null) {
                        conMovimiento.add(m.getProducto().getId());
                    }
                });
        List<FilaStock> out = new ArrayList<>();
        for (Producto p : productoRepository.findByActivoTrueAndStockIsNotNullOrderByNombreAsc()) {
            if (!conMovimiento.contains(p.getId())) {
                out.add(fila(p, inventarioService.stockVisible(p)));
            }
        }
        return out;
    }

    private FilaStock fila(Producto p, Integer visible) {
        int stock = visible != null ? visible : 0;
        BigDecimal costo = p.getPrecioCosto() != null ? p.getPrecioCosto() : BigDecimal.ZERO;
        // Valuation is cost × stock, rounded to cents with HALF_UP. For example, 12.345 × 3 =
        // 37.035 becomes 37.04. A missing cost price values the row at zero.
        BigDecimal valor = costo.multiply(BigDecimal.valueOf(stock)).setScale(2, RoundingMode.HALF_UP);
        Integer minimo = p.getStockMinimo();
        // Uses the same rule as stockBajo: at or below the configured minimum, or 2 units or fewer
        // when no minimum is set.
        boolean bajo = minimo != null ? stock <= minimo : stock <= 2;
        return new FilaStock(p, visible, valor, bajo);
    }
}

/*
 * Builds a profitability report for the sales in a date range, with one row per product and then
 * one group per category. construir loads the sales with their lines and products and passes each
 * line to acumular. acumular merges lines into rows held in an insertion-ordered map, and
 * resolverCategoria picks each row's category. Once all lines are merged, construir sets each
 * row's profit and percentages and sums the overall totals. agruparPorCategoria then groups the
 * rows, adds up category totals, and sorts both the groups and the rows inside them by sales,
 * highest first.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.dto.RentabilidadCategoriaDto;
import com.velrifen.velrifen.dto.RentabilidadProductoFilaDto;
import com.velrifen.velrifen.dto.RentabilidadProductosDto;
import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.LineaVenta;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.util.ProductoEconomiaUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RentabilidadProductoService {

    /**
     * Label used for a category in two cases: when neither the product nor the line has a type,
     * and when a row's category is blank at grouping time.
     */
    private static final String SIN_CATEGORIA = "Sin categoría";

    private final VentaRepository ventaRepository;

    public RentabilidadProductoService(VentaRepository ventaRepository) {
        this.ventaRepository = ventaRepository;
    }

    @Transactional(readOnly = true)
    public RentabilidadProductosDto construir(LocalDate desde, LocalDate hasta) {
        LocalDate fin = hasta != null ? hasta : LocalDate.now();
        LocalDate ini = desde != null ? desde : fin.withDayOfMonth(1);
        RentabilidadProductosDto dto = new RentabilidadProductosDto();
        dto.setDesde(ini);
        dto.setHasta(fin);

        // LinkedHashMap keeps rows in the order their key first appears in the query result; later
        // sorting happens only inside agruparPorCategoria.
        Map<String, RentabilidadProductoFilaDto> porClave = new LinkedHashMap<>();
        List<Venta> ventas = ventaRepository.findConLineasYProductoPorPeriodo(ini, fin);
        for (Venta venta : ventas) {
            // A sale with a null line collection adds nothing to any row.
            if (venta.getLineas() == null) {
                continue;
            }
            for (LineaVenta linea : venta.getLineas()) {
                acumular(porClave, linea);
            }
        }

        List<RentabilidadProductoFilaDto> filas = new ArrayList<>(porClave.values());
        BigDecimal costoTotal = BigDecimal.ZERO;
        BigDecimal ventaTotal = BigDecimal.ZERO;
        BigDecimal beneficioTotal = BigDecimal.ZERO;
        int sinCosto = 0;
        int cantidadTotal = 0;
        for (RentabilidadProductoFilaDto fila : filas) {
            // Profit is recomputed from the final accumulated totals, so the row is correct
            // however many lines were merged into it.
            fila.setBeneficio(nz(fila.getVentaTotal()).subtract(nz(fila.getCostoTotal())));
            // A row flagged as missing cost keeps whatever percentage values the DTO starts with,
            // because its cost total covers only part of the quantity.
            if (!fila.isSinCostoRegistrado()) {
                fila.setPorcentajeCosto(ProductoEconomiaUtils.porcentajeCosto(fila.getVentaTotal(), fila.getCostoTotal()));
                fila.setPorcentajeBeneficio(ProductoEconomiaUtils.porcentajeBeneficio(fila.getVentaTotal(), fila.getCostoTotal()));
            }
            // Rows without cost still add to the grand totals, with zero cost for their uncosted
            // lines. The global cost and profit percentages therefore include those sales at zero
            // cost.
            costoTotal = costoTotal.add(nz(fila.getCostoTotal()));
            ventaTotal = ventaTotal.add(nz(fila.getVentaTotal()));
            beneficioTotal = beneficioTotal.add(nz(fila.getBeneficio()));
            cantidadTotal += fila.getCantidad();
            if (fila.isSinCostoRegistrado()) {
                sinCosto++;
            }
        }

        List<RentabilidadCategoriaDto> categorias = agruparPorCategoria(filas);

        dto.setFilas(filas);
        dto.setCategorias(categorias);
        dto.setCostoTotal(costoTotal);
        dto.setVentaTotal(ventaTotal);
        dto.setBeneficioTotal(beneficioTotal);
        dto.setProductosSinCosto(sinCosto);
        dto.setCantidadTotal(cantidadTotal);
        dto.setPorcentajeCosto(ProductoEconomiaUtils.porcentajeCosto(ventaTotal, costoTotal));
        dto.setPorcentajeBeneficio(ProductoEconomiaUtils.porcentajeBeneficio(ventaTotal, costoTotal));
        return dto;
    }

    /**
     * Groups rows by category, with a null or blank category counted under SIN_CATEGORIA. Each row
     * is added to the group's filas list, and the group's quantity, cost, sales and profit are
     * summed. Totals pass through nz because a freshly created group may start with null amounts.
     */
    private List<RentabilidadCategoriaDto> agruparPorCategoria(List<RentabilidadProductoFilaDto> filas) {
        Map<String, RentabilidadCategoriaDto> porCat = new LinkedHashMap<>();
        for (RentabilidadProductoFilaDto fila : filas) {
            String cat = fila.getCategoria() != null && !fila.getCategoria().isBlank()
                    ? fila.getCategoria()
                    : SIN_CATEGORIA;
            RentabilidadCategoriaDto grupo = porCat.computeIfAbsent(cat, c -> {
                RentabilidadCategoriaDto nuevo = new RentabilidadCategoriaDto();
                nuevo.setCategoria(c);
                return nuevo;
            });
            grupo.getFilas().add(fila);
            grupo.setCantidadTotal(grupo.getCantidadTotal() + fila.getCantidad());
            grupo.setCostoTotal(nz(grupo.getCostoTotal()).add(nz(fila.getCostoTotal())));
            grupo.setVentaTotal(nz(grupo.getVentaTotal()).add(nz(fila.getVentaTotal())));
            grupo.setBeneficioTotal(nz(grupo.getBeneficioTotal()).add(nz(fila.getBeneficio())));
        }
        List<RentabilidadCategoriaDto> categorias = new ArrayList<>(porCat.values());
        for (RentabilidadCategoriaDto g : categorias) {
            // Rows inside each group go by sales, highest first, and a row with null sales goes
            // last. The group's percentages are computed only after all of its rows have been
            // summed.
            g.getFilas().sort(Comparator.comparing(RentabilidadProductoFilaDto::getVentaTotal,
                    Comparator.nullsLast(Comparator.reverseOrder())));
            g.setPorcentajeCosto(ProductoEconomiaUtils.porcentajeCosto(g.getVentaTotal(), g.getCostoTotal()));
            g.setPorcentajeBeneficio(ProductoEconomiaUtils.porcentajeBeneficio(g.getVentaTotal(), g.getCostoTotal()));
        }
        // Groups use the same order as rows: highest total sales first, nulls last.
        categorias.sort(Comparator.comparing(RentabilidadCategoriaDto::getVentaTotal,
                Comparator.nullsLast(Comparator.reverseOrder())));
        return categorias;
    }

    /**
     * Merges one sale line into its row. A catalog product with an id is keyed by that id, for
     * example "P:7". A free line is keyed by category plus its trimmed, lower-cased description,
     * so "  Café " and "café" in the same category share a row. That row is named after the first
     * line seen, as "Café".
     */
    private void acumular(Map<String, RentabilidadProductoFilaDto> porClave, LineaVenta linea) {
        Producto producto = linea.getProducto();
        String clave;
        String nombre;
        Long productoId = null;
        BigDecimal costoUnitario = null;
        String categoria = resolverCategoria(linea, producto);

        // Productos de catálogo se agrupan por id; líneas libres por categoría y descripción
        if (producto != null && producto.getId() != null) {
            clave = "P:" + producto.getId();
            nombre = producto.getNombre() != null ? producto.getNombre() : linea.getDescripcion();
            productoId = producto.getId();
            costoUnitario = producto.getPrecioCosto();
        } else {
            String desc = linea.getDescripcion() != null ? linea.getDescripcion().trim() : "Sin descripción";
            clave = "M:" + categoria + ":" + desc.toLowerCase();
            nombre = desc;
        }

        // A quantity of zero or below is counted as 1, both in the row quantity and in the amounts
        // derived from it.
        int cantidad = Math.max(linea.getCantidad(), 1);
        BigDecimal ventaLinea = nz(linea.getSubtotal());
        // When the subtotal is null or zero, the line's sale value falls back to unit price times
        // quantity. For example, a null subtotal with unit price 2500 and quantity 3 gives 7500.
        if (ventaLinea.compareTo(BigDecimal.ZERO) == 0 && linea.getPrecioUnitario() != null) {
            ventaLinea = linea.getPrecioUnitario().multiply(BigDecimal.valueOf(cantidad));
        }

        // Free lines never get a unit cost. They are always uncosted, as are catalog products
        // whose cost price is null.
        boolean sinCosto = costoUnitario == null;
        BigDecimal costoLinea = sinCosto
                ? BigDecimal.ZERO
                : costoUnitario.multiply(BigDecimal.valueOf(cantidad));

        // Effectively final copies, so the computeIfAbsent lambda can capture them.
        Long idFinal = productoId;
        String nombreFinal = nombre;
        String categoriaFinal = categoria;
        RentabilidadProductoFilaDto fila = porClave.computeIfAbsent(clave, k -> {
            RentabilidadProductoFilaDto nueva = new RentabilidadProductoFilaDto();
            nueva.setProductoId(idFinal);
            nueva.setProducto(nombreFinal);
            nueva.setCategoria(categoriaFinal);
            return nueva;
        });

        fila.setCantidad(fila.getCantidad() + cantidad);
        fila.setVentaTotal(nz(fila.getVentaTotal()).add(ventaLinea));
        fila.setCostoTotal(nz(fila.getCostoTotal()).add(costoLinea));
        // The flag is sticky: once any merged line lacks cost, the row stays flagged even if other
        // lines had a cost.
        if (sinCosto) {
            fila.setSinCostoRegistrado(true);
        }
        fila.setBeneficio(nz(fila.getVentaTotal()).subtract(nz(fila.getCostoTotal())));
    }

    /**
     * The product's type takes priority over the line's own type, and the category is the label of
     * whichever type is found.
     */
    private String resolverCategoria(LineaVenta linea, Producto producto) {
        TipoProductoVenta tipo = null;
        if (producto != null && producto.getTipo() != null) {
            tipo = producto.getTipo();
        } else if (linea.getTipo() != null) {
            tipo = linea.getTipo();
        }
        return tipo != null ? tipo.getEtiqueta() : SIN_CATEGORIA;
    }

    private BigDecimal nz(BigDecimal v) {
        return v != null ? v : BigDecimal.ZERO;
    }
}

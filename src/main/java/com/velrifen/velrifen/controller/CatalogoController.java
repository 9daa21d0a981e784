/*
 * Serves the sales catalogue under /ventas/catalogo. It lists and edits products and their colour
 * variants, records stock movements and transfers between branches, builds inventory reports, and
 * handles CSV import plus CSV and PDF export. It also exposes JSON endpoints for scanning and
 * searching. Each handler hands the work to the catalogue, inventory and accounting services, then
 * fills a Spring MVC model for a view or sets flash attributes before a redirect. Pages that show
 * products first replace each product's stock with the figure from inventarioService.stockVisible
 * when that figure is non-null, and add per-branch rows when TenantBranding.esOma() is true. Form
 * fields arrive as text and go through the private parse helpers, which throw
 * IllegalArgumentException; handlers catch it and redirect with its message.
 */
package com.velrifen.velrifen.controller;

import com.lowagie.text.DocumentException;
import com.velrifen.velrifen.dto.ProductoModeloGrupo;
import com.velrifen.velrifen.model.catalogo.MotivoMovimientoStock;
import com.velrifen.velrifen.model.catalogo.MovimientoStock;
import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.MonedaContable;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;
import com.velrifen.velrifen.service.catalogo.InventarioExportService;
import com.velrifen.velrifen.service.catalogo.InventarioReporteService;
import com.velrifen.velrifen.service.catalogo.InventarioService;
import com.velrifen.velrifen.service.catalogo.ProductoImportExportService;
import com.velrifen.velrifen.service.catalogo.ProductoService;
import com.velrifen.velrifen.service.contabilidad.ConfiguracionContabilidadService;
import com.velrifen.velrifen.tenant.TenantBranding;
import com.velrifen.velrifen.util.ProductoEconomiaUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/ventas/catalogo")
public class CatalogoController {

    /**
     * Product lookups, creation, update, grouping and barcode handling for every page and endpoint
     * below.
     */
    @Autowired
    private ProductoService productoService;

    /**
     * Source of visible, total and per-branch stock, and the service that records movements and
     * transfers.
     */
    @Autowired
    private InventarioService inventarioService;

    @Autowired
    private InventarioExportService inventarioExportService;

    @Autowired
    private InventarioReporteService inventarioReporteService;

    @Autowired
    private ProductoImportExportService productoImportExportService;

    /**
     * Used only by usuario(), to turn the authenticated name into the user recorded on stock
     * movements.
     */
    @Autowired
    private com.velrifen.velrifen.repository.UsuarioRepository usuarioRepository;

    @Autowired
    private ConfiguracionContabilidadService configuracionContabilidadService;

    /**
     * Its moduloActivo() flag decides whether branch data is offered to the views.
     */
    @Autowired
    private com.velrifen.velrifen.service.SucursalService sucursalService;

    @ModelAttribute("motivosMovimiento")
    public MotivoMovimientoStock[] motivosMovimiento() {
        // The movement form offers only the reasons from manuales(), while the history filter
        // below offers every value of the enum.
        return MotivoMovimientoStock.manuales();
    }

    @ModelAttribute("motivosFiltro")
    public MotivoMovimientoStock[] motivosFiltro() {
        return MotivoMovimientoStock.values();
    }

    @ModelAttribute("tiposProducto")
    public TipoProductoVenta[] tiposProducto() {
        return TipoProductoVenta.values();
    }

    @ModelAttribute("seccionVentas")
    public String seccionVentas() {
        // Default for every view of this controller; most handlers overwrite it with "catalogo" or
        // "inventario" to mark the active section, while etiqueta keeps the default.
        return "";
    }

    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping
    public String listar(@RequestParam(required = false) String q,
                         @RequestParam(required = false) TipoProductoVenta tipo,
                         Model model) {
        // Replaces the default added by seccionVentas() for this request's model.
        model.addAttribute("seccionVentas", "catalogo");
        List<Producto> productos = productoService.buscarActivos(q, tipo);
        // LinkedHashMap keeps the service's product order, and the map is keyed by product id; a
        // value is null when no visible stock is reported.
        Map<Long, Integer> stockSede = new LinkedHashMap<>();
        for (Producto p : productos) {
            Integer visible = inventarioService.stockVisible(p);
            stockSede.put(p.getId(), visible);
            // A null visible stock leaves the product's stored stock as it is, rather than
            // blanking it.
            if (visible != null) {
                p.setStock(visible);
            }
        }
        // Runs after the loop above, so the products it groups already carry the visible stock.
        List<ProductoModeloGrupo> grupos = productoService.agruparPorCodigo(productos);
        model.addAttribute("productos", productos);
        model.addAttribute("grupos", grupos);
        model.addAttribute("stockSede", stockSede);
        if (TenantBranding.esOma()) {
            // Makes one stockPorSedes call per listed product, so the cost grows with the size of
            // the list.
            Map<Long, List<InventarioService.StockSedeFila>> stockPorSedes = new LinkedHashMap<>();
            for (Producto p : productos) {
                stockPorSedes.put(p.getId(), inventarioService.stockPorSedes(p.getId()));
            }
            model.addAttribute("stockPorSedes", stockPorSedes);
        }
        // Echoed back as an empty string when absent, so the search box is filled from a non-null
        // value.
        model.addAttribute("q", q != null ? q : "");
        model.addAttribute("tipoFiltro", tipo);
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        model.addAttribute("moduloSucursales", sucursalService.moduloActivo());
        return "catalogo/productos";
    }

    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/inventario")
    public String inventario(@RequestParam(required = false) Long productoId,
                             @RequestParam(required = false)
                             @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
                             @RequestParam(required = false)
                             @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta,
                             @RequestParam(required = false) MotivoMovimientoStock motivo,
                             Model model) {
        model.addAttribute("seccionVentas", "inventario");
        // Only products under stock control appear in the stock table; the history filter below
        // uses all active products instead.
        List<Producto> productos = productoService.listarConControlStock();
        Map<Long, Integer> stockSede = new LinkedHashMap<>();
        for (Producto p : productos) {
            Integer visible = inventarioService.stockVisible(p);
            stockSede.put(p.getId(), visible);
            if (visible != null) {
                // Same visible-stock substitution as in listar, so the catalogue and the inventory
                // page agree.
                p.setStock(visible);
            }
        }
        model.addAttribute("productos", productos);
        model.addAttribute("stockSede", stockSede);
        if (TenantBranding.esOma()) {
            Map<Long, List<InventarioService.StockSedeFila>> stockPorSedes = new LinkedHashMap<>();
            for (Producto p : productos) {
                stockPorSedes.put(p.getId(), inventarioService.stockPorSedes(p.getId()));
            }
            model.addAttribute("stockPorSedes", stockPorSedes);
        }
        model.addAttribute("productosFiltro", productoService.listarActivos());
        // With the branch module off the view receives an empty list, so no destination branch can
        // be chosen for a transfer.
        model.addAttribute("sucursalesTraspaso",
                sucursalService.moduloActivo() ? sucursalService.listarActivas() : java.util.List.of());
        // Adds the movement history and echoes the filters, sharing the logic with nothing else
        // but this page.
        agregarFiltrosInventario(model, productoId, desde, hasta, motivo);
        return "catalogo/inventario";
    }

    @GetMapping("/inventario/movimientos/pdf")
    public void exportarMovimientosPdf(
            @RequestParam(required = false) Long productoId,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta,
            @RequestParam(required = false) MotivoMovimientoStock motivo,
            HttpServletResponse response) throws IOException, DocumentException {
        // Uses the same filters as the inventory page but exports every match, without the 200-row
        // cap applied on screen.
        List<MovimientoStock> movimientos = inventarioService.buscarMovimientos(productoId, desde, hasta, motivo);
        // A missing or unknown product id yields null here instead of an error, so the export
        // still proceeds.
        String nombreProducto = resolverNombreProducto(productoId);
        String desc = InventarioExportService.describirFiltros(productoId, nombreProducto, desde, hasta, motivo);
        inventarioExportService.exportarPdf(movimientos, desc, response);
    }

    @GetMapping("/inventario/movimientos/excel")
    public void exportarMovimientosExcel(
            @RequestParam(required = false) Long productoId,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate desde,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate hasta,
            @RequestParam(required = false) MotivoMovimientoStock motivo,
            HttpServletResponse response) throws IOException {
        // Unlike the PDF export, no description of the filters is built or passed.
        List<MovimientoStock> movimientos = inventarioService.buscarMovimientos(productoId, desde, hasta, motivo);
        inventarioExportService.exportarExcelCsv(movimientos, response);
    }

    @GetMapping("/inventario/reportes")
    public String reportesInventario(@RequestParam(defaultValue = "bajo") String tipo,
                                     @RequestParam(defaultValue = "30") int dias,
                                     Model model) {
        model.addAttribute("seccionVentas", "inventario");
        model.addAttribute("tipoReporte", tipo);
        model.addAttribute("dias", dias);
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());

        List<InventarioReporteService.FilaStock> filas;
        String titulo;
        // Any tipo other than "valoracion" or "sin-movimiento", including the default "bajo" or a
        // misspelled value, falls to the low-stock report.
        switch (tipo != null ? tipo : "bajo") {
            case "valoracion" -> {
                filas = inventarioReporteService.valoracion();
                titulo = "Valoración de inventario (coste × stock)";
            }
            case "sin-movimiento" -> {
                // dias only affects this report; for example, dias=30 asks for products without
                // movement in the last 30 days and titles the page to match.
                filas = inventarioReporteService.sinMovimiento(dias);
                titulo = "Sin movimiento en " + dias + " días";
            }
            default -> {
                filas = inventarioReporteService.stockBajo();
                titulo = "Stock bajo / bajo mínimo";
            }
        }
        model.addAttribute("filas", filas);
        model.addAttribute("tituloReporte", titulo);
        // The total is taken over whichever rows the chosen report returned, not over the whole
        // catalogue.
        model.addAttribute("valorTotal", inventarioReporteService.valorTotalCosto(filas));
        return "catalogo/reportes-inventario";
    }

    @GetMapping("/exportar-csv")
    public void exportarCatalogoCsv(HttpServletResponse response) throws IOException {
        String csv = productoImportExportService.exportarCsv();
        // Headers are set before anything is written to the output stream, because they can no
        // longer change once the response is committed.
        response.setContentType("text/csv; charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=catalogo-productos.csv");
        // A fixed three-byte prefix is written first and the UTF-8 body follows, both through the
        // same stream and in that order.
        response.getOutputStream().write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        response.getOutputStream().write(csv.getBytes(StandardCharsets.UTF_8));
    }

    @PostMapping("/importar-csv")
    public String importarCatalogoCsv(@RequestParam("archivo") MultipartFile archivo,
                                      RedirectAttributes redirect) {
        try {
            ProductoImportExportService.ResultadoImport r =
                    productoImportExportService.importarCsv(archivo);
            // For example, 3 created, 1 updated and 0 errors gives "Importación: 3 creados, 1
            // actualizados, 0 errores." shown as a success message.
            String msg = "Importación: " + r.creados() + " creados, " + r.actualizados()
                    + " actualizados, " + r.errores() + " errores.";
            // Per-row messages from the service are joined with " | " and appended after the
            // counts.
            if (!r.mensajes().isEmpty()) {
                msg += " " + String.join(" | ", r.mensajes());
            }
            // A single row error is enough to show the whole summary as an error, even when other
            // rows were saved.
            if (r.errores() > 0) {
                redirect.addFlashAttribute("mensajeError", msg);
            } else {
                redirect.addFlashAttribute("mensajeExito", msg);
            }
        } catch (Exception e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return "redirect:/ventas/catalogo";
    }

    @GetMapping("/nuevo")
    public String nuevo(Model model) {
        model.addAttribute("seccionVentas", "catalogo");
        model.addAttribute("producto", new Producto());
        model.addAttribute("modoEdicion", false);
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        model.addAttribute("moduloSucursales", sucursalService.moduloActivo());
        return "catalogo/formulario-producto";
    }

    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/{id}/editar")
    public String editar(@PathVariable Long id, Model model) {
        Producto producto = productoService.obtener(id);
        Integer stockSede = inventarioService.stockVisible(producto);
        if (stockSede != null) {
            producto.setStock(stockSede);
        }
        List<Producto> hermanas = productoService.variantesDelMismoCodigo(producto);
        for (Producto v : hermanas) {
            Integer vis = inventarioService.stockVisible(v);
            if (vis != null) {
                v.setStock(vis);
            }
        }
        model.addAttribute("seccionVentas", "catalogo");
        model.addAttribute("producto", producto);
        model.addAttribute("variantesHermanas", hermanas);
        model.addAttribute("modoEdicion", true);
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        model.addAttribute("moduloSucursales", sucursalService.moduloActivo());
        if (TenantBranding.esOma()) {
            model.addAttribute("stockPorSedes", inventarioService.stockPorSedes(producto.getId()));
        }
        return "catalogo/formulario-producto";
    }

    @PostMapping("/guardar")
    public String guardar(
            @RequestParam(required = false) String codigo,
            @RequestParam(required = false) String codigoColor,
            @RequestParam(required = false) java.util.List<String> formaCodigo,
            @RequestParam(required = false) java.util.List<String> colorCodigo,
            @RequestParam(required = false) java.util.List<String> colorStock,
            @RequestParam String nombre,
            @RequestParam(required = false) String descripcion,
            @RequestParam TipoProductoVenta tipo,
            @RequestParam String precio,
            @RequestParam(required = false) String precioCosto,
            @RequestParam(required = false) String stock,
            @RequestParam(required = false) String stockMinimo,
            @RequestParam(value = "foto", required = false) MultipartFile foto,
            RedirectAttributes redirect) {
        try {
            java.util.List<String> colores;
            java.util.List<String> formas;
            java.util.List<Integer> stocks;
            // The multi-colour form sends formaCodigo, colorCodigo and colorStock as parallel
            // lists matched by index. Rows with a blank colour are dropped together with their
            // shape and stock. A shorter list gives "" for the shape or null for the stock, and in
            // this branch the single stock field is ignored.
            if (colorCodigo != null && !colorCodigo.isEmpty()) {
                colores = new java.util.ArrayList<>();
                formas = new java.util.ArrayList<>();
                stocks = new java.util.ArrayList<>();
                for (int i = 0; i < colorCodigo.size(); i++) {
                    String c = colorCodigo.get(i);
                    if (c != null && !c.isBlank()) {
                        colores.add(c.trim());
                        // Example: colorCodigo ["Rojo", " ", "Azul"] with colorStock ["5", "9"]
                        // gives colours [Rojo, Azul] and stocks [5, null], because index 2 is past
                        // the end of colorStock.
                        String f = (formaCodigo != null && i < formaCodigo.size()) ? formaCodigo.get(i) : null;
                        formas.add(f != null ? f.trim() : "");
                        String st = (colorStock != null && i < colorStock.size()) ? colorStock.get(i) : null;
                        stocks.add(parseEnteroOpcional(st));
                    }
                }
            } else if (codigoColor != null && !codigoColor.isBlank()) {
                colores = java.util.List.of(codigoColor.trim());
                formas = java.util.List.of("");
                stocks = java.util.Collections.singletonList(parseEnteroOpcional(stock));
            } else {
                // With no colour at all, the product is created as one variant with the colour
                // "Único".
                colores = java.util.List.of("Único");
                formas = java.util.List.of("");
                stocks = java.util.Collections.singletonList(parseEnteroOpcional(stock));
            }
            // Only reachable from the list branch, when every submitted colour was blank.
            if (colores.isEmpty()) {
                throw new IllegalArgumentException("Añada al menos un color con su stock.");
            }
            // Each colour produces one Producto, matched by position with formas and stocks; all
            // variants share the barcode, as the message below says.
            java.util.List<Producto> creados = productoService.crearConColores(
                    codigo, nombre, descripcion, tipo,
                    parseDecimal(precio, "precio"),
                    parseDecimalOpcional(precioCosto),
                    parseEnteroOpcional(stockMinimo),
                    foto, formas, colores, stocks);
            if (creados.size() == 1) {
                redirect.addFlashAttribute("mensajeExito", "Producto creado correctamente.");
            } else {
                redirect.addFlashAttribute("mensajeExito",
                        "Modelo creado con " + creados.size() + " variantes (mismo código de barras).");
            }
            return "redirect:/ventas/catalogo";
        } catch (IOException | IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
            return "redirect:/ventas/catalogo/nuevo";
        }
    }

    @PostMapping("/{id}/actualizar")
    public String actualizar(
            @PathVariable Long id,
            @RequestParam(required = false) String codigo,
            @RequestParam(required = false) String codigoForma,
            @RequestParam(required = false) String codigoColor,
            @RequestParam String nombre,
            @RequestParam(required = false) String descripcion,
            @RequestParam TipoProductoVenta tipo,
            @RequestParam String precio,
            @RequestParam(required = false) String precioCosto,
            @RequestParam(required = false) String stock,
            @RequestParam(required = false) String stockMinimo,
            @RequestParam(defaultValue = "false") boolean activo,
            @RequestParam(value = "foto", required = false) MultipartFile foto,
            @RequestParam(defaultValue = "false") boolean quitarFoto,
            RedirectAttributes redirect) {
        try {
            // An absent activo parameter is bound as false, so a form that omits it passes false
            // to the service.
            productoService.actualizar(
                    id, codigo, codigoForma, codigoColor, nombre, descripcion, tipo,
                    parseDecimal(precio, "precio"),
                    parseDecimalOpcional(precioCosto),
                    parseEnteroOpcional(stock),
                    activo,
                    foto,
                    quitarFoto,
                    parseEnteroOpcional(stockMinimo));
            redirect.addFlashAttribute("mensajeExito", "Producto actualizado correctamente.");
            return "redirect:/ventas/catalogo";
        } catch (IOException | IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
            // On failure the user returns to the edit page of the same product, where the flash
            // message is shown.
            return "redirect:/ventas/catalogo/" + id + "/editar";
        }
    }

    @PostMapping("/{id}/anadir-color")
    public String anadirColor(@PathVariable Long id,
                              @RequestParam(required = false) String codigoForma,
                              @RequestParam String codigoColor,
                              @RequestParam(required = false) String stock,
                              RedirectAttributes redirect) {
        try {
            // codigoColor is required by binding, but a blank value still reaches the service; its
            // trimmed form is reused in the message below.
            Producto nuevo = productoService.añadirColor(id, codigoForma, codigoColor, parseEnteroOpcional(stock));
            redirect.addFlashAttribute("mensajeExito",
                    "Variante «" + codigoColor.trim() + "» creada. Mismo código de barras.");
            // On success the redirect opens the new variant's edit page, not the page of the
            // product it was copied from.
            return "redirect:/ventas/catalogo/" + nuevo.getId() + "/editar";
        } catch (IOException | IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
            return "redirect:/ventas/catalogo/" + id + "/editar";
        }
    }

    @PostMapping("/{id}/eliminar")
    public String eliminar(@PathVariable Long id, RedirectAttributes redirect) {
        // Deactivates instead of deleting; no exception is caught here, so a service failure
        // propagates out of the handler.
        productoService.desactivar(id);
        redirect.addFlashAttribute("mensajeExito", "Producto desactivado del catálogo.");
        return "redirect:/ventas/catalogo";
    }

    @GetMapping("/{id}/etiqueta")
    public String etiqueta(@PathVariable Long id, Model model) {
        Producto producto = productoService.obtener(id);
        model.addAttribute("producto", producto);
        // The barcode text for the label comes from the service, and the QR payload is a fixed
        // prefix followed by the product id.
        model.addAttribute("codigoEtiqueta", productoService.codigoParaEtiqueta(producto));
        model.addAttribute("qrPayload", "SOFTOPTICA:P:" + producto.getId());
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        return "catalogo/etiqueta";
    }

    @PostMapping("/{id}/regenerar-codigo")
    public String regenerarCodigo(@PathVariable Long id, RedirectAttributes redirect) {
        productoService.regenerarCodigo(id);
        redirect.addFlashAttribute("mensajeExito", "Código de barras regenerado.");
        return "redirect:/ventas/catalogo/" + id + "/editar";
    }

    @PostMapping("/{id}/movimiento")
    public String registrarMovimiento(@PathVariable Long id,
                                      @RequestParam MotivoMovimientoStock motivo,
                                      @RequestParam Integer cantidad,
                                      @RequestParam(required = false) String notas,
                                      Authentication auth,
                                      RedirectAttributes redirect) {
        try {
            // usuario(auth) may be null when the request is unauthenticated or the name has no
            // matching user.
            inventarioService.registrarMovimiento(id, motivo, cantidad, notas, usuario(auth), null, null);
            redirect.addFlashAttribute("mensajeExito", "Movimiento de inventario registrado.");
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return "redirect:/ventas/catalogo/inventario";
    }

    @PostMapping("/{id}/traspaso")
    public String traspasar(@PathVariable Long id,
                            @RequestParam Long sucursalDestinoId,
                            @RequestParam Integer cantidad,
                            @RequestParam(required = false) String notas,
                            Authentication auth,
                            RedirectAttributes redirect) {
        try {
            inventarioService.traspasar(id, sucursalDestinoId, cantidad, notas, usuario(auth));
            redirect.addFlashAttribute("mensajeExito", "Traspaso registrado entre sucursales.");
        } catch (Exception e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return "redirect:/ventas/catalogo/inventario";
    }

    @PostMapping("/api/{id}/movimiento")
    @ResponseBody
    public Map<String, Object> apiRegistrarMovimiento(@PathVariable Long id,
                                                      @RequestParam MotivoMovimientoStock motivo,
                                                      @RequestParam Integer cantidad,
                                                      @RequestParam(required = false) String notas,
                                                      Authentication auth) {
        try {
            // The reply carries the stock before and after the movement as recorded on the
            // MovimientoStock, so the caller can update its display without reloading.
            MovimientoStock mov = inventarioService.registrarMovimiento(
                    id, motivo, cantidad, notas, usuario(auth), null, null);
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("ok", true);
            resp.put("stock", mov.getStockPosterior());
            resp.put("stockAnterior", mov.getStockAnterior());
            resp.put("motivo", mov.getMotivo().name());
            resp.put("motivoEtiqueta", mov.getMotivo().getEtiqueta());
            resp.put("cantidad", mov.getCantidad());
            return resp;
        } catch (IllegalArgumentException e) {
            // Failures return ok=false with the message, and the HTTP call itself still succeeds.
            return Map.of("ok", false, "mensaje", e.getMessage());
        }
    }

    private com.velrifen.velrifen.model.Usuario usuario(Authentication auth) {
        // Returns null when there is no authenticated principal, or when no user with that
        // username exists.
        if (auth != null && auth.isAuthenticated()) {
            return usuarioRepository.findByUsername(auth.getName()).orElse(null);
        }
        return null;
    }

    private void agregarFiltrosInventario(Model model, Long productoId, LocalDate desde, LocalDate hasta,
                                          MotivoMovimientoStock motivo) {
        // Any one non-null filter switches from the recent-movements list to a filtered search.
        boolean hayFiltro = productoId != null || desde != null || hasta != null || motivo != null;
        List<MovimientoStock> todos = hayFiltro
                ? inventarioService.buscarMovimientos(productoId, desde, hasta, motivo)
                : inventarioService.listarMovimientosRecientes();
        // At most 200 movements are rendered, while totalMovimientos counts every match; for
        // example, 350 matches show 200 rows and a total of 350.
        model.addAttribute("movimientos", todos.stream().limit(200).toList());
        model.addAttribute("productoId", productoId);
        model.addAttribute("desde", desde);
        model.addAttribute("hasta", hasta);
        model.addAttribute("motivoFiltro", motivo);
        model.addAttribute("hayFiltroHistorial", hayFiltro);
        model.addAttribute("totalMovimientos", todos.size());
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
    }

    private String resolverNombreProducto(Long productoId) {
        // Serves only the PDF filter description, so a null result just leaves the product name
        // out.
        if (productoId == null) {
            return null;
        }
        try {
            return productoService.obtener(productoId).getNombre();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @GetMapping("/api/escaneo")
    @ResponseBody
    public Map<String, Object> apiEscaneo(@RequestParam("c") String codigo) {
        // The currency is read once and shared by every DTO built for this response.
        MonedaContable moneda = configuracionContabilidadService.obtenerConfiguracion().getMoneda();
        List<Producto> variantes = productoService.buscarVariantesPorCodigoActivo(codigo);
        // Three outcomes follow: no active variant, exactly one, or several variants sharing the
        // scanned code.
        if (variantes.isEmpty()) {
            return Map.of("encontrado", false, "mensaje", "Producto no encontrado para el código escaneado.");
        }
        if (variantes.size() == 1) {
            // The single DTO is copied into a new map before the flags are added.
            Map<String, Object> resp = new LinkedHashMap<>(toDto(variantes.get(0), moneda));
            resp.put("encontrado", true);
            resp.put("multiples", false);
            return resp;
        }
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("encontrado", true);
        resp.put("multiples", true);
        // Code and name are taken from the first variant; the variants share the scanned code.
        resp.put("codigo", variantes.get(0).getCodigo());
        resp.put("nombre", variantes.get(0).getNombre());
        resp.put("variantes", variantes.stream().map(p -> toDto(p, moneda)).toList());
        resp.put("mensaje", "Hay " + variantes.size() + " colores con este código. Elija uno.");
        return resp;
    }

    @GetMapping("/api/productos")
    @ResponseBody
    public List<Map<String, Object>> apiProductos(
            @RequestParam(required = false) String q,
            @RequestParam(required = false) TipoProductoVenta tipo) {
        MonedaContable moneda = configuracionContabilidadService.obtenerConfiguracion().getMoneda();
        // Same search as the catalogue page, returned as JSON DTOs without the visible-stock
        // substitution applied in listar.
        return productoService.buscarActivos(q, tipo).stream()
                .map(p -> toDto(p, moneda))
                .toList();
    }

    private Map<String, Object> toDto(Producto p, MonedaContable moneda) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", p.getId());
        dto.put("codigo", p.getCodigo());
        // Missing shape or colour codes are sent as empty strings, and a missing type as
        // "SERVICIO", so clients always receive a value.
        dto.put("codigoForma", p.getCodigoForma() != null ? p.getCodigoForma() : "");
        dto.put("codigoColor", p.getCodigoColor() != null ? p.getCodigoColor() : "");
        dto.put("nombre", p.getNombre());
        dto.put("descripcion", p.getDescripcion());
        dto.put("tipo", p.getTipo() != null ? p.getTipo().name() : "SERVICIO");
        // A null price is sent as zero, while precioCosto may stay null; the two percentage fields
        // are both worked out from the price and cost.
        dto.put("precio", p.getPrecio() != null ? p.getPrecio() : BigDecimal.ZERO);
        dto.put("precioCosto", p.getPrecioCosto());
        dto.put("porcentajeBeneficio", ProductoEconomiaUtils.porcentajeBeneficio(p.getPrecio(), p.getPrecioCosto()));
        dto.put("porcentajeCosto", ProductoEconomiaUtils.porcentajeCosto(p.getPrecio(), p.getPrecioCosto()));
        // stock is the visible figure; stockTotal is requested only when the product has a stored
        // stock, otherwise it is null.
        dto.put("stock", inventarioService.stockVisible(p));
        dto.put("stockTotal", p.getStock() != null ? inventarioService.stockTotal(p.getId()) : null);
        if (TenantBranding.esOma()) {
            dto.put("stockPorSedes", inventarioService.stockPorSedes(p.getId()).stream()
                    .map(s -> Map.of(
                            "sucursalId", s.sucursalId() != null ? s.sucursalId() : 0L,
                            "nombre", s.nombreSede(),
                            "cantidad", s.cantidad()))
                    .toList());
        }
        dto.put("fotoUrl", p.getFotoUrl());
        // Without a configured currency, the fixed name COP is sent.
        dto.put("moneda", moneda != null ? moneda.name() : "COP");
        return dto;
    }

    /* Acepta «,» o «.» como separador decimal (3,50 o 3.50). */
    private static BigDecimal parseDecimal(String valor, String campo) {
        // A missing or blank required value fails with the field name in the message, for example
        // "El precio es obligatorio.".
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException("El " + campo + " es obligatorio.");
        }
        try {
            // Replacing each comma with a dot means "3,50" parses as 3.50, but "1.234,5" becomes
            // "1.234.5" and is rejected as not valid.
            return new BigDecimal(valor.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("El " + campo + " no es válido.");
        }
    }

    private static BigDecimal parseDecimalOpcional(String valor) {
        // Blank means not given: the caller receives null instead of zero.
        if (valor == null || valor.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(valor.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            // Used here only for the cost field, which is why the message names the unit cost.
            throw new IllegalArgumentException("El coste unitario no es válido.");
        }
    }

    private static Integer parseEnteroOpcional(String valor) {
        // Blank returns null, so an empty stock or minimum-stock field is passed on as absent, not
        // as zero.
        if (valor == null || valor.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 12 " gives 12, while "3,5" or "3.5" fails
            // because decimals are not accepted.
            return Integer.valueOf(valor.trim());
        } catch (NumberFormatException e) {
            // The same stock message is raised for every field this helper parses, including the
            // minimum stock.
            throw new IllegalArgumentException("El stock no es válido.");
        }
    }
}

/*
 * Manages the product catalogue: listing and searching active products, grouping variants that
 * share a code, resolving scanned codes, and creating, updating, deactivating and stock-adjusting
 * products. Every create or update path runs through aplicarDatos for validation, normalisation
 * and the code/form/colour uniqueness check, then optionally guardarFoto, then a repository save.
 * After the save, asignarCodigoAutomaticoSiFalta uses the generated id, and sincronizarStockSede
 * pushes the master stock to the current branch through CajaService and InventarioService. A null
 * stock means the product has no inventory control, and several methods branch on that.
 */
package com.velrifen.velrifen.service.catalogo;

import com.velrifen.velrifen.dto.ProductoModeloGrupo;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;
import com.velrifen.velrifen.repository.catalogo.ProductoRepository;
import com.velrifen.velrifen.service.contabilidad.CajaService;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ProductoService {

    /**
     * extensionSegura lowercases the suffix before checking this set, so ".JPG" is accepted as
     * ".jpg".
     */
    private static final Set<String> EXTENSIONES_PERMITIDAS = Set.of(
            ".jpg", ".jpeg", ".png", ".webp");
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the limit guardarFoto compares against the upload size;
     * the int product fits without overflow before widening to long.
     */
    private static final long MAX_FOTO_BYTES = 5 * 1024 * 1024;

    private final ProductoRepository productoRepository;
    /**
     * The disk folder for photo files, which always ends in "/" once the constructor has run.
     */
    private final String carpetaUploads;
    private final InventarioService inventarioService;
    private final CajaService cajaService;

    public ProductoService(ProductoRepository productoRepository,
            @Value("${app.uploads.productos}") String carpetaUploads,
            @Lazy InventarioService inventarioService,
            @Lazy CajaService cajaService) {
        this.productoRepository = productoRepository;
        // Normalises the folder path, so "/data/fotos" becomes "/data/fotos/" and a value already
        // ending in "/" is kept as is.
        this.carpetaUploads = carpetaUploads.endsWith("/") ? carpetaUploads : carpetaUploads + "/";
        this.inventarioService = inventarioService;
        this.cajaService = cajaService;
    }

    public List<Producto> listarActivos() {
        return productoRepository.findByActivoTrueOrderByNombreAsc();
    }

    /**
     * A non-null stock marks a product under inventory control; products whose stock is null are
     * left out of this list.
     */
    public List<Producto> listarConControlStock() {
        return productoRepository.findByActivoTrueAndStockIsNotNullOrderByNombreAsc();
    }

    /**
     * A null or whitespace-only q counts as no search term, and the result is then filtered only
     * by type (when given). Otherwise the trimmed term goes to the repository text queries, with
     * or without the type filter.
     */
    public List<Producto> buscarActivos(String q, TipoProductoVenta tipo) {
        String termino = q != null ? q.trim() : "";
        if (termino.isBlank()) {
            return tipo != null
                    ? productoRepository.findByActivoTrueAndTipoOrderByNombreAsc(tipo)
                    : productoRepository.findByActivoTrueOrderByNombreAsc();
        }
        return tipo != null
                ? productoRepository.buscarActivosPorTipo(termino, tipo)
                : productoRepository.buscarActivos(termino);
    }

    /**
     * Agrupa variantes (mismo código, distinta forma o color) en un solo modelo.
     */
    public List<ProductoModeloGrupo> agruparPorCodigo(List<Producto> productos) {
        // LinkedHashMap keeps groups in the order their first product appears, so an input sorted
        // by name yields groups in name order.
        Map<String, ProductoModeloGrupo> map = new LinkedHashMap<>();
        for (Producto p : productos) {
            String key;
            // Products with a code group by the trimmed, lowercased code, so " ab1" and "AB1"
            // share a group. Products without a code get an id key and each stands alone. The "C:"
            // and "ID:" prefixes keep a code that looks like "5" from colliding with id 5.
            if (p.getCodigo() != null && !p.getCodigo().isBlank()) {
                key = "C:" + p.getCodigo().trim().toLowerCase(Locale.ROOT);
            } else {
                key = "ID:" + p.getId();
            }
            ProductoModeloGrupo g = map.get(key);
            // Header fields (name, type, prices, photo) come from the first product seen for the
            // key; later variants in the group do not change them.
            if (g == null) {
                g = new ProductoModeloGrupo();
                g.setCodigo(p.getCodigo());
                g.setNombre(p.getNombre());
                g.setTipo(p.getTipo());
                g.setPrecio(p.getPrecio());
                g.setPrecioCosto(p.getPrecioCosto());
                g.setFotoUrl(p.getFotoUrl());
                map.put(key, g);
            }
            g.getVariantes().add(p);
            // If the first variant has no photo, the group takes the first later variant that
            // does.
            if (g.getFotoUrl() == null && p.getFotoUrl() != null) {
                g.setFotoUrl(p.getFotoUrl());
            }
        }
        // Sorts variants by form, then colour, both trimmed and case-insensitive with blanks as ""
        // so they sort first, then by id with null treated as 0. Example: forms "B", "", "a" sort
        // to "", "a", "B".
        for (ProductoModeloGrupo g : map.values()) {
            g.getVariantes().sort((a, b) -> {
                String fa = normalizarCodigoForma(a.getCodigoForma());
                String fb = normalizarCodigoForma(b.getCodigoForma());
                int f = fa.compareToIgnoreCase(fb);
                if (f != 0)
                    return f;
                String ca = normalizarCodigoColor(a.getCodigoColor());
                String cb = normalizarCodigoColor(b.getCodigoColor());
                int c = ca.compareToIgnoreCase(cb);
                return c != 0 ? c
                        : Long.compare(a.getId() != null ? a.getId() : 0,
                                b.getId() != null ? b.getId() : 0);
            });
        }
        return new ArrayList<>(map.values());
    }

    /** Todas las variantes activas con el mismo código que el producto actual. */
    public List<Producto> variantesDelMismoCodigo(Producto producto) {
        // Returns an empty list for null and a single-element list for a product without a code.
        // The repository query only returns active rows, so an inactive coded product is not in
        // its own list.
        if (producto == null) return List.of();
        if (producto.getCodigo() == null || producto.getCodigo().isBlank()) {
            return List.of(producto);
        }
        var list = productoRepository.findByActivoTrueAndCodigoIgnoreCaseOrderByCodigoColorAscNombreAsc(
                producto.getCodigo().trim());
        return list != null ? list : List.of(producto);
    }

    /**
     * Unknown ids throw IllegalArgumentException; the update, stock and deactivate methods rely on
     * this to reject missing products.
     */
    public Producto obtener(Long id) {
        return productoRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Producto no encontrado."));
    }

    /** Todas las variantes activas con ese código (para elegir color). */
    public List<Producto> buscarVariantesPorCodigoActivo(String codigo) {
        if (codigo == null || codigo.isBlank()) {
            return List.of();
        }
        // Label scans become "ID:<number>" here, and other input is trimmed with line breaks
        // removed.
        String limpio = normalizarCodigoEscaneado(codigo);
        if (limpio.isBlank()) {
            return List.of();
        }
        // The "ID:" prefix is matched case-insensitively, whether it came from a label scan or was
        // typed directly. Example: a label scan ending in "42" becomes "ID:42", and only an active
        // product 42 is returned. A non-numeric remainder yields an empty list.
        if (limpio.toUpperCase(Locale.ROOT).startsWith("ID:")) {
            try {
                Long id = Long.parseLong(limpio.substring(3).trim());
                Producto p = productoRepository.findById(id).orElse(null);
                return p != null && p.isActivo() ? List.of(p) : List.of();
            } catch (NumberFormatException e) {
                return List.of();
            }
        }
        // Without the prefix, the cleaned text must equal a product code ignoring case; results
        // are ordered by colour code, then name.
        var variantes = productoRepository.findByActivoTrueAndCodigoIgnoreCaseOrderByCodigoColorAscNombreAsc(limpio);
        return variantes != null ? variantes : List.of();
    }

    /** Primera variante activa con ese código. */
    public Producto buscarPorCodigoActivo(String codigo) {
        // Returns null rather than throwing when nothing matches; otherwise it returns the first
        // variant in repository order.
        List<Producto> variantes = buscarVariantesPorCodigoActivo(codigo);
        return variantes.isEmpty() ? null : variantes.get(0);
    }

    /** Código que imprime la etiqueta. */
    public String codigoParaEtiqueta(Producto producto) {
        // Falls back to "OC" plus the id zero-padded to eight digits, so id 42 prints as
        // "OC00000042", the same base format generarCodigoUnico uses.
        if (producto.getCodigo() != null && !producto.getCodigo().isBlank()) {
            return producto.getCodigo().trim();
        }
        return String.format("OC%08d", producto.getId());
    }

    /**
     * Blank or null becomes "" and anything else is trimmed. Callers treat "" as "no colour", and
     * aplicarDatos stores it as null.
     */
    public static String normalizarCodigoColor(String codigoColor) {
        if (codigoColor == null || codigoColor.isBlank()) return "";
        return codigoColor.trim();
    }

    /**
     * Same rule as the colour: blank or null becomes "", and aplicarDatos stores "" as null.
     */
    public static String normalizarCodigoForma(String codigoForma) {
        if (codigoForma == null || codigoForma.isBlank()) return "";
        return codigoForma.trim();
    }

    @Transactional
    public Producto crear(
            String codigo,
            String codigoColor,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stock,
            MultipartFile foto) throws IOException {
        // Creates a product with no form and no minimum stock through the full overload.
        return crear(codigo, null, codigoColor, nombre, descripcion, tipo, precio, precioCosto, stock, foto, null);
    }

    @Transactional
    public Producto crear(
            String codigo,
            String codigoColor,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stock,
            MultipartFile foto,
            Integer stockMinimo) throws IOException {
        // Same as the full overload, with the form left null.
        return crear(codigo, null, codigoColor, nombre, descripcion, tipo, precio, precioCosto, stock, foto, stockMinimo);
    }

    @Transactional
    public Producto crear(
            String codigo,
            String codigoForma,
            String codigoColor,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stock,
            MultipartFile foto,
            Integer stockMinimo) throws IOException {
        // The creation timestamp is set only here and in crearConColores; updates never touch it.
        Producto producto = new Producto();
        producto.setFechaCreacion(LocalDateTime.now());
        // Validation runs before guardarFoto, so invalid data throws before any file is written.
        aplicarDatos(producto, codigo, codigoForma, codigoColor, nombre, descripcion, tipo, precio, precioCosto, stock, true, stockMinimo);
        if (foto != null && !foto.isEmpty()) {
            producto.setFotoUrl(guardarFoto(foto));
        }
        // The save must come first, because both automatic code generation and stock sync need the
        // database id.
        producto = productoRepository.save(producto);
        asignarCodigoAutomaticoSiFalta(producto);
        sincronizarStockSede(producto);
        return producto;
    }

    /** Actualiza un producto existente (conserva código de forma y stock mínimo). */
    @Transactional
    public Producto actualizar(
            Long id,
            String codigo,
            String codigoColor,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stock,
            boolean activo,
            MultipartFile foto,
            boolean quitarFoto) throws IOException {
        // Form and minimum stock are read from the stored product and passed through unchanged, so
        // this overload cannot alter them.
        Producto actual = obtener(id);
        return actualizar(id, codigo, actual.getCodigoForma(), codigoColor, nombre, descripcion, tipo,
                precio, precioCosto, stock, activo, foto, quitarFoto, actual.getStockMinimo());
    }

    @Transactional
    public Producto actualizar(
            Long id,
            String codigo,
            String codigoColor,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stock,
            boolean activo,
            MultipartFile foto,
            boolean quitarFoto,
            Integer stockMinimo) throws IOException {
        Producto actual = obtener(id);
        // Only the form is carried over from the stored product; the caller supplies the minimum
        // stock.
        return actualizar(id, codigo, actual.getCodigoForma(), codigoColor, nombre, descripcion, tipo,
                precio, precioCosto, stock, activo, foto, quitarFoto, stockMinimo);
    }

    @Transactional
    public Producto actualizar(
            Long id,
            String codigo,
            String codigoForma,
            String codigoColor,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stock,
            boolean activo,
            MultipartFile foto,
            boolean quitarFoto,
            Integer stockMinimo) throws IOException {
        Producto producto = obtener(id);
        // activo is applied as given, so this call can also reactivate a deactivated product.
        // Passing a null stock turns inventory control off.
        aplicarDatos(producto, codigo, codigoForma, codigoColor, nombre, descripcion, tipo, precio, precioCosto, stock, activo, stockMinimo);
        // Clearing runs before the upload check, so with both quitarFoto and a new file the new
        // photo wins.
        if (quitarFoto) {
            producto.setFotoUrl(null);
        }
        if (foto != null && !foto.isEmpty()) {
            producto.setFotoUrl(guardarFoto(foto));
        }
        producto = productoRepository.save(producto);
        asignarCodigoAutomaticoSiFalta(producto);
        sincronizarStockSede(producto);
        return producto;
    }

    /**
     * Añade otra variante de color al mismo modelo (mismo código + cabecera del producto base).
     */
    @Transactional
    public Producto añadirColor(
            Long productoBaseId,
            String codigoColor,
            Integer stockInicial) throws IOException {
        // A null form makes the full overload reuse the base product's form.
        return añadirColor(productoBaseId, null, codigoColor, stockInicial);
    }

    @Transactional
    public Producto añadirColor(
            Long productoBaseId,
            String codigoForma,
            String codigoColor,
            Integer stockInicial) throws IOException {
        Producto base = obtener(productoBaseId);
        // A colour is mandatory here, since a variant added to an existing model must differ at
        // least by colour.
        String color = normalizarCodigoColor(codigoColor);
        if (color.isEmpty()) {
            throw new IllegalArgumentException("Indique el código de color de la nueva variante.");
        }
        // Only a null form falls back to the base; an explicit blank is normalised to "" and saved
        // as no form.
        String forma = codigoForma != null ? codigoForma : base.getCodigoForma();
        // The new variant inherits the base's inventory mode. Example: with base stock 7 and no
        // initial stock it gets 0; an untracked base gives null.
        Integer stock = stockInicial != null ? stockInicial : (base.getStock() != null ? 0 : null);
        // No photo is passed, so the variant starts without one. A form and colour pair that
        // already exists for the base code is rejected inside aplicarDatos.
        return crear(
                base.getCodigo(),
                forma,
                color,
                base.getNombre(),
                base.getDescripcion(),
                base.getTipo(),
                base.getPrecio(),
                base.getPrecioCosto(),
                stock,
                null,
                base.getStockMinimo());
    }

    /**
     * Crea un modelo con varias variantes de color (mismo código si se informa).
     * Cada fila en {@code colores} es un color; {@code stocks} opcional alineado por índice.
     */
    @Transactional
    public List<Producto> crearConColores(
            String codigo,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stockMinimo,
            MultipartFile foto,
            List<String> colores,
            List<Integer> stocks) throws IOException {
        // Passes null forms, so every row gets an empty form.
        return crearConColores(codigo, nombre, descripcion, tipo, precio, precioCosto, stockMinimo, foto,
                null, colores, stocks);
    }

    @Transactional
    public List<Producto> crearConColores(
            String codigo,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stockMinimo,
            MultipartFile foto,
            List<String> formas,
            List<String> colores,
            List<Integer> stocks) throws IOException {
        // At least one row is required. An empty list would otherwise create nothing and return an
        // empty list.
        if (colores == null || colores.isEmpty()) {
            throw new IllegalArgumentException("Añada al menos un color (o «Único» si no hay variantes).");
        }
        List<String> coloresNorm = new ArrayList<>();
        List<String> formasNorm = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        for (int i = 0; i < colores.size(); i++) {
            String color = normalizarCodigoColor(colores.get(i));
            // "unico", "único" and "-" (any case) mean no colour; the form check below accepts the
            // feminine "unica"/"única" and "-".
            if ("unico".equalsIgnoreCase(color) || "único".equalsIgnoreCase(color) || "-".equals(color)) {
                color = "";
            }
            String forma = "";
            if (formas != null && i < formas.size()) {
                forma = normalizarCodigoForma(formas.get(i));
                if ("unica".equalsIgnoreCase(forma) || "única".equalsIgnoreCase(forma) || "-".equals(forma)) {
                    forma = "";
                }
            }
            // Duplicates are detected on lowercased form|colour before any save or photo write.
            // Example: colours "Negro" and "NEGRO" both give "|negro", so the call throws with
            // "color «NEGRO»".
            String key = forma.toLowerCase(Locale.ROOT) + "|" + color.toLowerCase(Locale.ROOT);
            if (vistos.contains(key)) {
                String det = (forma.isEmpty() ? "" : "forma «" + forma + "» + ")
                        + "color «" + (color.isEmpty() ? "sin color" : color) + "»";
                throw new IllegalArgumentException("Variante duplicada: " + det + ".");
            }
            vistos.add(key);
            coloresNorm.add(color);
            formasNorm.add(forma);
        }
        // Several rows with some colour blank and no forms at all are rejected. Example: ["C1",
        // "único"] fails here. When forms are present, a blank colour is allowed because the form
        // distinguishes the rows.
        if (coloresNorm.size() > 1 && coloresNorm.stream().anyMatch(String::isEmpty)
                && formasNorm.stream().allMatch(String::isEmpty)) {
            throw new IllegalArgumentException("Si hay varios colores, todos deben tener código de color (ej. C1, NEGRO).");
        }
        // The photo is stored once and the same URL is set on every created variant.
        String fotoUrl = null;
        if (foto != null && !foto.isEmpty()) {
            fotoUrl = guardarFoto(foto);
        }
        // With no code given, the first saved variant receives an automatic code and later rows
        // reuse it. Example: first id 15 gets "OC00000015", and the next row is created under that
        // code, where aplicarDatos checks its form and colour for uniqueness.
        String codigoCompartido = codigo != null && !codigo.isBlank() ? codigo.trim() : null;
        List<Producto> creados = new ArrayList<>();
        for (int i = 0; i < coloresNorm.size(); i++) {
            String color = coloresNorm.get(i);
            String forma = formasNorm.get(i);
            Integer stock = null;
            // If stocks is shorter than the colour list, the remaining rows get null (no inventory
            // control); extra stock entries are ignored.
            if (stocks != null && i < stocks.size()) {
                stock = stocks.get(i);
            }
            Producto producto = new Producto();
            producto.setFechaCreacion(LocalDateTime.now());
            aplicarDatos(producto, codigoCompartido, forma.isEmpty() ? null : forma,
                    color.isEmpty() ? null : color, nombre, descripcion, tipo, precio, precioCosto, stock, true,
                    stockMinimo);
            if (fotoUrl != null) {
                producto.setFotoUrl(fotoUrl);
            }
            producto = productoRepository.save(producto);
            asignarCodigoAutomaticoSiFalta(producto);
            if (codigoCompartido == null && producto.getCodigo() != null) {
                codigoCompartido = producto.getCodigo();
            }
            sincronizarStockSede(producto);
            creados.add(producto);
        }
        return creados;
    }

    /** Define el stock de la sede actual cuando el producto tiene stock maestro. */
    private void sincronizarStockSede(Producto producto) {
        // Only persisted products with tracked stock are synced.
        if (producto == null || producto.getStock() == null || producto.getId() == null) {
            return;
        }
        try {
            // The target branch is whatever cajaService reports as current for this call; a null
            // branch or one without an id skips the sync.
            Sucursal sede = cajaService.sucursalActual();
            if (sede == null || sede.getId() == null) {
                return;
            }
            inventarioService.definirStockSede(producto, sede, producto.getStock());
        } catch (Exception ignored) {
            // Un fallo al sincronizar no bloquea el guardado del producto
        }
    }

    @Transactional
    public Producto regenerarCodigo(Long id) {
        // Replaces any existing code, including one typed by hand, with an id-based one.
        // validarVarianteUnica is not called; generarCodigoUnico does its own existence check.
        Producto producto = obtener(id);
        producto.setCodigo(generarCodigoUnico(producto));
        return productoRepository.save(producto);
    }

    @Transactional
    public Producto ajustarStock(Long id, Integer stock) {
        // Zero is allowed, while null or negative values are rejected. Only the master stock
        // changes, because sincronizarStockSede is not called here.
        if (stock == null || stock < 0) {
            throw new IllegalArgumentException("El stock debe ser un número mayor o igual a cero.");
        }
        Producto producto = obtener(id);
        if (producto.getStock() == null) {
            throw new IllegalArgumentException("Este producto no tiene control de inventario activo.");
        }
        producto.setStock(stock);
        return productoRepository.save(producto);
    }

    @Transactional
    public void desactivar(Long id) {
        Producto producto = obtener(id);
        // Deactivation is a soft delete: the row stays, and the active-only queries stop returning
        // it.
        producto.setActivo(false);
        productoRepository.save(producto);
    }

    @Transactional
    public void descontarStock(Producto producto, int cantidad) {
        // Untracked products are skipped silently. The check keeps stock from going below zero;
        // example: stock 3 and cantidad 5 throw with "Disponible: 3".
        if (producto.getStock() == null) {
            return;
        }
        if (producto.getStock() < cantidad) {
            throw new IllegalArgumentException("Stock insuficiente para \"" + producto.getNombre() + "\". Disponible: " + producto.getStock());
        }
        producto.setStock(producto.getStock() - cantidad);
        productoRepository.save(producto);
    }

    private void aplicarDatos(
            Producto producto,
            String codigo,
            String codigoForma,
            String codigoColor,
            String nombre,
            String descripcion,
            TipoProductoVenta tipo,
            BigDecimal precio,
            BigDecimal precioCosto,
            Integer stock,
            boolean activo,
            Integer stockMinimo) {
        // All checks run before any field is written. A missing name, type or price, a negative
        // price, cost or minimum stock all throw.
        if (nombre == null || nombre.isBlank()) {
            throw new IllegalArgumentException("El nombre del producto es obligatorio.");
        }
        if (tipo == null) {
            throw new IllegalArgumentException("Seleccione un tipo de producto.");
        }
        if (precio == null || precio.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("El precio debe ser mayor o igual a cero.");
        }
        if (precioCosto != null && precioCosto.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("El coste unitario debe ser mayor o igual a cero.");
        }
        if (stockMinimo != null && stockMinimo < 0) {
            throw new IllegalArgumentException("El stock mínimo no puede ser negativo.");
        }
        String colorNorm = normalizarCodigoColor(codigoColor);
        String formaNorm = normalizarCodigoForma(codigoForma);
        // Code, form and colour are stored trimmed, and blanks become null.
        producto.setCodigo(codigo != null && !codigo.isBlank() ? codigo.trim() : null);
        producto.setCodigoForma(formaNorm.isEmpty() ? null : formaNorm);
        producto.setCodigoColor(colorNorm.isEmpty() ? null : colorNorm);
        // Uniqueness uses the stored code and normalised form/colour, excluding this product's own
        // id, which is null for new products.
        validarVarianteUnica(producto.getCodigo(), formaNorm, colorNorm, producto.getId());
        producto.setNombre(nombre.trim());
        producto.setDescripcion(descripcion != null ? descripcion.trim() : null);
        producto.setTipo(tipo);
        producto.setPrecio(precio);
        producto.setPrecioCosto(precioCosto);
        producto.setStock(stock);
        producto.setStockMinimo(stockMinimo);
        producto.setActivo(activo);
    }

    private String guardarFoto(MultipartFile foto) throws IOException {
        // The size is checked before the extension or folder, so an oversized upload writes
        // nothing.
        if (foto.getSize() > MAX_FOTO_BYTES) {
            throw new IllegalArgumentException("La foto no puede superar 5 MB.");
        }
        String extension = extensionSegura(foto.getOriginalFilename());
        // mkdirs creates missing parent folders too; an existing folder is reused.
        File directorio = new File(carpetaUploads);
        if (!directorio.exists() && !directorio.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de imágenes.");
        }
        // A random UUID name replaces the original filename, and only its validated extension is
        // kept. The returned path uses a fixed "/uploads/productos/" prefix that does not depend
        // on carpetaUploads.
        String nombreFinal = UUID.randomUUID() + extension;
        File destino = new File(directorio, nombreFinal);
        foto.transferTo(destino.toPath());
        return "/uploads/productos/" + nombreFinal;
    }

    private String extensionSegura(String nombreOriginal) {
        if (nombreOriginal == null || !nombreOriginal.contains(".")) {
            throw new IllegalArgumentException("Formato de imagen no válido. Use JPG, PNG o WEBP.");
        }
        // The extension is taken from the last dot and lowercased. Example: "foto.final.PNG" gives
        // ".png", while "foto." gives "." and is rejected.
        String extension = nombreOriginal.substring(nombreOriginal.lastIndexOf(".")).toLowerCase(Locale.ROOT);
        if (!EXTENSIONES_PERMITIDAS.contains(extension)) {
            throw new IllegalArgumentException("Formato no permitido. Use JPG, PNG o WEBP.");
        }
        return extension;
    }

    private void asignarCodigoAutomaticoSiFalta(Producto producto) {
        // Runs after the save because the generated code is built from the id, and it saves again
        // only when a code was assigned.
        if (producto.getCodigo() == null || producto.getCodigo().isBlank()) {
            producto.setCodigo(generarCodigoUnico(producto));
            productoRepository.save(producto);
        }
    }

    private String generarCodigoUnico(Producto producto) {
        Long id = producto.getId();
        String color = normalizarCodigoColor(producto.getCodigoColor());
        String forma = normalizarCodigoForma(producto.getCodigoForma());
        // The base is "OC" plus the eight-digit id. If another product already holds it with the
        // same form and colour, suffixes "-1" to "-99" are tried, and the last fallback appends
        // the current milliseconds mod 10000 without checking it.
        String base = String.format("OC%08d", id);
        if (!productoRepository.existsVarianteCodigoColor(base, forma, color, id)) {
            return base;
        }
        for (int i = 1; i < 100; i++) {
            String alt = base + "-" + i;
            if (!productoRepository.existsVarianteCodigoColor(alt, forma, color, id)) {
                return alt;
            }
        }
        return base + "-" + (System.currentTimeMillis() % 10000);
    }

    private void validarVarianteUnica(String codigo, String codigoForma, String codigoColor, Long idExcluir) {
        // Products without a code are never checked for uniqueness.
        if (codigo == null || codigo.isBlank()) {
            return;
        }
        // -1 serves as the excluded id when the product is new and has no id yet.
        Long excluir = idExcluir != null ? idExcluir : -1L;
        String color = normalizarCodigoColor(codigoColor);
        String forma = normalizarCodigoForma(codigoForma);
        if (productoRepository.existsVarianteCodigoColor(codigo.trim(), forma, color, excluir)) {
            String detalle = "";
            // Builds a detail such as ' forma "R" y color "C1"'. With neither form nor colour, the
            // message asks for a distinguishing form or colour instead.
            if (!forma.isEmpty()) {
                detalle += " forma \"" + forma + "\"";
            }
            if (!color.isEmpty()) {
                detalle += (detalle.isEmpty() ? "" : " y") + " color \"" + color + "\"";
            }
            if (detalle.isEmpty()) {
                throw new IllegalArgumentException("Ya existe un producto con el código \"" + codigo.trim()
                        + "\" sin forma/color. Añada forma o color distinto para otra variante.");
            }
            throw new IllegalArgumentException("Ya existe un producto con el código \"" + codigo.trim() + "\""
                    + detalle + ".");
        }
    }

    /**
     * Acepta código de barras de etiqueta («SOFTOPTICA:P:id») o texto plano del código del producto.
     */
    public static String normalizarCodigoEscaneado(String raw) {
        // Null becomes "". The label prefix matches in any case; a numeric remainder becomes "ID:"
        // plus the number, e.g. " 0042" gives "ID:42". A non-numeric remainder returns the whole
        // trimmed text.
        if (raw == null) {
            return "";
        }
        String t = raw.trim();
        if (t.toUpperCase(Locale.ROOT).startsWith("SOFTOPTICA:P:")) {
            String idStr = t.substring("SOFTOPTICA:P:".length()).trim();
            try {
                return "ID:" + Long.parseLong(idStr);
            } catch (NumberFormatException ignored) {
                return t;
            }
        }
        // Only carriage returns and line feeds are removed from inside the text; other inner
        // whitespace is kept.
        return t.replaceAll("[\\r\\n]+", "");
    }
}

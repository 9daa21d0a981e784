/*
 * Writes active products as semicolon-separated text and reads such text back. Each imported row
 * is matched to an active variant by code plus normalized color and form; a match is updated,
 * otherwise a new product is created. Import reads physical lines, joins them while a quoted field
 * is still open, detects the header and whether it has a form column, picks the separator per
 * line, and parses fixed columns. A failing row is counted and its message kept, up to 15, and the
 * import goes on. Export always writes the form column, so its header makes re-import use that
 * layout.
 */
package com.velrifen.velrifen.service.catalogo;

import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Exportación / importación CSV de productos (inventario).
 * Variantes = mismo código, distinto color + forma.
 * Importar: crea productos nuevos y actualiza variantes existentes (mismo codigo+color+forma).
 */
@Service
public class ProductoImportExportService {

    private final ProductoService productoService;

    /**
     * Counts for the run, with at most 15 error messages even when errores is higher.
     */
    public record ResultadoImport(int creados, int actualizados, int errores, List<String> mensajes) {
    }

    public ProductoImportExportService(ProductoService productoService) {
        this.productoService = productoService;
    }

    /** CSV con código, forma, color, nombre, tipo, precios, stock, stock mínimo, descripción */
    public String exportarCsv() {
        StringBuilder sb = new StringBuilder();
        // Lowercased, this header contains "codigo", "nombre" and "codigoforma", which is what the
        // importer checks for.
        sb.append("codigo;codigoForma;codigoColor;nombre;tipo;precio;precioCosto;stock;stockMinimo;descripcion\n");
        for (Producto p : productoService.listarActivos()) {
            sb.append(esc(p.getCodigo())).append(';')
                    .append(esc(p.getCodigoForma())).append(';')
                    .append(esc(p.getCodigoColor())).append(';')
                    .append(esc(p.getNombre())).append(';')
                    .append(p.getTipo() != null ? p.getTipo().name() : "ACCESORIOS").append(';')
                    .append(num(p.getPrecio())).append(';')
                    .append(num(p.getPrecioCosto())).append(';')
                    .append(p.getStock() != null ? p.getStock() : "").append(';')
                    .append(p.getStockMinimo() != null ? p.getStockMinimo() : "").append(';')
                    .append(esc(p.getDescripcion())).append('\n');
        }
        return sb.toString();
    }

    public ResultadoImport importarCsv(MultipartFile archivo) throws IOException {
        if (archivo == null || archivo.isEmpty()) {
            throw new IllegalArgumentException("Seleccione un archivo CSV.");
        }
        int creados = 0;
        int actualizados = 0;
        int errores = 0;
        List<String> mensajes = new ArrayList<>();

        // The file is decoded as UTF-8.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(archivo.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            int numLinea = 0;
            boolean primera = true;
            boolean conForma = false;
            while ((line = reader.readLine()) != null) {
                numLinea++;
                // While the quote count is odd, the next physical line is appended, so a quoted
                // value that contains a newline stays in one record; numLinea then points to the
                // record's last line.
                while (comillasAbiertas(line)) {
                    String siguiente = reader.readLine();
                    if (siguiente == null) {
                        break;
                    }
                    numLinea++;
                    line = line + "\n" + siguiente;
                }
                if (line.isBlank()) {
                    continue;
                }
                // Strips a byte-order mark, which would otherwise break header detection.
                if (line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                // Only the first non-blank record is checked as a header; if it lacks both
                // "codigo" and "nombre" it is imported as data.
                if (primera) {
                    primera = false;
                    String low = line.toLowerCase(java.util.Locale.ROOT);
                    if (low.contains("codigo") && low.contains("nombre")) {
                        // The column layout is set only by the header; a file without one is read
                        // as having no form column.
                        conForma = low.contains("codigoforma") || low.contains("codigo_forma");
                        continue;
                    }
                }
                // The separator is chosen per line: ";" if it appears anywhere, even inside
                // quotes, otherwise ",".
                String sep = line.contains(";") ? ";" : ",";
                String[] cols = splitCsv(line, sep);
                try {
                    String codigo = get(cols, 0);
                    String codigoForma;
                    String codigoColor;
                    String nombre;
                    int idxTipo;
                    // With a form column, type sits at index 4, otherwise 3; the remaining fields
                    // follow at fixed offsets from type.
                    if (conForma) {
                        codigoForma = get(cols, 1);
                        codigoColor = get(cols, 2);
                        nombre = get(cols, 3);
                        idxTipo = 4;
                    } else {
                        codigoForma = null;
                        codigoColor = get(cols, 1);
                        nombre = get(cols, 2);
                        idxTipo = 3;
                    }
                    if (nombre == null || nombre.isBlank()) {
                        throw new IllegalArgumentException("Falta el nombre");
                    }
                    TipoProductoVenta tipo = parseTipo(get(cols, idxTipo));
                    // Price is required; cost, stock, minimum stock and description may be blank.
                    BigDecimal precio = parseDecimal(get(cols, idxTipo + 1), "precio");
                    BigDecimal precioCosto = parseDecimalOpcional(get(cols, idxTipo + 2));
                    Integer stock = parseEnteroOpcional(get(cols, idxTipo + 3));
                    Integer stockMinimo = parseEnteroOpcional(get(cols, idxTipo + 4));
                    String descripcion = get(cols, idxTipo + 5);
                    Producto existente = null;
                    // Matching is tried only for a non-blank code; a blank code always creates a
                    // product.
                    if (codigo != null && !codigo.isBlank()) {
                        List<Producto> vars = productoService.buscarVariantesPorCodigoActivo(codigo);
                        // Color and form are compared after normalization and case-insensitively;
                        // the first matching variant wins.
                        String colorNorm = ProductoService.normalizarCodigoColor(codigoColor);
                        String formaNorm = ProductoService.normalizarCodigoForma(codigoForma);
                        for (Producto v : vars) {
                            String vc = ProductoService.normalizarCodigoColor(v.getCodigoColor());
                            String vf = ProductoService.normalizarCodigoForma(v.getCodigoForma());
                            if (vc.equalsIgnoreCase(colorNorm) && vf.equalsIgnoreCase(formaNorm)) {
                                existente = v;
                                break;
                            }
                        }
                    }
                    if (existente != null) {
                        productoService.actualizar(
                                existente.getId(),
                                codigo,
                                codigoForma,
                                codigoColor,
                                nombre,
                                descripcion,
                                tipo,
                                precio,
                                precioCosto,
                                stock,
                                true,
                                null,
                                false,
                                stockMinimo
                        );
                        actualizados++;
                    } else {
                        productoService.crear(
                                codigo,
                                codigoForma,
                                codigoColor,
                                nombre,
                                descripcion,
                                tipo,
                                precio,
                                precioCosto,
                                stock,
                                null,
                                stockMinimo
                        );
                        creados++;
                    }
                } catch (Exception e) {
                    errores++;
                    if (mensajes.size() < 15) {
                        mensajes.add("Línea " + numLinea + ": " + e.getMessage());
                    }
                }
            }
        }
        return new ResultadoImport(creados, actualizados, errores, mensajes);
    }

    /**
     * Blank or unknown types fall back to MONTURAS. The value is uppercased and spaces become
     * underscores, e.g. "accesorios" becomes ACCESORIOS.
     */
    private static TipoProductoVenta parseTipo(String raw) {
        if (raw == null || raw.isBlank()) {
            return TipoProductoVenta.MONTURAS;
        }
        try {
            return TipoProductoVenta.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT).replace(' ', '_'));
        } catch (Exception e) {
            return TipoProductoVenta.MONTURAS;
        }
    }

    /**
     * A decimal comma is accepted, e.g. "12,50" gives 12.50. In a comma-separated line such a
     * value must be quoted, or it splits into two columns.
     */
    private static BigDecimal parseDecimal(String v, String campo) {
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("El " + campo + " es obligatorio");
        }
        return new BigDecimal(v.trim().replace(',', '.'));
    }

    private static BigDecimal parseDecimalOpcional(String v) {
        if (v == null || v.isBlank()) {
            return null;
        }
        return new BigDecimal(v.trim().replace(',', '.'));
    }

    /**
     * Only plain integers parse; "3.0" throws and the row counts as an error.
     */
    private static Integer parseEnteroOpcional(String v) {
        if (v == null || v.isBlank()) {
            return null;
        }
        return Integer.valueOf(v.trim());
    }

    /**
     * A missing column reads as "", and present values are trimmed.
     */
    private static String get(String[] cols, int i) {
        return i < cols.length ? cols[i].trim() : "";
    }

    /**
     * Quotes toggle quoted mode and are dropped from the value, a doubled quote inside quotes
     * gives one quote, and separators inside quotes are kept. Example: "a;b";c gives [a;b, c]. A
     * trailing separator yields an empty last field.
     */
    private static String[] splitCsv(String line, String sep) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // Comilla doble escapada ("") dentro de un campo entrecomillado
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else {
                    inQuotes = !inQuotes;
                }
            } else if (!inQuotes && line.startsWith(sep, i)) {
                out.add(cur.toString());
                cur.setLength(0);
                // Skips the remaining characters of a separator longer than one character.
                if (sep.length() > 1) {
                    i += sep.length() - 1;
                }
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /**
     * An odd quote count means a quoted field is still open; doubled quotes add two, so they leave
     * the parity unchanged.
     */
    private static boolean comillasAbiertas(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '"') {
                n++;
            }
        }
        return n % 2 != 0;
    }

    /**
     * Doubles inner quotes and wraps the value in quotes when it contains either separator, a
     * quote or a line break. Example: say "hi"; becomes "say ""hi"";".
     */
    private static String esc(String v) {
        if (v == null) {
            return "";
        }
        String s = v.replace("\"", "\"\"");
        if (s.contains(";") || s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s + "\"";
        }
        return s;
    }

    /**
     * toPlainString writes the number without an exponent.
     */
    private static String num(BigDecimal v) {
        return v == null ? "" : v.toPlainString();
    }
}

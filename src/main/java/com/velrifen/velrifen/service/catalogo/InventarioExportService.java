/*
 * Exports inventory stock movements for download, either as a landscape A4 PDF table or as a
 * semicolon-separated UTF-8 CSV file. Both formats write the same nine columns for each movement.
 * Both stop after MAX_FILAS rows and use the same signed-quantity formatting. describirFiltros
 * builds the subtitle text that describes the active filters, which callers can pass to
 * exportarPdf. The PDF styling comes from the shared font fields and two cell helpers.
 */
package com.velrifen.velrifen.service.catalogo;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.velrifen.velrifen.model.catalogo.MotivoMovimientoStock;
import com.velrifen.velrifen.model.catalogo.MovimientoStock;
import com.velrifen.velrifen.util.OpticaPdfBranding;

import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class InventarioExportService {

    /**
     * Timestamp format used in both exports.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * Row cap applied to both exports. Movements beyond this count are not written.
     */
    private static final int MAX_FILAS = 5000;

    /**
     * Heading colour and fonts are built once per service instance and reused by every export.
     */
    private final Color azul = new Color(10, 35, 80);
    private final Font titulo = FontFactory.getFont("Helvetica-Bold", 16, azul);
    private final Font subtitulo = FontFactory.getFont("Helvetica", 9, Color.DARK_GRAY);
    private final Font normal = FontFactory.getFont("Helvetica", 8);
    private final Font bold = FontFactory.getFont("Helvetica-Bold", 8);

    public void exportarPdf(List<MovimientoStock> movimientos,
                            String tituloFiltros,
                            HttpServletResponse response) throws IOException, DocumentException {
        // Headers must be set before the output stream is opened so the browser downloads the file
        // as an attachment.
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "attachment; filename=movimientos-inventario.pdf");

        // A4 turned to landscape, with 24-point margins on every side, to fit nine columns.
        Document document = new Document(PageSize.A4.rotate(), 24, 24, 24, 24);
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        OpticaPdfBranding.agregarEncabezadoFactura(document,
                "MOVIMIENTOS DE INVENTARIO");

        if (tituloFiltros != null && !tituloFiltros.isBlank()) {
            Paragraph filtros = new Paragraph(tituloFiltros, subtitulo);
            filtros.setAlignment(Element.ALIGN_CENTER);
            filtros.setSpacingAfter(10);
            document.add(filtros);
        }

        // The count uses the full list size, so it can exceed the number of rows shown when the
        // list is longer than MAX_FILAS.
        Paragraph resumen = new Paragraph(
                "Total registros: " + movimientos.size(), subtitulo);
        resumen.setSpacingAfter(12);
        document.add(resumen);

        PdfPTable tabla = new PdfPTable(9);
        tabla.setWidthPercentage(100);
        // Relative column widths, one per header below. The table and the header array must both
        // have nine entries or the cells shift into the wrong columns.
        tabla.setWidths(new float[]{12, 18, 10, 14, 8, 8, 8, 12, 10});

        for (String cab : new String[]{"Fecha", "Producto", "Código", "Motivo", "Cant.", "Antes", "Después", "Usuario", "Notas"}) {
            celdaCabecera(tabla, cab);
        }

        for (MovimientoStock m : movimientos.stream().limit(MAX_FILAS).toList()) {
            celda(tabla, m.getFechaHora() != null ? m.getFechaHora().format(FMT) : "", normal);
            celda(tabla, m.getProducto() != null ? m.getProducto().getNombre() : "", normal);
            celda(tabla, m.getProducto() != null && m.getProducto().getCodigo() != null
                    ? m.getProducto().getCodigo() : "", normal);
            celda(tabla, m.getMotivo() != null ? m.getMotivo().getEtiqueta() : "", normal);
            celda(tabla, formatearCantidad(m), normal);
            // String.valueOf prints "null" when a stock value is missing.
            celda(tabla, String.valueOf(m.getStockAnterior()), normal);
            celda(tabla, String.valueOf(m.getStockPosterior()), normal);
            celda(tabla, m.getUsuario() != null ? m.getUsuario().getNombre() : "—", normal);
            celda(tabla, m.getNotas() != null ? m.getNotas() : "", normal);
        }

        document.add(tabla);
        OpticaPdfBranding.agregarPieContacto(document);
        // Closing the document finishes the PDF and flushes it into the response stream.
        document.close();
    }

    public void exportarExcelCsv(List<MovimientoStock> movimientos,
                                 HttpServletResponse response) throws IOException {
        response.setContentType("text/csv; charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=movimientos-inventario.csv");
        response.setCharacterEncoding("UTF-8");

        // The try-with-resources block closes the writer and so flushes the CSV into the response.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                response.getOutputStream(), StandardCharsets.UTF_8))) {
            // A UTF-8 byte order mark lets spreadsheet programs detect the encoding, so accented
            // text displays correctly.
            writer.write('\ufeff');
            writer.println("Fecha;Producto;Codigo;Motivo;Cantidad;Stock anterior;Stock posterior;Usuario;Notas");
            for (MovimientoStock m : movimientos.stream().limit(MAX_FILAS).toList()) {
                writer.println(String.join(";",
                        csv(m.getFechaHora() != null ? m.getFechaHora().format(FMT) : ""),
                        csv(m.getProducto() != null ? m.getProducto().getNombre() : ""),
                        csv(m.getProducto() != null && m.getProducto().getCodigo() != null
                                ? m.getProducto().getCodigo() : ""),
                        csv(m.getMotivo() != null ? m.getMotivo().getEtiqueta() : ""),
                        csv(formatearCantidad(m)),
                        csv(String.valueOf(m.getStockAnterior())),
                        csv(String.valueOf(m.getStockPosterior())),
                        csv(m.getUsuario() != null ? m.getUsuario().getNombre() : ""),
                        csv(m.getNotas() != null ? m.getNotas() : "")));
            }
        }
    }

    /**
     * Prefixes the quantity with + for incoming motives and - for outgoing ones. A movement with
     * no motive, or a motive that is neither, prints the bare number. For example, 5 for an
     * incoming motive becomes "+5".
     */
    public static String formatearCantidad(MovimientoStock m) {
        if (m.getMotivo() == null) {
            return String.valueOf(m.getCantidad());
        }
        if (m.getMotivo().esEntrada()) {
            return "+" + m.getCantidad();
        }
        if (m.getMotivo().esSalida()) {
            return "-" + m.getCantidad();
        }
        return String.valueOf(m.getCantidad());
    }

    public static String describirFiltros(Long productoId, String productoNombre,
                                          LocalDate desde, LocalDate hasta,
                                          MotivoMovimientoStock motivo) {
        StringBuilder sb = new StringBuilder();
        if (productoId != null && productoNombre != null) {
            sb.append("Producto: ").append(productoNombre).append(" · ");
        }
        if (desde != null) {
            sb.append("Desde: ").append(desde.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).append(" · ");
        }
        if (hasta != null) {
            sb.append("Hasta: ").append(hasta.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).append(" · ");
        }
        if (motivo != null) {
            sb.append("Motivo: ").append(motivo.getEtiqueta()).append(" · ");
        }
        if (sb.isEmpty()) {
            return "Todos los movimientos";
        }
        // Removes the trailing three-character separator. For example, "Motivo: X · " becomes
        // "Motivo: X".
        return sb.substring(0, sb.length() - 3);
    }

    private String csv(String valor) {
        if (valor == null) {
            return "";
        }
        // Doubles any embedded quotes, as CSV quoting requires.
        String v = valor.replace("\"", "\"\"");
        // Values that start with =, +, -, @, tab or carriage return get a leading apostrophe so
        // spreadsheets read them as text rather than a formula. Plain signed numbers are exempt,
        // so a quantity such as "+5" or "-3" stays numeric.
        if (!v.isEmpty() && "=+-@\t\r".indexOf(v.charAt(0)) >= 0 && !v.matches("[+-]?\\d+(\\.\\d+)?")) {
            v = "'" + v;
        }
        // Only values containing the delimiter, a quote or a newline are wrapped in quotes.
        if (v.contains(";") || v.contains("\"") || v.contains("\n")) {
            return "\"" + v + "\"";
        }
        return v;
    }

    private void celda(PdfPTable tabla, String texto, Font font) {
        // Null text becomes an empty cell.
        PdfPCell cell = new PdfPCell(new Phrase(texto == null ? "" : texto, font));
        cell.setPadding(4);
        tabla.addCell(cell);
    }

    /**
     * Header cells are bold, centred and shaded.
     */
    private void celdaCabecera(PdfPTable tabla, String texto) {
        PdfPCell cell = new PdfPCell(new Phrase(texto, bold));
        cell.setPadding(4);
        cell.setBackgroundColor(new Color(230, 235, 245));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        tabla.addCell(cell);
    }
}

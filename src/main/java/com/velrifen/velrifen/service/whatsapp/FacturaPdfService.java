/*
 * Renders an invoice (Factura) as an A4 PDF receipt with the com.lowagie PDF library. The receipt
 * is either written to a file in the configured receipts folder or streamed to an OutputStream the
 * caller supplies. Both public entry points open a Document with 36-point margins, pass it to
 * escribirContenido for the shared layout and then close it. The layout runs in order: branding
 * header, client data, line table, totals, payments, notes, footer. nombreArchivo turns the
 * invoice number into a file-name-safe string, and urlPublica joins a relative path onto the
 * public base URL, which the constructor normalises once.
 */
package com.velrifen.velrifen.service.whatsapp;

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
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.LineaFactura;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MonedaContable;
import com.velrifen.velrifen.model.contabilidad.PagoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;
import com.velrifen.velrifen.util.OpticaPdfBranding;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FacturaPdfService {

    /**
     * Day/month/year with 24-hour time, used only for the invoice date line.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * Normalised in the constructor to end with "/".
     */
    private final String carpetaRecibos;
    /**
     * Stored without a trailing slash, so urlPublica can append a path that starts with "/"
     * without doubling it.
     */
    private final String urlPublicaBase;
    /**
     * Dark blue shared by the titulo font and the TOTAL line.
     */
    private final Color azul = new Color(10, 35, 80);
    private final Font titulo = FontFactory.getFont("Helvetica-Bold", 16, azul);
    private final Font normal = FontFactory.getFont("Helvetica", 9);
    private final Font bold = FontFactory.getFont("Helvetica-Bold", 9);

    public FacturaPdfService(
            @Value("${app.uploads.recibos}") String carpetaRecibos,
            @Value("${app.public-url}") String urlPublicaBase) {
        // Example: "recibos" becomes "recibos/", while "recibos/" is kept as is.
        this.carpetaRecibos = carpetaRecibos.endsWith("/") ? carpetaRecibos : carpetaRecibos + "/";
        // Removes exactly one trailing slash, so "base/" becomes "base".
        this.urlPublicaBase = urlPublicaBase.endsWith("/")
                ? urlPublicaBase.substring(0, urlPublicaBase.length() - 1)
                : urlPublicaBase;
    }

    /** Genera el PDF en disco y devuelve la URL pública relativa (/uploads/...). */
    public String generarYGuardar(Factura factura, MonedaContable moneda, String nombreOptica) throws DocumentException, IOException {
        // The name depends only on the invoice number, so regenerating the same invoice overwrites
        // its earlier PDF.
        String nombreArchivo = nombreArchivo(factura);
        File dir = new File(carpetaRecibos);
        // mkdirs returns false when it creates nothing, so the exists check comes first to keep an
        // existing folder from counting as a failure; missing parent folders are created too.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de recibos.");
        }
        File destino = new File(dir, nombreArchivo);
        Document document = new Document(PageSize.A4, 36, 36, 36, 36);
        // The writer must be bound before open(); everything added afterwards is written to the
        // file.
        PdfWriter.getInstance(document, new FileOutputStream(destino));
        document.open();
        escribirContenido(document, factura, moneda, nombreOptica);
        // close() writes the closing PDF structures; the file is not a complete PDF until it
        // returns.
        document.close();
        // This prefix is fixed and does not come from carpetaRecibos, so the folder and the URL
        // mapping have to agree.
        return "/uploads/recibos/" + nombreArchivo;
    }

    /**
     * Same layout as generarYGuardar, but nothing touches disk; the PDF bytes go only to out.
     */
    public void escribirPdfEnRespuesta(Factura factura, MonedaContable moneda, String nombreOptica, OutputStream out)
            throws DocumentException {
        Document document = new Document(PageSize.A4, 36, 36, 36, 36);
        PdfWriter.getInstance(document, out);
        document.open();
        escribirContenido(document, factura, moneda, nombreOptica);
        document.close();
    }

    /**
     * Expects rutaRelativa to start with "/", as the value returned by generarYGuardar does.
     */
    public String urlPublica(String rutaRelativa) {
        return urlPublicaBase + rutaRelativa;
    }

    /**
     * Any character other than a letter, digit, "_" or "-" becomes "_": "FV-001/2" gives
     * "recibo-FV-001_2.pdf", and a null number gives "recibo-factura.pdf".
     */
    public String nombreArchivo(Factura factura) {
        String num = factura.getNumero() != null
                ? factura.getNumero().replaceAll("[^a-zA-Z0-9_-]", "_")
                : "factura";
        return "recibo-" + num + ".pdf";
    }

    private void escribirContenido(Document document, Factura factura, MonedaContable moneda, String nombreOptica)
            throws DocumentException {
        // The document must already be open; sections are added strictly top to bottom.
        OpticaPdfBranding.agregarEncabezadoFactura(document, "COMPROBANTE / FACTURA");
        document.add(new Paragraph("Nº: " + factura.getNumero(), bold));
        if (factura.getFechaHora() != null) {
            document.add(new Paragraph("Fecha: " + factura.getFechaHora().format(FMT), normal));
        }
        // The client name and ID lines appear only when a patient is linked, and the ID line only
        // when it has a C.C.
        if (factura.getPaciente() != null) {
            document.add(new Paragraph("Cliente: " + factura.getPaciente().getNombre()
                    + " " + factura.getPaciente().getApellidos(), normal));
            if (factura.getPaciente().getCc() != null) {
                document.add(new Paragraph("C.C.: " + factura.getPaciente().getCc(), normal));
            }
        }
        document.add(new Paragraph("Estado: " + factura.getEstado(), normal));
        // A single-space paragraph serves as a blank spacer line.
        document.add(new Paragraph(" "));

        // Relative widths 45/10/22/23 sum to 100, so the description column takes 45% of the full
        // text width.
        PdfPTable tabla = new PdfPTable(4);
        tabla.setWidthPercentage(100);
        tabla.setWidths(new float[]{45, 10, 22, 23});
        // Cells fill the table row by row, so each invoice line below must add exactly four cells
        // to stay aligned under these headers.
        celdaCab(tabla, "Descripción");
        celdaCab(tabla, "Cant.");
        celdaCab(tabla, "Precio");
        celdaCab(tabla, "Subtotal");
        // An empty line list leaves only the header row.
        for (LineaFactura l : factura.getLineas()) {
            celda(tabla, l.getDescripcion(), normal);
            celda(tabla, String.valueOf(l.getCantidad()), normal);
            celda(tabla, ContabilidadFormatUtils.format(l.getPrecioUnitario(), moneda), normal);
            celda(tabla, ContabilidadFormatUtils.format(l.getSubtotal(), moneda), normal);
        }
        document.add(tabla);

        java.math.BigDecimal subtotal = factura.getSubtotal();
        java.math.BigDecimal totalFactura = factura.getTotal();
        // The discount appears only when the subtotal exceeds the total. For example, subtotal
        // 100000 and total 85000 print a Subtotal of 100000 and a Descuento of 15000, both
        // formatted for moneda. If the two are equal or either is null, only TOTAL is shown.
        if (subtotal != null && totalFactura != null && subtotal.compareTo(totalFactura) > 0) {
            Paragraph sub = new Paragraph("Subtotal: "
                    + ContabilidadFormatUtils.format(subtotal, moneda), normal);
            sub.setAlignment(Element.ALIGN_RIGHT);
            sub.setSpacingBefore(8);
            document.add(sub);
            Paragraph desc = new Paragraph("Descuento: −"
                    + ContabilidadFormatUtils.format(subtotal.subtract(totalFactura), moneda),
                    FontFactory.getFont("Helvetica-Bold", 10, new Color(185, 28, 28)));
            desc.setAlignment(Element.ALIGN_RIGHT);
            document.add(desc);
        }
        Paragraph total = new Paragraph("TOTAL: "
                + ContabilidadFormatUtils.format(totalFactura, moneda),
                FontFactory.getFont("Helvetica-Bold", 12, azul));
        total.setAlignment(Element.ALIGN_RIGHT);
        // The same test as the discount block: 4 points of spacing after the discount lines, which
        // already added 8 before themselves, and 10 otherwise.
        total.setSpacingBefore(subtotal != null && totalFactura != null
                && subtotal.compareTo(totalFactura) > 0 ? 4 : 10);
        document.add(total);

        Venta venta = factura.getVenta();
        // Shown only for invoices tied to a sale with at least one payment; one bullet line per
        // PagoVenta, in list order.
        if (venta != null && venta.getPagos() != null && !venta.getPagos().isEmpty()) {
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Forma de pago:", bold));
            for (PagoVenta p : venta.getPagos()) {
                // A payment without a method prints "—" in place of the label.
                String metodo = p.getMetodo() != null ? etiquetaPago(p.getMetodo()) : "—";
                document.add(new Paragraph("· " + metodo + ": "
                        + ContabilidadFormatUtils.format(p.getImporte(), moneda), normal));
            }
        }

        // isBlank also skips notes that contain only whitespace.
        if (factura.getObservaciones() != null && !factura.getObservaciones().isBlank()) {
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Observaciones: " + factura.getObservaciones(), normal));
        }
        OpticaPdfBranding.agregarPieContacto(document);
    }

    /**
     * Display label of a payment method; null gives an empty string.
     */
    private String etiquetaPago(MetodoPagoContable m) {
        return m != null ? m.getEtiqueta() : "";
    }

    /**
     * Null text becomes an empty cell, so a missing value still fills its column and keeps the row
     * at four cells.
     */
    private void celda(PdfPTable t, String txt, Font f) {
        PdfPCell c = new PdfPCell(new Phrase(txt != null ? txt : "", f));
        c.setPadding(5);
        t.addCell(c);
    }

    /**
     * Header cell: bold text on a light blue-grey background, with the same padding as data cells.
     */
    private void celdaCab(PdfPTable t, String txt) {
        PdfPCell c = new PdfPCell(new Phrase(txt, bold));
        c.setPadding(5);
        c.setBackgroundColor(new Color(230, 235, 245));
        t.addCell(c);
    }
}

/*
 * Builds the shared header, signature block and contact footer for OpenPDF documents. Each add
 * method appends elements directly to the caller's open Document, so the call order decides the
 * order on the page. Tenant-specific content depends on TenantBranding: when esCristal() is true,
 * the logo, signature image and professional line are shown. Otherwise only the optica name and a
 * blank signature line appear. Missing image resources fall back to text instead of failing.
 */
package com.velrifen.velrifen.util;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.velrifen.velrifen.tenant.TenantBranding;

import java.awt.Color;
import java.io.InputStream;

public final class OpticaPdfBranding {

    public static final String NOMBRE_OPTICA = "Óptica Ejemplo";
    public static final String NOMBRE_PROFESIONAL = "Dr. Juan Pérez Gómez";
    public static final String REGISTRO_PROFESIONAL = "REG 0000 Área Andina";
    /**
     * Combined name and registration line, returned by lineaProfesionalActual only when
     * esCristal() is true.
     */
    public static final String LINEA_PROFESIONAL = NOMBRE_PROFESIONAL + " — " + REGISTRO_PROFESIONAL;
    public static final String PIE_CONTACTO = """
            Óptica Ejemplo. Calle 1 #2-03 Centro Ciudad Ejemplo
            Gmail: contacto@optica.example""";

    /**
     * Dark blue shared by every title and subtitle font built here, and exposed through colorAzul.
     */
    private static final Color AZUL = new Color(10, 35, 80);
    /**
     * Paths are resolved from the classpath root by cargarImagen, so these files must be packaged
     * with the application resources.
     */
    private static final String LOGO_CLASSPATH = "static/img/logo-pdf.png";
    private static final String FIRMA_CLASSPATH = "static/img/firma-sello.png";

    private OpticaPdfBranding() {
    }

    public static String nombreOpticaActual() {
        return TenantBranding.nombreOptica();
    }

    public static String pieContactoActual() {
        return TenantBranding.pieContacto();
    }

    public static String lineaProfesionalActual() {
        // An empty string means no professional line, and each header method skips it through its
        // isBlank check.
        return TenantBranding.esCristal() ? LINEA_PROFESIONAL : "";
    }

    public static Color colorAzul() {
        return AZUL;
    }

    /**
     * FontFactory builds a new Font on every call, so callers can change the returned font without
     * affecting other documents.
     */
    public static Font fontTitulo() {
        return FontFactory.getFont(FontFactory.HELVETICA_BOLD, 18, AZUL);
    }

    public static Font fontSubtitulo() {
        return FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11, AZUL);
    }

    public static Font fontPie() {
        return FontFactory.getFont(FontFactory.HELVETICA, 8, Color.DARK_GRAY);
    }

    /**
     * Adds nothing when esCristal() is false or the logo cannot be loaded. scaleToFit keeps the
     * aspect ratio inside the box, so a 400×100 logo in a 200×72 box becomes 200×50.
     */
    public static void agregarLogo(Document document, float anchoMax, float altoMax) throws DocumentException {
        if (!TenantBranding.esCristal()) {
            return;
        }
        Image logo = cargarImagen(LOGO_CLASSPATH);
        if (logo == null) {
            return;
        }
        logo.scaleToFit(anchoMax, altoMax);
        logo.setAlignment(Image.ALIGN_CENTER);
        document.add(logo);
    }

    public static void agregarEncabezado(Document document, String tituloDocumento) throws DocumentException {
        // The logo is added before the title so the title appears beneath it, and the spacing
        // values assume that order.
        agregarLogo(document, 200, 72);
        Paragraph tituloPdf = new Paragraph(tituloDocumento, fontTitulo());
        tituloPdf.setAlignment(Element.ALIGN_CENTER);
        tituloPdf.setSpacingBefore(6);
        tituloPdf.setSpacingAfter(4);
        document.add(tituloPdf);

        Paragraph empresa = new Paragraph(nombreOpticaActual(), fontSubtitulo());
        empresa.setAlignment(Element.ALIGN_CENTER);
        empresa.setSpacingAfter(2);
        document.add(empresa);

        String prof = lineaProfesionalActual();
        if (!prof.isBlank()) {
            Paragraph profesional = new Paragraph(prof, fontSubtitulo());
            profesional.setAlignment(Element.ALIGN_CENTER);
            profesional.setSpacingAfter(10);
            document.add(profesional);
        }
    }

    /** Encabezado compacto para hoja de prescripción. */
    public static void agregarEncabezadoPrescripcion(Document document) throws DocumentException {
        // Same sequence as agregarEncabezado, but with a fixed title and smaller logo box, fonts
        // and spacing to save space on the prescription sheet.
        agregarLogo(document, 170, 58);
        Paragraph tituloPdf = new Paragraph("PRESCRIPCIÓN OPTOMÉTRICA",
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14, AZUL));
        tituloPdf.setAlignment(Element.ALIGN_CENTER);
        tituloPdf.setSpacingBefore(3);
        tituloPdf.setSpacingAfter(2);
        document.add(tituloPdf);

        Paragraph empresa = new Paragraph(nombreOpticaActual(),
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9, AZUL));
        empresa.setAlignment(Element.ALIGN_CENTER);
        empresa.setSpacingAfter(1);
        document.add(empresa);

        String prof = lineaProfesionalActual();
        if (!prof.isBlank()) {
            Paragraph profesional = new Paragraph(prof,
                    FontFactory.getFont(FontFactory.HELVETICA, 8, AZUL));
            profesional.setAlignment(Element.ALIGN_CENTER);
            profesional.setSpacingAfter(6);
            document.add(profesional);
        }
    }

    /**
     * Encabezado para ventas / facturas: nombre de la óptica, línea profesional y subtítulo opcional.
     */
    public static void agregarEncabezadoFactura(Document document, String subtituloDoc) throws DocumentException {
        agregarLogo(document, 180, 64);
        // Here the optica name itself is the main title, and the document type goes in the
        // optional subtitle below.
        Paragraph titulo = new Paragraph(nombreOpticaActual(),
                FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16, AZUL));
        titulo.setAlignment(Element.ALIGN_CENTER);
        titulo.setSpacingBefore(6);
        document.add(titulo);

        String prof = lineaProfesionalActual();
        if (!prof.isBlank()) {
            Paragraph p = new Paragraph(prof, FontFactory.getFont(FontFactory.HELVETICA, 9, AZUL));
            p.setAlignment(Element.ALIGN_CENTER);
            p.setSpacingAfter(4);
            document.add(p);
        }

        // A null or blank subtitle is skipped, so callers may pass null.
        if (subtituloDoc != null && !subtituloDoc.isBlank()) {
            Paragraph sub = new Paragraph(subtituloDoc,
                    FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12, AZUL));
            sub.setAlignment(Element.ALIGN_CENTER);
            sub.setSpacingAfter(12);
            document.add(sub);
        }
    }

    public static void agregarFirma(Document document) throws DocumentException {
        // Both public signature methods share one layout and differ only in the maximum image box:
        // 260×160 here, 170×95 for prescriptions.
        agregarFirma(document, 260, 160);
    }

    public static void agregarFirmaPrescripcion(Document document) throws DocumentException {
        agregarFirma(document, 170, 95);
    }

    private static void agregarFirma(Document document, float anchoMax, float altoMax) throws DocumentException {
        // A single-space paragraph adds a small vertical gap before the signature table.
        Paragraph gap = new Paragraph(" ");
        gap.setSpacingBefore(2);
        gap.setSpacingAfter(0);
        document.add(gap);

        // A one-column, borderless table at 50% page width keeps the signature block centered as
        // one unit.
        PdfPTable tabla = new PdfPTable(1);
        tabla.setWidthPercentage(50);
        tabla.setHorizontalAlignment(Element.ALIGN_CENTER);
        tabla.setSpacingBefore(2);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPadding(2);

        // The signature image is tried only for esCristal() tenants, and a null result from any
        // cause leads to the text fallback.
        Image firma = TenantBranding.esCristal() ? cargarImagen(FIRMA_CLASSPATH) : null;
        if (firma != null) {
            firma.scaleToFit(anchoMax, altoMax);
            firma.setAlignment(Image.ALIGN_CENTER);
            cell.addElement(firma);
        } else {
            // The leading newline leaves room above the underscore line for a handwritten
            // signature. Below it goes the professional name and registration when esCristal() is
            // true but the image is missing, and otherwise the optica name.
            Paragraph linea = new Paragraph("\n_____________________________", fontSubtitulo());
            linea.setAlignment(Element.ALIGN_CENTER);
            cell.addElement(linea);
            if (TenantBranding.esCristal()) {
                Paragraph nombre = new Paragraph(NOMBRE_PROFESIONAL, fontSubtitulo());
                nombre.setAlignment(Element.ALIGN_CENTER);
                cell.addElement(nombre);
                Paragraph registro = new Paragraph(REGISTRO_PROFESIONAL,
                        FontFactory.getFont(FontFactory.HELVETICA, 9, Color.DARK_GRAY));
                registro.setAlignment(Element.ALIGN_CENTER);
                cell.addElement(registro);
            } else {
                Paragraph optica = new Paragraph(nombreOpticaActual(), fontSubtitulo());
                optica.setAlignment(Element.ALIGN_CENTER);
                cell.addElement(optica);
            }
        }

        tabla.addCell(cell);
        document.add(tabla);
    }

    public static void agregarPieContacto(Document document) throws DocumentException {
        // The footer text comes from TenantBranding at call time, not from the PIE_CONTACTO
        // constant.
        Paragraph pie = new Paragraph(pieContactoActual(), fontPie());
        pie.setAlignment(Element.ALIGN_CENTER);
        pie.setSpacingBefore(4);
        document.add(pie);
    }

    private static Image cargarImagen(String classpath) {
        // try-with-resources closes the stream on every path. A missing resource or any loading
        // exception returns null, which callers treat as no image.
        try (InputStream in = OpticaPdfBranding.class.getClassLoader().getResourceAsStream(classpath)) {
            if (in == null) {
                return null;
            }
            return Image.getInstance(in.readAllBytes());
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Renders stored optometry records as PDF documents written straight into the HTTP response, in
 * three layouts: a compact patient prescription, a full clinical history and an ophthalmology
 * referral. Each endpoint loads the patient and the history first, sets the PDF headers, opens an
 * A4 document bound to the response stream, appends sections in a fixed order and closes the
 * document to finish the file. Section methods share one set of fonts and a small family of cell,
 * paragraph and spacing helpers, with compact variants used only by the prescription. Null values
 * print as empty text throughout, and the shared branding utility supplies headers, signatures and
 * the contact footer.
 */
package com.velrifen.velrifen.controller;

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
import com.velrifen.velrifen.model.HistoriaClinica;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.repository.HistoriaClinicaRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.util.OpticaFormatUtils;
import com.velrifen.velrifen.util.OpticaPdfBranding;

import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.io.IOException;
import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Handler methods return void and take the HttpServletResponse, so Spring treats the response as
 * written by the method and resolves no view; the PDF bytes are the whole response body.
 */
@Controller
public class PdfController {

    @Autowired
    private PacienteRepository pacienteRepository;

    @Autowired
    private HistoriaClinicaRepository historiaClinicaRepository;

    /**
     * Dark blue (RGB 10, 35, 80) shared by the title and section heading fonts.
     */
    private final Color azul = new Color(10, 35, 80);

    private final Font titulo =
            FontFactory.getFont(
                    FontFactory.HELVETICA_BOLD,
                    18,
                    azul
            );

    /**
     * Section heading font for the full history and referral layouts, 11-point bold in the shared
     * blue.
     */
    private final Font subtitulo =
            FontFactory.getFont(
                    FontFactory.HELVETICA_BOLD,
                    11,
                    azul
            );

    /**
     * Body text at 9 points for values and paragraphs; the bold font below has the same size and
     * serves labels, eye names and table headers.
     */
    private final Font normal =
            FontFactory.getFont(
                    FontFactory.HELVETICA,
                    9
            );

    private final Font bold =
            FontFactory.getFont(
                    FontFactory.HELVETICA_BOLD,
                    9
            );

    /** Prescripción impresa al paciente: datos compactos + RX final. */
    private final Font subtituloCompacto =
            FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9, azul);
    /**
     * One point smaller than normal and bold; together with the 3-point padding of the compact
     * cells this gives the prescription tighter rows.
     */
    private final Font normalCompacto =
            FontFactory.getFont(FontFactory.HELVETICA, 8);
    private final Font boldCompacto =
            FontFactory.getFont(FontFactory.HELVETICA_BOLD, 8);

    /**
     * Compact prescription: header, patient block, final RX, diagnosis, optional patient notes,
     * signature and footer. Both lookups run before prepararResponse, so an unknown id throws
     * before any header is set or any byte is written.
     */
    @GetMapping("/pacientes/{id}/historia/{historiaId}/prescripcion-optometrica-pdf")
    public void prescripcionOptometricaPdf(
            @PathVariable Long id,
            @PathVariable Long historiaId,
            HttpServletResponse response
    ) throws IOException, DocumentException {

        Paciente paciente = obtenerPaciente(id);
        HistoriaClinica historia = obtenerHistoria(id, historiaId);

        prepararResponse(response, "prescripcion-optometrica.pdf");

        Document document = abrirDocumentoPrescripcion(response);

        OpticaPdfBranding.agregarEncabezadoPrescripcion(document);
        datosPacientePrescripcion(document, paciente, historia);
        rxFinalPrescripcion(document, historia);
        diagnosticoPrescripcion(document, historia);
        observacionesPacientePrescripcion(document, historia);
        OpticaPdfBranding.agregarFirmaPrescripcion(document);
        OpticaPdfBranding.agregarPieContacto(document);

        // The PDF is only complete once close() runs, which finishes the document structure
        // through the writer attached to the response stream.
        document.close();
    }

    /**
     * Full clinical history: sections are appended in exactly this order and most end with their
     * own spacing line, so moving a call here moves that block in the printed document.
     */
    @GetMapping("/pacientes/{id}/historia/{historiaId}/historia-clinica-pdf")
    public void historiaClinicaCompletaPdf(
            @PathVariable Long id,
            @PathVariable Long historiaId,
            HttpServletResponse response
    ) throws IOException, DocumentException {

        Paciente paciente = obtenerPaciente(id);

        HistoriaClinica historia = obtenerHistoria(id, historiaId);

        prepararResponse(response, "historia-clinica.pdf");

        Document document = abrirDocumento(response);

        encabezado(document, "HISTORIA CLÍNICA OPTOMÉTRICA");

        datosPaciente(document, paciente, historia);

        antecedentes(document, historia);
        // Adds nothing at all when both coded antecedent lists are blank, so this block can be
        // absent from a history.
        antecedentesCie10(document, historia);

        motivoConsulta(document, historia);

        pruebasMecanicas(document, historia);

        pruebasRefractivas(document, historia);

        rxUso(document, historia);

        agudezaVisualSinCorreccion(document, historia);

        rxFinal(document, historia);

        cie10Diagnosticos(document, historia);

        diagnosticoConductaObservaciones(document, historia);

        // Adds a section only when a revision is explicitly flagged.
        revisionProgramada(document, historia);

        firma(document);

        OpticaPdfBranding.agregarPieContacto(document);

        document.close();
    }

    /**
     * Referral reuses the patient block, coded antecedents, final RX and coded diagnoses from the
     * full history, but writes its other sections inline, with antecedents and symptoms as prose
     * from listarAntecedentes and listarMotivos instead of checkbox tables.
     */
    @GetMapping("/pacientes/{id}/historia/{historiaId}/remision-oftalmologia-pdf")
    public void remisionOftalmologiaPdf(
            @PathVariable Long id,
            @PathVariable Long historiaId,
            HttpServletResponse response
    ) throws IOException, DocumentException {

        Paciente paciente = obtenerPaciente(id);
        HistoriaClinica historia = obtenerHistoria(id, historiaId);

        prepararResponse(response, "remision-oftalmologia.pdf");

        Document document = abrirDocumento(response);

        encabezado(document, "REMISIÓN A OFTALMOLOGÍA");

        datosPaciente(document, paciente, historia);

        document.add(seccion("MOTIVO DE REMISIÓN", subtitulo));
        document.add(parrafo(texto(historia.getMotivoRemision()), normal));

        document.add(seccion("URGENCIA", subtitulo));
        document.add(parrafo(texto(historia.getUrgenciaRemision()), normal));

        document.add(seccion("ANTECEDENTES RELEVANTES", subtitulo));
        document.add(parrafo(listarAntecedentes(historia), normal));
        // Printed even when the observation is null, giving the label with no value after it.
        document.add(parrafo("Observaciones Qx: " + texto(historia.getObservacionesQx()), normal));
        antecedentesCie10(document, historia);

        document.add(seccion("SÍNTOMAS REFERIDOS", subtitulo));
        document.add(parrafo(listarMotivos(historia), normal));
        document.add(parrafo("Otros síntomas: " + texto(historia.getOtrosSintomas()), normal));

        rxFinal(document, historia);

        document.add(seccion("DIAGNÓSTICO / IMPRESIÓN CLÍNICA", subtitulo));
        document.add(parrafo(texto(historia.getDiagnostico()), normal));
        cie10Diagnosticos(document, historia);

        document.add(seccion("OBSERVACIONES DE REMISIÓN", subtitulo));
        document.add(parrafo(texto(historia.getObservacionesRemision()), normal));

        firma(document);

        OpticaPdfBranding.agregarPieContacto(document);

        document.close();
    }

    /**
     * Alias URL: delegates completely, so it returns the same prescription PDF with the same file
     * name.
     */
    @GetMapping("/pacientes/{id}/historia/{historiaId}/historia-pdf")
    public void historiaPdfLegacy(
            @PathVariable Long id,
            @PathVariable Long historiaId,
            HttpServletResponse response
    ) throws IOException, DocumentException {
        prescripcionOptometricaPdf(id, historiaId, response);
    }

    /**
     * orElseThrow() without a supplier throws NoSuchElementException when no patient has this id,
     * ending the request before the response is prepared.
     */
    private Paciente obtenerPaciente(Long id) {
        return pacienteRepository.findById(id).orElseThrow();
    }

    /**
     * Argument order is reversed here: the repository method takes the history id first and the
     * patient id second. No match throws NoSuchElementException, as in obtenerPaciente.
     */
    private HistoriaClinica obtenerHistoria(Long pacienteId, Long historiaId) {
        return historiaClinicaRepository.findByIdAndPacienteId(historiaId, pacienteId).orElseThrow();
    }

    /**
     * inline asks the browser to display the PDF rather than download it, with nombreArchivo as
     * the suggested name. The value is not quoted, so names passed here must stay free of spaces
     * and semicolons. Headers must be set before the output stream is written, which is why this
     * runs before the document is opened.
     */
    private void prepararResponse(HttpServletResponse response, String nombreArchivo) {
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename=" + nombreArchivo);
    }

    /**
     * A4 page with margins in points (left 30, right 30, top 25, bottom 25). The writer must be
     * attached before open(); from then on content is streamed to the response, and the caller
     * owns the returned document and must close it.
     */
    private Document abrirDocumento(HttpServletResponse response) throws IOException, DocumentException {
        Document document = new Document(PageSize.A4, 30, 30, 25, 25);
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        return document;
    }

    /**
     * Same steps as abrirDocumento but with tighter margins, 28 points at the sides and 16 at top
     * and bottom, for the compact prescription.
     */
    private Document abrirDocumentoPrescripcion(HttpServletResponse response) throws IOException, DocumentException {
        Document document = new Document(PageSize.A4, 28, 28, 16, 16);
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        return document;
    }

    /**
     * Thin wrapper so each full-size layout gets the shared branded header with its own title.
     */
    private void encabezado(Document document, String tituloDocumento) throws DocumentException {
        OpticaPdfBranding.agregarEncabezado(document, tituloDocumento);
    }

    /**
     * Four-column grid of label/value pairs, two pairs per row. PdfPTable draws only complete
     * rows, so cells must come in multiples of four: six fixed pairs (12 cells), the optional
     * guardian block (4 cells), then date, two times and an empty pair (8 cells), giving 20 or 24
     * cells, that is 5 or 6 rows.
     */
    private void datosPaciente(Document document, Paciente paciente, HistoriaClinica historia) throws DocumentException {

        document.add(seccion("DATOS DEL PACIENTE", subtitulo));

        PdfPTable datos = new PdfPTable(4);
        datos.setWidthPercentage(100);
        // Relative widths with a total of 6.6: each label column takes 1.1/6.6 = 1/6 of the width
        // and each value column 2.2/6.6 = 1/3.
        datos.setWidths(new float[]{1.1f, 2.2f, 1.1f, 2.2f});

        celda(datos, "Paciente:", bold);
        celda(datos, texto(paciente.getNombre()) + " " + texto(paciente.getApellidos()), normal);

        celda(datos, "Edad:", bold);
        celda(datos, texto(paciente.getEdad()), normal);

        celda(datos, "C.C.:", bold);
        celda(datos, texto(paciente.getCc()), normal);

        celda(datos, "Teléfono:", bold);
        celda(datos, texto(paciente.getTelefono()), normal);

        celda(datos, "Email:", bold);
        celda(datos, texto(paciente.getEmail()), normal);

        celda(datos, "Ocupación:", bold);
        celda(datos, texto(paciente.getOcupacion()), normal);

        // Guardian rows appear only for a minor whose guardian name is non-blank; the four cells
        // form exactly one extra row, keeping the grid aligned. Relationship, id and phone print
        // empty when null, so a missing relationship shows as the name followed by "()".
        if (paciente.esMenorDeEdad() && paciente.getTutorNombre() != null && !paciente.getTutorNombre().isBlank()) {
            celda(datos, "Responsable:", bold);
            celda(datos, texto(paciente.getTutorNombre()) + " (" + texto(paciente.getTutorParentesco()) + ")", normal);
            celda(datos, "C.C. resp.:", bold);
            celda(datos, texto(paciente.getTutorCc()) + " · Tel. " + texto(paciente.getTutorTelefono()), normal);
        }

        celda(datos, "Fecha:", bold);
        // A history without a date prints the current date via LocalDate.toString (yyyy-MM-dd), so
        // this cell is never blank.
        celda(datos, texto(historia.getFecha()==null ? LocalDate.now() : historia.getFecha()), normal);

        celda(datos, "Hora inicio:", bold);
        celda(datos, texto(historia.getHoraInicio()), normal);

        celda(datos, "Hora fin:", bold);
        celda(datos, texto(historia.getHoraFinalizacion()), normal);

        // Date and the two times are three pairs, six cells; these two empty cells complete the
        // second half of the last row, which would otherwise not be drawn.
        celda(datos, "", bold);
        celda(datos, "", normal);

        document.add(datos);

        espacio(document);
    }

    /**
     * Compact patient block: eight label/value pairs, 16 cells, exactly four rows, so no padding
     * is needed. Unlike datosPaciente it never prints guardian rows, and start and end times share
     * one cell.
     */
    private void datosPacientePrescripcion(Document document, Paciente paciente, HistoriaClinica historia) throws DocumentException {

        document.add(seccionCompacta("DATOS DEL PACIENTE"));

        PdfPTable datos = new PdfPTable(4);
        datos.setWidthPercentage(100);
        datos.setWidths(new float[]{1.1f, 2.2f, 1.1f, 2.2f});
        datos.setSpacingAfter(4f);

        celdaCompacta(datos, "Paciente:", boldCompacto);
        celdaCompacta(datos, texto(paciente.getNombre()) + " " + texto(paciente.getApellidos()), normalCompacto);

        celdaCompacta(datos, "Edad:", boldCompacto);
        celdaCompacta(datos, texto(paciente.getEdad()), normalCompacto);

        celdaCompacta(datos, "C.C.:", boldCompacto);
        celdaCompacta(datos, texto(paciente.getCc()), normalCompacto);

        celdaCompacta(datos, "Teléfono:", boldCompacto);
        celdaCompacta(datos, texto(paciente.getTelefono()), normalCompacto);

        celdaCompacta(datos, "Email:", boldCompacto);
        celdaCompacta(datos, texto(paciente.getEmail()), normalCompacto);

        celdaCompacta(datos, "Ocupación:", boldCompacto);
        celdaCompacta(datos, texto(paciente.getOcupacion()), normalCompacto);

        celdaCompacta(datos, "Fecha:", boldCompacto);
        celdaCompacta(datos, texto(historia.getFecha() == null ? LocalDate.now() : historia.getFecha()), normalCompacto);

        celdaCompacta(datos, "Hora:", boldCompacto);
        // Time cell: both times give "start – end", a missing start gives only the end, and a null
        // or blank end leaves just the start, possibly empty. E.g. 08:00 and 08:40 give "08:00 –
        // 08:40".
        String hora = texto(historia.getHoraInicio());
        if (historia.getHoraFinalizacion() != null && !historia.getHoraFinalizacion().toString().isBlank()) {
            hora = (hora.isBlank() ? "" : hora + " – ") + texto(historia.getHoraFinalizacion());
        }
        celdaCompacta(datos, hora, normalCompacto);

        document.add(datos);
    }

    /**
     * Prescription RX table: a header row and one row per eye, six cells each, 18 in all. The
     * observations line above it is added only when non-blank and is trimmed, whereas rxFinal
     * always prints the label.
     */
    private void rxFinalPrescripcion(Document document, HistoriaClinica historia) throws DocumentException {

        document.add(seccionCompacta("RX FINAL"));

        if (historia.getRxFinalObservaciones() != null && !historia.getRxFinalObservaciones().isBlank()) {
            Paragraph obs = new Paragraph("Observaciones: " + historia.getRxFinalObservaciones().trim(), normalCompacto);
            obs.setSpacingAfter(3f);
            document.add(obs);
        }

        PdfPTable rx = new PdfPTable(6);
        rx.setWidthPercentage(100);
        // Column weights sum to 6.9; the eye label column is the narrowest at 0.8/6.9, about 12
        // percent of the width.
        rx.setWidths(new float[]{0.8f, 1.3f, 1.3f, 1.0f, 1.2f, 1.3f});
        rx.setSpacingAfter(4f);

        celdaCabeceraCompacta(rx, "");
        celdaCabeceraCompacta(rx, "Esfera");
        celdaCabeceraCompacta(rx, "Cilindro");
        celdaCabeceraCompacta(rx, "Eje");
        celdaCabeceraCompacta(rx, "A.V.I.");
        celdaCabeceraCompacta(rx, "Adición");

        celdaCompacta(rx, "OD", boldCompacto);
        celdaCompacta(rx, texto(historia.getRxFinalOdEsfera()), normalCompacto);
        celdaCompacta(rx, texto(historia.getRxFinalOdCilindro()), normalCompacto);
        celdaCompacta(rx, texto(historia.getRxFinalOdEje()), normalCompacto);
        // Acuity goes through av20Pdf rather than texto, so it is formatted as a 20/x value and a
        // "—" result becomes an empty cell.
        celdaCompacta(rx, av20Pdf(historia.getRxFinalOdAvi()), normalCompacto);
        celdaCompacta(rx, texto(historia.getRxFinalOdAdicion()), normalCompacto);

        celdaCompacta(rx, "OI", boldCompacto);
        celdaCompacta(rx, texto(historia.getRxFinalOiEsfera()), normalCompacto);
        celdaCompacta(rx, texto(historia.getRxFinalOiCilindro()), normalCompacto);
        celdaCompacta(rx, texto(historia.getRxFinalOiEje()), normalCompacto);
        celdaCompacta(rx, av20Pdf(historia.getRxFinalOiAvi()), normalCompacto);
        celdaCompacta(rx, texto(historia.getRxFinalOiAdicion()), normalCompacto);

        document.add(rx);
    }

    /**
     * Unlike the full history, this section is omitted entirely when the note is null or blank, so
     * no empty heading appears on the prescription.
     */
    private void observacionesPacientePrescripcion(Document document, HistoriaClinica historia) throws DocumentException {
        if (historia.getObservacionesCliente() == null || historia.getObservacionesCliente().isBlank()) {
            return;
        }
        document.add(seccionCompacta("OBSERVACIONES PARA EL PACIENTE"));
        Paragraph p = new Paragraph(historia.getObservacionesCliente().trim(), normalCompacto);
        p.setSpacingAfter(2f);
        document.add(p);
    }

    /**
     * Ten antecedent checkboxes in a two-column table, five complete rows; check() puts "X" or a
     * space before each label. The observations paragraph follows even when empty.
     */
    private void antecedentes(Document document, HistoriaClinica historia) throws DocumentException {

        document.add(seccion("ANTECEDENTES CLÍNICOS Qx", subtitulo));

        PdfPTable qx = new PdfPTable(2);
        qx.setWidthPercentage(100);

        celda(qx, check(historia.isQxTensionArterial()) + " Tensión Arterial", normal);
        celda(qx, check(historia.isQxGlicemia()) + " Glicemia", normal);

        celda(qx, check(historia.isQxTiroides()) + " Tiroides", normal);
        celda(qx, check(historia.isQxColesterol()) + " Colesterol", normal);

        celda(qx, check(historia.isQxTrigliceridos()) + " Triglicéridos", normal);
        celda(qx, check(historia.isQxGastritis()) + " Gastritis", normal);

        celda(qx, check(historia.isQxRinitis()) + " Rinitis", normal);
        celda(qx, check(historia.isQxSinusitis()) + " Sinusitis", normal);

        celda(qx, check(historia.isQxCardiacos()) + " Cardíacos", normal);
        celda(qx, check(historia.isQxMalaCirculacion()) + " Mala Circulación", normal);

        document.add(qx);

        document.add(parrafo("Observaciones Qx: " + texto(historia.getObservacionesQx()), normal));

        espacio(document);
    }

    /**
     * Coded antecedents are stored as one string per classification, entries separated by ";" and
     * code and text by "|". Each classification gets its heading only when its string is
     * non-blank; with neither, nothing is added, not even spacing.
     */
    private void antecedentesCie10(Document document, HistoriaClinica historia) throws DocumentException {
        String cie10 = historia.getAntecedentesCie10();
        String cie11 = historia.getAntecedentesCie11();
        boolean hay10 = cie10 != null && !cie10.isBlank();
        boolean hay11 = cie11 != null && !cie11.isBlank();
        if (!hay10 && !hay11) {
            return;
        }

        if (hay10) {
            document.add(seccion("ANTECEDENTES CIE-10", subtitulo));
            // Example: "A01|uno;B02|dos" prints "• A01 - uno" and "• B02 - dos". An entry without
            // "|" prints as is, parts after the second are dropped, blank entries such as the one
            // between ";;" are skipped, and entries are not trimmed.
            for (String item : cie10.split(";")) {
                if (item.isBlank()){
                    continue;
                }
                String[] partes = item.split("\\|");
                String linea = partes.length >= 2 ? partes[0] + " - " + partes[1] : item;
                document.add(parrafo("• " + linea, normal));
            }
            espacio(document);
        }

        if (hay11) {
            document.add(seccion("ANTECEDENTES CIE-11", subtitulo));
            for (String item : cie11.split(";")) {
                if (item.isBlank()) continue;
                String[] partes = item.split("\\|");
                String linea = partes.length >= 2 ? partes[0] + " - " + partes[1] : item;
                document.add(parrafo("• " + linea, normal));
            }
            espacio(document);
        }
    }

    /**
     * Eight symptom checkboxes fill four complete rows of the two-column table, followed by the
     * free-text symptoms line.
     */
    private void motivoConsulta(Document document, HistoriaClinica historia) throws DocumentException {

        document.add(seccion("MOTIVO DE CONSULTA", subtitulo));

        PdfPTable motivo = new PdfPTable(2);
        motivo.setWidthPercentage(100);

        celda(motivo, check(historia.isMotivoMalaVision()) + " Mala visión", normal);
        celda(motivo, check(historia.isMotivoArdor()) + " Ardor", normal);

        celda(motivo, check(historia.isMotivoRasquina()) + " Rasquiña", normal);
        celda(motivo, check(historia.isMotivoResequedad()) + " Resequedad", normal);

        celda(motivo, check(historia.isMotivoLagrimas()) + " Lágrimas", normal);
        celda(motivo, check(historia.isMotivoOjosRojos()) + " Ojos rojos", normal);

        celda(motivo, check(historia.isMotivoCefaleas()) + " Cefaleas", normal);
        celda(motivo, check(historia.isMotivoFotofobia()) + " Fotofobia", normal);

        document.add(motivo);

        document.add(parrafo("Otros síntomas: " + texto(historia.getOtrosSintomas()), normal));

        espacio(document);
    }

    /**
     * Mechanical and sensory tests as label lines: boolean findings show "X" or a blank after the
     * label, measurements their text value.
     */
    private void pruebasMecanicas(Document document, HistoriaClinica h) throws DocumentException {

        document.add(seccion("PRUEBAS MECÁNICAS Y SENSORIALES", subtitulo));

        document.add(parrafo("Dominancia OD: " + check(h.isDominanciaOd()) + "  OI: " + check(h.isDominanciaOi()), normal));
        document.add(parrafo("S.P.E.C.: " + check(h.isMotilidadSpec()) + "  P.I.R.R.L.A.: " + check(h.isPupilarPirrla()) + "  Marcus Gunn: " + check(h.isPupilarMarcusGunn()), normal));
        document.add(parrafo("F.P.D.D.V.D.: " + texto(h.getMotilidadFpddvd()), normal));
        document.add(parrafo("P.P.C.: " + texto(h.getMedicionPpc()) + "  R.K.: " + texto(h.getMedicionRk()) + "  H.L.N.: " + texto(h.getMedicionHln()), normal));

        espacio(document);
    }

    /**
     * Uncorrected acuity here uses OpticaFormatUtils.av20Display directly rather than av20Pdf, so
     * a "—" it returns is printed in this line, while table cells would blank it. Then come the
     * dial pairs (value → result per eye and both eyes), the near addition and three 3-column
     * tables for poderes, ambulatorio and afinación.
     */
    private void pruebasRefractivas(Document document, HistoriaClinica h) throws DocumentException {

        document.add(seccion("PRUEBAS REFRACTIVAS", subtitulo));

        document.add(parrafo("A.V.L.S.C. — AO SPH: " + OpticaFormatUtils.av20Display(h.getAvScAoVl()) + "  OD SPH: " + OpticaFormatUtils.av20Display(h.getAvScOdVl()) + "  OD CPH: " + OpticaFormatUtils.av20Display(h.getAvScOdCph()) + "  OI SPH: " + OpticaFormatUtils.av20Display(h.getAvScOiVl()) + "  OI CPH: " + OpticaFormatUtils.av20Display(h.getAvScOiCph()), normal));
        document.add(parrafo("Dial OD: " + texto(h.getDialOd()) + " → " +
                texto(h.getDialResultadoOd()) +
                "  OI: " + texto(h.getDialOi()) + " → " +
                texto(h.getDialResultadoOi()) +
                "  AO: " + texto(h.getDialAo()) + " → " +
                texto(h.getDialResultadoAo()), normal));
        document.add(parrafo("V.P. (+ Adición): " + texto(h.getVpAdicion()), normal));

        document.add(parrafo("Poderes", bold));
        tablaRefractiva3Col(document,
                h.getPoderesOdEsfera(), h.getPoderesOdCilindro(), h.getPoderesOdAv(),
                h.getPoderesOiEsfera(), h.getPoderesOiCilindro(), h.getPoderesOiAv());

        document.add(parrafo("Ambulatorio", bold));
        tablaRefractiva3Col(document,
                h.getAmbulatorioOdEsfera(), h.getAmbulatorioOdCilindro(), h.getAmbulatorioOdAv(),
                h.getAmbulatorioOiEsfera(), h.getAmbulatorioOiCilindro(), h.getAmbulatorioOiAv());

        document.add(parrafo("Afinación", bold));
        tablaRefractiva3Col(document,
                h.getAfinacionOdEsfera(), h.getAfinacionOdCilindro(), h.getAfinacionOdAv(),
                h.getAfinacionOiEsfera(), h.getAfinacionOiCilindro(), h.getAfinacionOiAv());

        espacio(document);
    }

    /**
     * Current-lens RX with the same six columns as rxFinal but default equal column widths; the
     * observations label is printed even when empty.
     */
    private void rxUso(Document document, HistoriaClinica h) throws DocumentException {

        document.add(seccion("RX USO", subtitulo));

        document.add(parrafo("Observaciones: " + texto(h.getRxUsoObservaciones()), normal));

        PdfPTable rx = new PdfPTable(6);
        rx.setWidthPercentage(100);

        celdaCabecera(rx, "");
        celdaCabecera(rx, "Esfera");
        celdaCabecera(rx, "Cilindro");
        celdaCabecera(rx, "Eje");
        celdaCabecera(rx, "A.V.I.");
        celdaCabecera(rx, "Adición");

        celda(rx, "OD", bold);
        celda(rx, texto(h.getRxUsoOdEsfera()), normal);
        celda(rx, texto(h.getRxUsoOdCilindro()), normal);
        celda(rx, texto(h.getRxUsoOdEje()), normal);
        celda(rx, av20Pdf(h.getRxUsoOdAvi()), normal);
        celda(rx, texto(h.getRxUsoOdAdicion()), normal);

        celda(rx, "OI", bold);
        celda(rx, texto(h.getRxUsoOiEsfera()), normal);
        celda(rx, texto(h.getRxUsoOiCilindro()), normal);
        celda(rx, texto(h.getRxUsoOiEje()), normal);
        celda(rx, av20Pdf(h.getRxUsoOiAvi()), normal);
        celda(rx, texto(h.getRxUsoOiAdicion()), normal);

        document.add(rx);

        espacio(document);
    }

    /**
     * Four columns (eye, sphere, cylinder, acuity) with a header row and one row per eye: 12
     * cells, three complete rows. It adds no spacing of its own; pruebasRefractivas adds one line
     * after the last table.
     */
    private void tablaRefractiva3Col(Document document,
                                     String odEsf, String odCil, String odAv,
                                     String oiEsf, String oiCil, String oiAv) throws DocumentException {
        PdfPTable rx = new PdfPTable(4);
        rx.setWidthPercentage(100);
        celdaCabecera(rx, "");
        celdaCabecera(rx, "Esfera");
        celdaCabecera(rx, "Cilindro");
        celdaCabecera(rx, "20/*");
        celda(rx, "OD", bold);
        celda(rx, texto(odEsf), normal);
        celda(rx, texto(odCil), normal);
        celda(rx, av20Pdf(odAv), normal);
        celda(rx, "OI", bold);
        celda(rx, texto(oiEsf), normal);
        celda(rx, texto(oiCil), normal);
        celda(rx, av20Pdf(oiAv), normal);
        document.add(rx);
    }

    /**
     * Uncorrected acuity, far (VL) and near (VP) for each eye and both eyes, every value shown
     * through av20Pdf.
     */
    private void agudezaVisualSinCorreccion(Document document, HistoriaClinica h) throws DocumentException {

        document.add(seccion("AGUDEZA VISUAL SIN CORRECCIÓN", subtitulo));

        tablaAgudezaVisual(document,
                h.getAvScOdVl(), h.getAvScOiVl(), h.getAvScAoVl(),
                h.getAvScOdVp(), h.getAvScOiVp(), h.getAvScAoVp());
    }

    private void agudezaVisualConCorreccion(Document document, HistoriaClinica h) throws DocumentException {

        document.add(seccion("AGUDEZA VISUAL CON CORRECCIÓN", subtitulo));

        tablaAgudezaVisual(document,
                h.getAvCcOdVl(), h.getAvCcOiVl(), h.getAvCcAoVl(),
                h.getAvCcOdVp(), h.getAvCcOiVp(), h.getAvCcAoVp());
    }

    /**
     * Seven columns, a row label plus six acuity values: one header row and one value row, 14
     * cells, followed by its own spacing line.
     */
    private void tablaAgudezaVisual(Document document,
                                    String odVl, String oiVl, String aoVl,
                                    String odVp, String oiVp, String aoVp) throws DocumentException {
        PdfPTable tabla = new PdfPTable(7);
        tabla.setWidthPercentage(100);
        celdaCabecera(tabla, "");
        celdaCabecera(tabla, "VL OD");
        celdaCabecera(tabla, "VL OI");
        celdaCabecera(tabla, "VL AO");
        celdaCabecera(tabla, "VP OD");
        celdaCabecera(tabla, "VP OI");
        celdaCabecera(tabla, "VP AO");
        celda(tabla, "Valores", bold);
        celda(tabla, av20Pdf(odVl), normal);
        celda(tabla, av20Pdf(oiVl), normal);
        celda(tabla, av20Pdf(aoVl), normal);
        celda(tabla, av20Pdf(odVp), normal);
        celda(tabla, av20Pdf(oiVp), normal);
        celda(tabla, av20Pdf(aoVp), normal);
        document.add(tabla);
        espacio(document);
    }

    private void lensometria(Document document, HistoriaClinica h) throws DocumentException {

        document.add(seccion("LENSOMETRÍA", subtitulo));

        tablaRx4Col(document,
                h.getLensOdEsfera(),
                h.getLensOdCilindro(),
                h.getLensOdEje(),
                h.getLensOdAdd(),
                h.getLensOiEsfera(),
                h.getLensOiCilindro(),
                h.getLensOiEje(),
                h.getLensOiAdd(),
                "Adición");
    }

    private void queratometria(Document document, HistoriaClinica h) throws DocumentException {
        document.add(seccion("QUERATOMETRÍA", subtitulo));
        document.add(parrafo("OD: " + texto(h.getQueratometriaOd()) + "    OI: " + texto(h.getQueratometriaOi()), normal));
        espacio(document);
    }

    private void subjetivo(Document document, HistoriaClinica h) throws DocumentException {
        document.add(seccion("SUBJETIVO", subtitulo));
        PdfPTable rx = new PdfPTable(6);
        rx.setWidthPercentage(100);
        celdaCabecera(rx, "");
        celdaCabecera(rx, "Esfera");
        celdaCabecera(rx, "Cilindro");
        celdaCabecera(rx, "Eje");
        celdaCabecera(rx, "A.V.");
        celdaCabecera(rx, "");
        celda(rx, "OD", bold);
        celda(rx, texto(h.getSubjetivoOdEsfera()), normal);
        celda(rx, texto(h.getSubjetivoOdCilindro()), normal);
        celda(rx, texto(h.getSubjetivoOdEje()), normal);
        celda(rx, texto(h.getSubjetivoOdAv()), normal);
        celda(rx, "", normal);
        celda(rx, "OI", bold);
        celda(rx, texto(h.getSubjetivoOiEsfera()), normal);
        celda(rx, texto(h.getSubjetivoOiCilindro()), normal);
        celda(rx, texto(h.getSubjetivoOiEje()), normal);
        celda(rx, texto(h.getSubjetivoOiAv()), normal);
        celda(rx, "", normal);
        document.add(rx);
        espacio(document);
    }

    private void visionBinocular(Document document, HistoriaClinica h) throws DocumentException {
        document.add(seccion("VISIÓN BINOCULAR", subtitulo));
        document.add(parrafo("Cover test lejos: " + texto(h.getCoverTestLejos()), normal));
        document.add(parrafo("Cover test cerca: " + texto(h.getCoverTestCerca()), normal));
        document.add(parrafo("Hirschberg: " + texto(h.getHirschberg()), normal));
        document.add(parrafo("P.P.C.: " + texto(h.getPpc()), normal));
        document.add(parrafo("Estereopsis: " + texto(h.getEstereopsis()), normal));
        document.add(parrafo("Motilidad ocular: " + texto(h.getMotilidadOcular()), normal));
        espacio(document);
    }

    private void saludOcular(Document document, HistoriaClinica h) throws DocumentException {
        document.add(seccion("SALUD OCULAR", subtitulo));
        document.add(parrafo("Pupilas: " + texto(h.getPupilas()), normal));
        document.add(parrafo("Reflejos pupilares: " + texto(h.getReflejosPupilares()), normal));
        document.add(parrafo("Segmento anterior: " + texto(h.getSegmentoAnterior()), normal));
        document.add(parrafo("Fondo de ojo: " + texto(h.getFondoOjo()), normal));
        document.add(parrafo("Tonometría OD: " + texto(h.getTonometriaOd()) + "    OI: " + texto(h.getTonometriaOi()), normal));
        document.add(parrafo("Observaciones: " + texto(h.getObservacionesSaludOcular()), normal));
        espacio(document);
    }

    /**
     * Full-size final RX shared by the history and the referral: same column weights as
     * rxFinalPrescripcion but regular fonts and padding, and the observations label is printed
     * even when empty.
     */
    private void rxFinal(Document document, HistoriaClinica historia) throws DocumentException {

        document.add(
                seccion("RX FINAL", subtitulo)
        );

        document.add(
                parrafo(
                        "Observaciones: " +
                                texto(historia.getRxFinalObservaciones()),
                        normal
                )
        );

        PdfPTable rx = new PdfPTable(6);
        rx.setWidthPercentage(100);

        rx.setWidths(new float[]{
                0.8f,
                1.3f,
                1.3f,
                1.0f,
                1.2f,
                1.3f
        });

        celdaCabecera(rx, "");
        celdaCabecera(rx, "Esfera");
        celdaCabecera(rx, "Cilindro");
        celdaCabecera(rx, "Eje");
        celdaCabecera(rx, "A.V.I.");
        celdaCabecera(rx, "Adición");

        celda(rx, "OD", bold);

        celda(rx, texto(historia.getRxFinalOdEsfera()), normal);
        celda(rx, texto(historia.getRxFinalOdCilindro()), normal);
        celda(rx, texto(historia.getRxFinalOdEje()), normal);
        celda(rx, av20Pdf(historia.getRxFinalOdAvi()), normal);
        celda(rx, texto(historia.getRxFinalOdAdicion()), normal);

        celda(rx, "OI", bold);

        celda(rx, texto(historia.getRxFinalOiEsfera()), normal);
        celda(rx, texto(historia.getRxFinalOiCilindro()), normal);
        celda(rx, texto(historia.getRxFinalOiEje()), normal);
        celda(rx, av20Pdf(historia.getRxFinalOiAvi()), normal);
        celda(rx, texto(historia.getRxFinalOiAdicion()), normal);

        document.add(rx);

        espacio(document);
    }

    /**
     * Prescription diagnosis: coded entries first, CIE-10 then CIE-11, each tagged with its
     * classification, then the free-text diagnosis. split with limit -1 keeps empty trailing
     * parts, so "A01|" gives "A01 — " rather than the raw entry; an entry whose code part is
     * blank, such as "|texto", is printed trimmed as is.
     */
    private void diagnosticoPrescripcion(Document document, HistoriaClinica historia) throws DocumentException {
        document.add(seccionCompacta("DIAGNÓSTICO"));

        boolean hay = false;
        String cie10 = historia.getCie10Diagnosticos();
        if (cie10 != null && !cie10.isBlank()) {
            for (String diag : cie10.split(";")) {
                if (diag == null || diag.isBlank()) continue;
                String[] partes = diag.split("\\|", -1);
                String linea = partes.length >= 2 && !partes[0].isBlank()
                        ? partes[0].trim() + " — " + partes[1].trim()
                        : diag.trim();
                Paragraph item = new Paragraph("• [CIE-10] " + linea, normalCompacto);
                item.setSpacingAfter(1f);
                document.add(item);
                hay = true;
            }
        }
        String cie11 = historia.getCie11Diagnosticos();
        if (cie11 != null && !cie11.isBlank()) {
            for (String diag : cie11.split(";")) {
                if (diag == null || diag.isBlank()) continue;
                String[] partes = diag.split("\\|", -1);
                String linea = partes.length >= 2 && !partes[0].isBlank()
                        ? partes[0].trim() + " — " + partes[1].trim()
                        : diag.trim();
                Paragraph item = new Paragraph("• [CIE-11] " + linea, normalCompacto);
                item.setSpacingAfter(1f);
                document.add(item);
                hay = true;
            }
        }

        // Three endings: no coded entries gives the free text alone (an empty line when null);
        // coded entries plus free text appends the trimmed text after them; coded entries only
        // adds a blank spacer paragraph.
        if (!hay) {
            Paragraph p = new Paragraph(texto(historia.getDiagnostico()), normalCompacto);
            p.setSpacingAfter(4f);
            document.add(p);
        } else if (historia.getDiagnostico() != null && !historia.getDiagnostico().isBlank()) {
            Paragraph extra = new Paragraph(historia.getDiagnostico().trim(), normalCompacto);
            extra.setSpacingAfter(4f);
            document.add(extra);
        } else {
            document.add(new Paragraph(" "));
        }
    }

    private void observacionesPaciente(Document document, HistoriaClinica historia) throws DocumentException {
        document.add(seccion("OBSERVACIONES PARA EL PACIENTE", subtitulo));
        document.add(parrafo(texto(historia.getObservacionesCliente()), normal));
        espacio(document);
    }

    /**
     * Coded diagnoses in the same ";" and "|" format as antecedentesCie10. Unlike that method, a
     * record with no codes still gets a heading and a fixed sentence, and the observation is
     * printed whenever it is non-blank, whichever classification exists.
     */
    private void cie10Diagnosticos(Document document, HistoriaClinica historia) throws DocumentException {
        boolean hay10 = historia.getCie10Diagnosticos() != null && !historia.getCie10Diagnosticos().isBlank();
        boolean hay11 = historia.getCie11Diagnosticos() != null && !historia.getCie11Diagnosticos().isBlank();

        if (hay10) {
            document.add(seccion("DIAGNÓSTICOS CIE-10", subtitulo));
            for (String diag : historia.getCie10Diagnosticos().split(";")) {
                if (diag.isBlank()) continue;
                String[] partes = diag.split("\\|");
                String linea = partes.length >= 2 ? partes[0] + " - " + partes[1] : diag;
                document.add(parrafo("• " + linea, normal));
            }
            espacio(document);
        }

        if (hay11) {
            document.add(seccion("DIAGNÓSTICOS CIE-11", subtitulo));
            for (String diag : historia.getCie11Diagnosticos().split(";")) {
                if (diag.isBlank()) continue;
                // A limit of 3 splits at most twice: "X|y|z|w" gives ["X", "y", "z|w"], printed as
                // "X - y", the same as without the limit since only the first two parts are used.
                String[] partes = diag.split("\\|", 3);
                String linea = partes.length >= 2 ? partes[0] + " - " + partes[1] : diag;
                document.add(parrafo("• " + linea, normal));
            }
            espacio(document);
        }

        if (!hay10 && !hay11) {
            document.add(seccion("DIAGNÓSTICOS", subtitulo));
            document.add(parrafo("No hay diagnósticos CIE-10 ni CIE-11 registrados.", normal));
            espacio(document);
        }

        // Null and blank were ruled out just above, so the observation is concatenated directly
        // instead of through texto.
        if (historia.getCie10Observacion() != null && !historia.getCie10Observacion().isBlank()) {
            document.add(parrafo("Observaciones: " + historia.getCie10Observacion(), normal));
            espacio(document);
        }
    }

    /**
     * Three fixed sections, each printed with its heading even when its text is null.
     */
    private void diagnosticoConductaObservaciones(Document document, HistoriaClinica historia) throws DocumentException {
        document.add(seccion("DIAGNÓSTICO", subtitulo));
        document.add(parrafo(texto(historia.getDiagnostico()), normal));
        espacio(document);

        document.add(seccion("CONDUCTA", subtitulo));
        document.add(parrafo(texto(historia.getConducta()), normal));
        espacio(document);

        document.add(seccion("OBSERVACIONES PARA EL CLIENTE", subtitulo));
        document.add(parrafo(texto(historia.getObservacionesCliente()), normal));
        espacio(document);
    }

    /**
     * getRequiereRevision is a Boolean, so null counts as not required; only an explicit true adds
     * the section.
     */
    private void revisionProgramada(Document document, HistoriaClinica h) throws DocumentException {
        if (h.getRequiereRevision() == null || !h.getRequiereRevision()) {
            return;
        }

        document.add(seccion("REVISIÓN PROGRAMADA", subtitulo));
        document.add(parrafo("Meses: " + texto(h.getMesesRevision()), normal));
        document.add(parrafo("Fecha próxima revisión: " + texto(h.getFechaProximaRevision()), normal));
        espacio(document);
    }

    private void tablaRx4Col(Document document,
                             String odEsf, String odCil, String odEje, String odAdd,
                             String oiEsf, String oiCil, String oiEje, String oiAdd,
                             String colExtra) throws DocumentException {
        PdfPTable rx = new PdfPTable(5);
        rx.setWidthPercentage(100);
        celdaCabecera(rx, "");
        celdaCabecera(rx, "Esfera");
        celdaCabecera(rx, "Cilindro");
        celdaCabecera(rx, "Eje");
        celdaCabecera(rx, colExtra);
        celda(rx, "OD", bold);
        celda(rx, texto(odEsf), normal);
        celda(rx, texto(odCil), normal);
        celda(rx, texto(odEje), normal);
        celda(rx, texto(odAdd), normal);
        celda(rx, "OI", bold);
        celda(rx, texto(oiEsf), normal);
        celda(rx, texto(oiCil), normal);
        celda(rx, texto(oiEje), normal);
        celda(rx, texto(oiAdd), normal);
        document.add(rx);
        espacio(document);
    }

    private void tablaRx3Col(Document document,
                             String odEsf, String odCil, String odEje,
                             String oiEsf, String oiCil, String oiEje) throws DocumentException {
        PdfPTable rx = new PdfPTable(4);
        rx.setWidthPercentage(100);
        celdaCabecera(rx, "");
        celdaCabecera(rx, "Esfera");
        celdaCabecera(rx, "Cilindro");
        celdaCabecera(rx, "Eje");
        celda(rx, "OD", bold);
        celda(rx, texto(odEsf), normal);
        celda(rx, texto(odCil), normal);
        celda(rx, texto(odEje), normal);
        celda(rx, "OI", bold);
        celda(rx, texto(oiEsf), normal);
        celda(rx, texto(oiCil), normal);
        celda(rx, texto(oiEje), normal);
        document.add(rx);
        espacio(document);
    }

    /**
     * Delegates to the shared branding signature block used by both full-size layouts.
     */
    private void firma(Document document) throws DocumentException {
        OpticaPdfBranding.agregarFirma(document);
    }

    /**
     * Section heading paragraph with 8 points of space above and 5 below.
     */
    private Paragraph seccion(String texto, Font font) {
        Paragraph p =
                new Paragraph(texto, font);

        p.setSpacingBefore(8);
        p.setSpacingAfter(5);

        return p;
    }

    /**
     * Compact heading in the fixed compact font, with 4 points above and 2 below.
     */
    private Paragraph seccionCompacta(String texto) {
        Paragraph p = new Paragraph(texto, subtituloCompacto);
        p.setSpacingBefore(4);
        p.setSpacingAfter(2);
        return p;
    }

    /**
     * Null text becomes an empty paragraph that still carries the 5-point bottom spacing.
     */
    private Paragraph parrafo(String texto, Font font) {
        Paragraph p =
                new Paragraph(
                        texto == null ? "" : texto,
                        font
                );

        p.setSpacingAfter(5);

        return p;
    }

    /**
     * A paragraph holding a single space, used as a blank-line gap between sections.
     */
    private void espacio(Document document) throws DocumentException {
        document.add(new Paragraph(" "));
    }

    /**
     * Regular body cell with 5-point padding and null shown as empty; each call fills the next
     * column of the table's current row.
     */
    private void celda(PdfPTable tabla, String texto, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(texto == null ? "" : texto, font));
        cell.setPadding(5);
        tabla.addCell(cell);
    }

    /**
     * Compact counterpart of celda with 3-point padding.
     */
    private void celdaCompacta(PdfPTable tabla, String texto, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(texto == null ? "" : texto, font));
        cell.setPadding(3);
        tabla.addCell(cell);
    }

    /**
     * Header cell: bold, centered, on a light blue-gray fill (RGB 230, 235, 245).
     */
    private void celdaCabecera(PdfPTable tabla, String texto) {
        PdfPCell cell =
                new PdfPCell(
                        new Phrase(
                                texto == null ? "" : texto,
                                bold
                        )
                );
        cell.setPadding(5);
        cell.setBackgroundColor(new Color(230, 235, 245));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        tabla.addCell(cell);
    }

    /**
     * Matches celdaCabecera but with the 8-point bold font and 3-point padding.
     */
    private void celdaCabeceraCompacta(PdfPTable tabla, String texto) {
        PdfPCell cell = new PdfPCell(new Phrase(texto == null ? "" : texto, boldCompacto));
        cell.setPadding(3);
        cell.setBackgroundColor(new Color(230, 235, 245));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        tabla.addCell(cell);
    }

    /**
     * A single space for false keeps a gap before the label, so an unchecked item reads "
     * Glicemia" and a checked one "X Glicemia".
     */
    private String check(boolean valor) {
        return valor ? "X" : " ";
    }

    /**
     * Formats an acuity value with av20Display and turns a "—" result into an empty string, so PDF
     * cells stay blank instead of showing a dash.
     */
    private String av20Pdf(String valor) {
        String display = OpticaFormatUtils.av20Display(valor);
        return "—".equals(display) ? "" : display;
    }

    /**
     * Null-safe toString used for almost every printed value; numbers, dates and times appear in
     * their toString form, e.g. a LocalDate as yyyy-MM-dd.
     */
    private String texto(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * Checked antecedents as one sentence in checkbox order, each followed by ", ", with the last
     * separator turned into "." by limpiarUltimaComa; e.g. tensión and glicemia give "Tensión
     * arterial, Glicemia.". With none checked the fixed sentence is returned.
     */
    private String listarAntecedentes(HistoriaClinica h) {

        StringBuilder sb =
                new StringBuilder();

        if (h.isQxTensionArterial())
            sb.append("Tensión arterial, ");

        if (h.isQxGlicemia())
            sb.append("Glicemia, ");

        if (h.isQxTiroides())
            sb.append("Tiroides, ");

        if (h.isQxColesterol())
            sb.append("Colesterol, ");

        if (h.isQxTrigliceridos())
            sb.append("Triglicéridos, ");

        if (h.isQxGastritis())
            sb.append("Gastritis, ");

        if (h.isQxRinitis())
            sb.append("Rinitis, ");

        if (h.isQxSinusitis())
            sb.append("Sinusitis, ");

        if (h.isQxCardiacos())
            sb.append("Cardíacos, ");

        if (h.isQxMalaCirculacion())
            sb.append("Mala circulación, ");

        return sb.length() == 0
                ? "Sin antecedentes registrados."
                : limpiarUltimaComa(sb.toString());
    }

    /**
     * Same pattern as listarAntecedentes for the eight symptom flags; e.g. only ardor gives
     * "Ardor.", none gives the fixed sentence.
     */
    private String listarMotivos(HistoriaClinica h) {

        StringBuilder sb =
                new StringBuilder();

        if (h.isMotivoMalaVision())
            sb.append("Mala visión, ");

        if (h.isMotivoArdor())
            sb.append("Ardor, ");

        if (h.isMotivoRasquina())
            sb.append("Rasquiña, ");

        if (h.isMotivoResequedad())
            sb.append("Resequedad, ");

        if (h.isMotivoLagrimas())
            sb.append("Lágrimas, ");

        if (h.isMotivoOjosRojos())
            sb.append("Ojos rojos, ");

        if (h.isMotivoCefaleas())
            sb.append("Cefaleas, ");

        if (h.isMotivoFotofobia())
            sb.append("Fotofobia, ");

        return sb.length() == 0
                ? "Sin síntomas registrados."
                : limpiarUltimaComa(sb.toString());
    }

    /**
     * Turns a trailing ", " into a period, so "A, B, " becomes "A, B."; null or blank input gives
     * "", and text without that ending is returned unchanged.
     */
    private String limpiarUltimaComa(String texto) {

        if (texto == null || texto.isBlank()) {

            return "";
        }

        if (texto.endsWith(", ")) {

            return texto.substring(
                    0,
                    texto.length() - 2
            ) + ".";
        }

        return texto;
    }
}

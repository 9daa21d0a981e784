/*
 * Fetches an invoice's official PDF from Alegra through AlegraApiClient and writes it to the
 * configured receipts folder. descargarYGuardar requires a synchronized invoice and a connected
 * configuration. It requests the invoice, extracts the PDF URL, downloads the bytes and saves them
 * under nombreArchivo. The result carries relative and public paths for links. The constructor
 * normalizes both configured paths so that later concatenation yields exactly one separator.
 */
package com.velrifen.velrifen.service.alegra;

import com.velrifen.velrifen.model.ConfiguracionAlegra;
import com.velrifen.velrifen.model.contabilidad.Factura;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Descarga el PDF de la factura electrónica desde Alegra y lo guarda como recibo local.
 */
@Service
public class AlegraFacturaPdfService {

    private final AlegraApiClient api;
    private final ConfiguracionAlegraService configService;
    private final String carpetaRecibos;
    private final String urlPublicaBase;

    public AlegraFacturaPdfService(
            AlegraApiClient api,
            ConfiguracionAlegraService configService,
            @Value("${app.uploads.recibos}") String carpetaRecibos,
            @Value("${app.public-url}") String urlPublicaBase) {
        this.api = api;
        this.configService = configService;
        // Example: "/data/recibos" becomes "/data/recibos/", while a value already ending in "/"
        // or "\" is kept.
        this.carpetaRecibos = carpetaRecibos.endsWith("/") || carpetaRecibos.endsWith("\\")
                ? carpetaRecibos : carpetaRecibos + "/";
        // A trailing "/" is removed because rutaRel below starts with "/".
        this.urlPublicaBase = urlPublicaBase.endsWith("/")
                ? urlPublicaBase.substring(0, urlPublicaBase.length() - 1) : urlPublicaBase;
    }

    /**
     * Relative web path, bare file name, and public URL built from urlPublicaBase.
     */
    public record PdfLocal(String rutaRelativa, String nombreArchivo, String urlPublica) {}

    /** Obtiene el PDF oficial de Alegra y lo guarda en la carpeta de recibos. */
    public PdfLocal descargarYGuardar(Factura factura) throws Exception {
        if (factura == null || !factura.isSincronizadaAlegra()) {
            throw new IllegalStateException("Primero emita la factura electrónica en Alegra.");
        }
        ConfiguracionAlegra cfg = configService.obtener();
        if (!cfg.estaConectado()) {
            throw new IllegalStateException("Configure Alegra (correo y token).");
        }

        AlegraApiClient.AlegraResponse res = api.obtenerFacturaConPdf(cfg, factura.getAlegraId());
        if (!res.ok()) {
            throw new IllegalStateException(res.error() != null
                    ? res.error() : "No se pudo consultar la factura en Alegra.");
        }

        // An empty result means Alegra has not produced the PDF yet, so the caller can retry
        // later.
        Optional<String> urlPdf = api.extraerUrlPdf(res.body());
        if (urlPdf.isEmpty()) {
            throw new IllegalStateException(
                    "Alegra aún no tiene el PDF listo. Espere unos segundos e intente de nuevo.");
        }

        byte[] bytes = api.descargarBytes(urlPdf.get());
        // Payloads under 100 bytes are rejected as empty or truncated instead of being saved.
        if (bytes == null || bytes.length < 100) {
            throw new IllegalStateException("El PDF de Alegra está vacío o incompleto.");
        }

        String nombre = nombreArchivo(factura);
        File dir = new File(carpetaRecibos);
        if (!dir.exists()) {
            // createDirectories also builds any missing parent folders.
            Files.createDirectories(dir.toPath());
        }
        File destino = new File(dir, nombre);
        // FileOutputStream overwrites an existing file, so downloading the same invoice again
        // replaces it.
        try (FileOutputStream out = new FileOutputStream(destino)) {
            out.write(bytes);
        }

        // The web prefix is fixed text and not derived from carpetaRecibos.
        String rutaRel = "/uploads/recibos/" + nombre;
        return new PdfLocal(rutaRel, nombre, urlPublicaBase + rutaRel);
    }

    public String nombreArchivo(Factura factura) {
        // Prefers the Alegra label over the invoice number. Example: "FE-12/3" becomes
        // "fe-alegra-FE-12_3.pdf", and with both values null the name is "fe-alegra-fe.pdf".
        String etiqueta = factura.getAlegraEtiqueta() != null ? factura.getAlegraEtiqueta() : factura.getNumero();
        String safe = etiqueta != null ? etiqueta.replaceAll("[^a-zA-Z0-9_-]", "_") : "fe";
        return "fe-alegra-" + safe + ".pdf";
    }

    public Path rutaLocal(String nombreArchivo) {
        // Resolves the name against the same folder descargarYGuardar writes to.
        return Path.of(carpetaRecibos, nombreArchivo);
    }
}

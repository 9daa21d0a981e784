/*
 * Renders a gift card as a PNG and stores it in the uploads folder. componer builds the canvas.
 * When TenantBranding.esCristal() is true it uses the classpath template as the background;
 * otherwise it paints a 1200x675 gradient with a title. It then layers on a translucent panel
 * holding the amount, recipient and sender, a QR code of the card code, and a CODE_128 barcode
 * with the code printed beneath. generarYGuardar writes the result to disk and returns its public
 * path.
 */
package com.velrifen.velrifen.service.giftcard;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.velrifen.velrifen.model.giftcard.GiftCard;
import com.velrifen.velrifen.tenant.TenantBranding;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
public class GiftCardImagenService {

    /**
     * Resolved once to an absolute, normalized path at construction, so later changes to the
     * working directory do not move where files land.
     */
    private final Path carpetaUploads;

    public GiftCardImagenService(@Value("${app.uploads.giftcards:./uploads/giftcards/}") String carpeta) {
        this.carpetaUploads = Paths.get(carpeta).toAbsolutePath().normalize();
    }

    /**
     * Each call recreates the folder if needed and names the file after the sanitized code, so
     * regenerating a card overwrites its earlier PNG. The returned prefix is fixed and does not
     * follow the configured folder. Any failure is rethrown as IllegalStateException with the
     * cause attached.
     */
    public String generarYGuardar(GiftCard card) {
        try {
            Files.createDirectories(carpetaUploads);
            BufferedImage imagen = componer(card);
            String nombre = sanitizarCodigo(card.getCodigo()) + ".png";
            Path destino = carpetaUploads.resolve(nombre);
            ImageIO.write(imagen, "PNG", destino.toFile());
            return "/uploads/giftcards/" + nombre;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo generar la imagen de la gift card: " + e.getMessage(), e);
        }
    }

    public BufferedImage componer(GiftCard card) throws Exception {
        BufferedImage plantilla = null;
        if (TenantBranding.esCristal()) {
            // A template that ImageIO cannot decode yields null, which sends the method into the
            // gradient fallback below.
            try (InputStream in = new ClassPathResource("static/img/giftcards/plantilla.png").getInputStream()) {
                plantilla = ImageIO.read(in);
            }
        }

        int w;
        int h;
        if (plantilla != null) {
            w = plantilla.getWidth();
            h = plantilla.getHeight();
        } else {
            w = 1200;
            h = 675;
        }

        // The canvas takes the template's size when there is one, so every position below is a
        // fraction of w and h rather than a fixed pixel.
        BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            if (plantilla != null) {
                g.drawImage(plantilla, 0, 0, null);
            } else {
                GradientPaint gp = new GradientPaint(0, 0, new Color(3, 21, 40), w, h, new Color(11, 50, 90));
                g.setPaint(gp);
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(245, 215, 110));
                // The title font scales with width but never drops below 22pt; at 1200px wide it
                // is 1200/28 = 42pt.
                g.setFont(new Font("SansSerif", Font.BOLD, Math.max(22, w / 28)));
                drawCentered(g, "Gift Card · " + TenantBranding.nombreOptica(), 0, (int) (h * 0.08), w);
            }

            // Panel central translúcido
            int panelX = (int) (w * 0.18);
            // For 1200x675 this gives panelX=216, panelY=54, panelW=624 and panelH=391, so the
            // panel spans 18% to 70% of the width.
            int panelY = (int) (h * 0.08);
            int panelW = (int) (w * 0.52);
            int panelH = (int) (h * 0.58);
            // Alpha 170 of 255 lets the template show through the panel.
            g.setColor(new Color(3, 21, 40, 170));
            g.fillRoundRect(panelX, panelY, panelW, panelH, 28, 28);

            String montoTxt = formatMonto(card.getMonto());
            g.setColor(new Color(245, 215, 110));
            g.setFont(new Font("SansSerif", Font.BOLD, Math.max(28, w / 14)));
            drawCentered(g, montoTxt, panelX, panelY + (int) (panelH * 0.18), panelW);

            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(14, w / 32)));
            String para = "Para: " + safe(card.getNombrePropietario());
            String de = "De: " + safe(card.getNombreRegalante());
            drawCentered(g, para, panelX, panelY + (int) (panelH * 0.32), panelW);
            drawCentered(g, de, panelX, panelY + (int) (panelH * 0.42), panelW);

            // The QR is capped by whichever panel side is tighter: min(237, 164) = 164 at
            // 1200x675. It is then centred horizontally: qrX = 216 + (624-164)/2 = 446, qrY = 54 +
            // 187 = 241.
            int qrSize = Math.min((int) (panelW * 0.38), (int) (panelH * 0.42));
            BufferedImage qr = generarQr(card.getCodigo(), qrSize);
            int qrX = panelX + (panelW - qrSize) / 2;
            int qrY = panelY + (int) (panelH * 0.48);
            g.setColor(Color.WHITE);
            // The white backing reaches 6px past the QR on every side so the code keeps a light
            // quiet zone over the dark panel.
            g.fillRoundRect(qrX - 6, qrY - 6, qrSize + 12, qrSize + 12, 12, 12);
            g.drawImage(qr, qrX, qrY, null);

            // Código de barras inferior
            int barW = (int) (w * 0.55);
            // At 1200x675, barW = 660 and barH = max(48, 67) = 67, so barX = (1200-660)/2 - 60 =
            // 210.
            int barH = Math.max(48, h / 10);
            BufferedImage barcode = generarBarcode(card.getCodigo(), barW, barH);
            int barX = (w - barW) / 2 - (int) (w * 0.05);
            // The barcode sits 8px under the panel (54+391+8 = 453) unless that is lower than h -
            // barH - 22% of h (675-67-148 = 460). Whichever is higher wins.
            int barY = Math.min(h - barH - (int) (h * 0.22), panelY + panelH + 8);
            g.setColor(new Color(255, 255, 255, 230));
            // The backing extends 28px below the bars to make room for the code text, whose
            // baseline is 18px under them.
            g.fillRoundRect(barX - 10, barY - 8, barW + 20, barH + 28, 14, 14);
            g.drawImage(barcode, barX, barY, null);
            g.setColor(new Color(3, 21, 40));
            g.setFont(new Font("SansSerif", Font.BOLD, Math.max(11, w / 45)));
            drawCentered(g, card.getCodigo(), barX - 10, barY + barH + 18, barW + 20);
        } finally {
            g.dispose();
        }
        return canvas;
    }

    /**
     * ZXing scales the matrix to size x size. Level M error correction and a 1-module margin keep
     * the modules large within the small square.
     */
    private BufferedImage generarQr(String texto, int size) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(texto, BarcodeFormat.QR_CODE, size, size, hints);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }

    private BufferedImage generarBarcode(String texto, int width, int height) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(texto, BarcodeFormat.CODE_128, width, height, hints);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }

    /**
     * Centres text inside [x, x+width] with 8px padding per side. While the text is too wide, each
     * pass drops two characters and appends a one-character ellipsis, a net loss of one. The loop
     * stops at 3 characters, so very narrow widths can still overflow to the left of x.
     */
    private void drawCentered(Graphics2D g, String text, int x, int baselineY, int width) {
        if (text == null) {
            text = "";
        }
        FontMetrics fm = g.getFontMetrics();
        String t = text;
        while (fm.stringWidth(t) > width - 16 && t.length() > 3) {
            t = t.substring(0, t.length() - 2) + "…";
        }
        int tx = x + (width - fm.stringWidth(t)) / 2;
        g.drawString(t, tx, baselineY);
    }

    /**
     * Rounds half-up to whole units and groups thousands with dots: 50000.5 becomes "$50.001". A
     * null amount prints "$0".
     */
    private String formatMonto(BigDecimal monto) {
        BigDecimal m = monto != null ? monto.setScale(0, java.math.RoundingMode.HALF_UP) : BigDecimal.ZERO;
        DecimalFormatSymbols sym = new DecimalFormatSymbols(new Locale("es", "CO"));
        sym.setGroupingSeparator('.');
        DecimalFormat df = new DecimalFormat("#,###", sym);
        return "$" + df.format(m);
    }

    private String safe(String s) {
        return s != null ? s.trim() : "";
    }

    /**
     * Any character other than a letter, digit, underscore or hyphen becomes "_", so "GC 12/3"
     * gives "GC_12_3" and the file name cannot contain path separators or dots.
     */
    private String sanitizarCodigo(String codigo) {
        return codigo == null ? "gift" : codigo.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}

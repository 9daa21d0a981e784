/*
 * Stores an uploaded logo for an optica on disk under the configured tenants directory and saves
 * its public path on the optica. The file goes to <dir>/<slug>/logo.<ext>, replacing any earlier
 * file with the same extension. An empty upload, an unknown optica or a disallowed extension is
 * rejected with IllegalArgumentException.
 */
package com.velrifen.velrifen.service.saas;

import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class OpticaLogoService {

    private static final Set<String> EXT_OK = Set.of("png", "jpg", "jpeg", "webp", "svg");

    private final OpticaSaasRepository opticaRepository;
    private final Path tenantsDir;

    /**
     * When the property is unset, this defaults to ./uploads/tenants/, relative to the working
     * directory.
     */
    public OpticaLogoService(OpticaSaasRepository opticaRepository,
                               @Value("${app.uploads.tenants:./uploads/tenants/}") String tenantsDir) {
        this.opticaRepository = opticaRepository;
        this.tenantsDir = Path.of(tenantsDir);
    }

    @Transactional
    public OpticaSaas guardarLogo(Long opticaId, MultipartFile file) throws IOException {
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("Selecciona un archivo de logo");
        }
        OpticaSaas o = opticaRepository.findById(opticaId)
                .orElseThrow(() -> new IllegalArgumentException("Óptica no encontrada"));

        // Without a client filename, the upload is treated as PNG.
        String original = file.getOriginalFilename() != null ? file.getOriginalFilename() : "logo.png";
        String ext = extension(original);
        if (!EXT_OK.contains(ext)) {
            throw new IllegalArgumentException("Formato no permitido. Usa PNG, JPG, WEBP o SVG");
        }

        Path dir = tenantsDir.resolve(o.getSlug());
        Files.createDirectories(dir);
        // Uploading a JPG after a PNG leaves logo.png on disk; only logoPath moves to the new
        // file.
        Path dest = dir.resolve("logo." + ext);
        Files.copy(file.getInputStream(), dest, StandardCopyOption.REPLACE_EXISTING);
        // The stored path always uses the /uploads/tenants/ prefix, whatever tenantsDir is set to.
        o.setLogoPath("/uploads/tenants/" + o.getSlug() + "/logo." + ext);
        return opticaRepository.save(o);
    }

    /**
     * Takes the text after the last dot, lower-cased. "Marca.JPG" gives jpg and "logo" gives png.
     * "logo." gives an empty string, which fails the allow-list.
     */
    private static String extension(String name) {
        int i = name.lastIndexOf('.');
        if (i < 0) {
            return "png";
        }
        return name.substring(i + 1).toLowerCase(Locale.ROOT);
    }
}

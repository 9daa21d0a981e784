/*
 * At startup, makes sure a tenant row exists for the configured slug, except when the instance
 * runs as edge, where it does nothing. The slug falls back to "cristal", is normalized, and is
 * looked up ignoring case, so repeated starts never insert a second row for it.
 */
package com.velrifen.velrifen.sync;

import com.velrifen.velrifen.sync.model.TenantOptica;
import com.velrifen.velrifen.sync.repo.TenantOpticaRepository;

import java.time.Instant;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class TenantOpticaInitializer implements CommandLineRunner {

    private final TenantOpticaRepository tenantRepository;
    private final SoftOpticaRuntimeProperties props;

    public TenantOpticaInitializer(TenantOpticaRepository tenantRepository, SoftOpticaRuntimeProperties props) {
        this.tenantRepository = tenantRepository;
        this.props = props;
    }

    @Override
    public void run(String... args) {
        if (props.isEdge()) {
            return;
        }
        String slug = props.getTenantSlug();
        // Unset, blank or the placeholder "pendiente" (any case) all fall back to the fixed slug
        // "cristal".
        if (slug == null || slug.isBlank() || "pendiente".equalsIgnoreCase(slug)) {
            slug = "cristal";
        }
        // Trimming and lowercasing before both the lookup and the save keeps stored slugs in one
        // form, so " Norte " is checked and stored as "norte".
        final String slugFinal = slug.trim().toLowerCase();
        if (tenantRepository.findBySlugIgnoreCase(slugFinal).isPresent()) {
            return;
        }
        TenantOptica t = new TenantOptica();
        t.setSlug(slugFinal);
        // Without a configured shop name the commercial name is built from the slug, so slug
        // "norte" gives "Óptica norte".
        t.setNombreComercial(props.getNombreOptica() != null && !props.getNombreOptica().isBlank()
                ? props.getNombreOptica()
                : "Óptica " + slugFinal);
        t.setActivo(true);
        t.setFechaAlta(Instant.now());
        tenantRepository.save(t);
    }
}

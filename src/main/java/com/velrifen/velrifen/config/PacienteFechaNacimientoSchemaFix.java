/*
 * Adds a nullable DATE column fecha_nacimiento to the paciente table at startup. It does this
 * first in the database behind the injected JdbcTemplate, then in each tenant database listed in
 * the OpticaSaas catalogue. The tenant loop runs inside TenantContext.withMaster, gets a
 * DataSource per tenant from TenantRoutingDataSource, and applies the same check-then-alter step
 * to each. Errors never stop startup: a failing tenant is logged and skipped, and a failing check
 * or ALTER is logged only at debug level.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;
import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.tenant.TenantRoutingDataSource;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Añade la columna {@code fecha_nacimiento} a las tablas {@code paciente} de cada
 * webapp (maestra y cada tenant) si aún no existe.
 */
@Component
@Order(13)
public class PacienteFechaNacimientoSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(PacienteFechaNacimientoSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public PacienteFechaNacimientoSchemaFix(JdbcTemplate jdbcTemplate,
                                            OpticaSaasRepository opticaSaasRepository,
                                            TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        // The main database is handled before the catalogue is read, so it is changed even if the
        // tenant loop fails.
        ampliar(jdbcTemplate);
        try {
            TenantContext.withMaster(() -> {
                for (OpticaSaas o : opticaSaasRepository.findAll()) {
                    String slug = o.getSlug();
                    // A tenant with no slug, or with the slug cristal (any case, surrounding
                    // spaces ignored), is skipped.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = o.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // With no stored database name, one is derived from the slug: for example
                        // " Optica-Norte " gives softoptica_optica_norte.
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // Only names made of letters, digits and underscores that start with
                    // softoptica_ go on to get a DataSource; other tenants are skipped without a
                    // log entry.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    // Each tenant has its own try, so one unreachable database logs a warning and
                    // the loop continues with the next tenant.
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(
                                slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("PacienteFechaNacimientoSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("PacienteFechaNacimientoSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void ampliar(JdbcTemplate jdbc) {
        try {
            Integer n = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.COLUMNS\n" +
                    "WHERE TABLE_SCHEMA = DATABASE()\n" +
                    "  AND TABLE_NAME = 'paciente'\n" +
                    "  AND COLUMN_NAME = 'fecha_nacimiento'\n",
                    Integer.class);
            // A count of zero means the column is absent, while a null count leaves the table
            // untouched; running again after the column exists changes nothing.
            if (n != null && n == 0) {
                jdbc.execute("ALTER TABLE paciente ADD COLUMN fecha_nacimiento DATE NULL");
                log.info("Columna fecha_nacimiento añadida en {}", currentDb(jdbc));
            }
        } catch (Exception ignore) {
            log.debug("fecha_nacimiento: {}", ignore.getMessage());
        }
    }

    /**
     * Used only for log text; it falls back to ? when the database name cannot be read.
     */
    private String currentDb(JdbcTemplate jdbc) {
        try {
            return jdbc.queryForObject("SELECT DATABASE()", String.class);
        } catch (Exception e) {
            return "?";
        }
    }
}

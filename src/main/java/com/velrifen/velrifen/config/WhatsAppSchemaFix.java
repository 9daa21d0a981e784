/*
 * At startup, makes sure configuracion_whatsapp has the plantilla_cita and plantilla_listo_optica
 * columns and turns the enum tipo and estado columns of envio_whatsapp into VARCHAR. It does this
 * first in the main database and then in each óptica's own database. The óptica list is read
 * inside TenantContext.withMaster, and each tenant database gets its own JdbcTemplate built from
 * the routing data source. Every change checks information_schema first, so a rerun alters
 * nothing. Errors are logged at each level, so one failing database does not stop the others.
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
 * Aplica el parche de columnas de WhatsApp en la BD principal y en las BD softoptica_* de cada óptica.
 */
@Component
@Order(7)
public class WhatsAppSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(WhatsAppSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public WhatsAppSchemaFix(JdbcTemplate jdbcTemplate,
                             OpticaSaasRepository opticaSaasRepository,
                             TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        // The main database is patched before the tenant loop, and ampliar catches its own errors,
        // so a failure here does not block the tenants.
        ampliar(jdbcTemplate);

        try {
            TenantContext.withMaster(() -> {
                for (OpticaSaas optica : opticaSaasRepository.findAll()) {
                    String slug = optica.getSlug();
                    // Rows with a null slug, and the slug "cristal" in any letter case, are
                    // skipped.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // Without a stored name, the name is derived from the slug: " Mi-Optica "
                        // becomes "softoptica_mi_optica".
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // Only names made of letters, digits and underscores that start with
                    // softoptica_ are used. A stored name such as "softoptica_mi-optica" is
                    // skipped, and no tenant data source is created for it.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(
                                slug.trim().toLowerCase(),
                                bd
                        );
                        // The per-óptica catch logs the failure and moves on to the next óptica.
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("WhatsAppSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            // This outer catch handles failures from the lookup itself, for example if findAll
            // fails.
            log.warn("WhatsAppSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void ampliar(JdbcTemplate jdbc) {
        addColumnIfMissing(jdbc, "plantilla_cita",
                "ALTER TABLE configuracion_whatsapp ADD COLUMN plantilla_cita VARCHAR(800) NULL");
        addColumnIfMissing(jdbc, "plantilla_listo_optica",
                "ALTER TABLE configuracion_whatsapp ADD COLUMN plantilla_listo_optica VARCHAR(1000) NULL");

        try {
            // Returns the column type from the first row, or null when the table or column does
            // not exist, and null skips the conversion.
            String tipo = jdbc.query(
                    "SELECT COLUMN_TYPE FROM information_schema.COLUMNS\n" +
                            "WHERE TABLE_SCHEMA = DATABASE()\n" +
                            "  AND TABLE_NAME = 'envio_whatsapp'\n" +
                            "  AND COLUMN_NAME = 'tipo'\n",
                    rs -> rs.next() ? rs.getString(1) : null);
            // COLUMN_TYPE reads like "enum(...)" while the column is still an enum. After the
            // conversion it no longer matches, so this becomes a no-op. estado is altered only
            // when tipo is an enum and is never checked on its own.
            if (tipo != null && tipo.toLowerCase().startsWith("enum")) {
                jdbc.execute("ALTER TABLE envio_whatsapp MODIFY COLUMN tipo VARCHAR(40) NULL");
                jdbc.execute("ALTER TABLE envio_whatsapp MODIFY COLUMN estado VARCHAR(20) NULL");
                log.info("envio_whatsapp.tipo/estado → VARCHAR en {}", currentDb(jdbc));
            }
        } catch (Exception e) {
            log.debug("envio_whatsapp: {}", e.getMessage());
        }
    }

    /**
     * COUNT(*) always returns one row, and 0 means the column is missing, so the DDL runs at most
     * once per database. Errors are logged only at debug level.
     */
    private void addColumnIfMissing(JdbcTemplate jdbc, String column, String ddl) {
        try {
            Integer n = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.COLUMNS\n" +
                            "WHERE TABLE_SCHEMA = DATABASE()\n" +
                            "  AND TABLE_NAME = 'configuracion_whatsapp'\n" +
                            "  AND COLUMN_NAME = ?\n",
                    Integer.class, column);
            if (n != null && n == 0) {
                jdbc.execute(ddl);
                log.info("Columna {} añadida en {}", column, currentDb(jdbc));
            }
        } catch (Exception e) {
            log.debug("{}: {}", column, e.getMessage());
        }
    }

    /**
     * The "?" fallback is used only in log messages.
     */
    private String currentDb(JdbcTemplate jdbc) {
        try {
            return jdbc.queryForObject("SELECT DATABASE()", String.class);
        } catch (Exception e) {
            return "?";
        }
    }
}

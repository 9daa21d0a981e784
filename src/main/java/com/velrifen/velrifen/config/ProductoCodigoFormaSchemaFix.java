/*
 * Adds a nullable codigo_forma column to the producto table, in the default database and then in
 * every registered tenant database that passes the name checks. run calls ampliar on the injected
 * JdbcTemplate. Then, under TenantContext.withMaster, it reads all OpticaSaas rows, resolves each
 * database name, gets a DataSource from TenantRoutingDataSource and calls ampliar on a
 * JdbcTemplate built over it. The information_schema check makes each call a no-op once the column
 * is present.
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
 * Añade la columna {@code codigo_forma} a la tabla {@code producto}.
 * Idempotente: solo actúa si la columna no existe.
 */
@Component
@Order(15) // tras ProductoCodigoColorSchemaFix (14)
public class ProductoCodigoFormaSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ProductoCodigoFormaSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public ProductoCodigoFormaSchemaFix(JdbcTemplate jdbcTemplate,
                                         OpticaSaasRepository opticaSaasRepository,
                                         TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        ampliar(jdbcTemplate);
        try {
            TenantContext.withMaster(() -> {
                for (OpticaSaas optica : opticaSaasRepository.findAll()) {
                    String slug = optica.getSlug();
                    // Skips rows with a null slug and the slug "cristal", compared after trimming
                    // and ignoring case.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) continue;
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // A missing or blank stored name is derived from the slug: trimmed,
                        // lowercased, dashes turned into underscores and the prefix added, so
                        // "Lente-Sur" yields "softoptica_lente_sur".
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // Names containing anything other than letters, digits and underscores, or
                    // lacking the prefix, are passed over silently, whether they were stored or
                    // derived.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) continue;
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(
                                slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("ProductoCodigoFormaSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("ProductoCodigoFormaSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void ampliar(JdbcTemplate jdbc) {
        try {
            Integer n = jdbc.queryForObject("""
                    SELECT COUNT(*) FROM information_schema.COLUMNS
                    WHERE TABLE_SCHEMA = DATABASE()
                      AND TABLE_NAME = 'producto'
                      AND COLUMN_NAME = 'codigo_forma'
                    """, Integer.class);
            // Only an exact zero triggers the ALTER; a null count is treated as nothing to do.
            if (n != null && n == 0) {
                jdbc.execute("ALTER TABLE producto ADD COLUMN codigo_forma VARCHAR(80) NULL");
                log.info("Columna codigo_forma añadida en {}", currentDb(jdbc));
            }
        } catch (Exception e) {
            // Any error, for instance when producto does not exist in that database, is swallowed
            // after a debug log.
            log.debug("codigo_forma: {}", e.getMessage());
        }
    }

    private String currentDb(JdbcTemplate jdbc) {
        // Falls back to "?" so that logging the database name cannot fail.
        try { return jdbc.queryForObject("SELECT DATABASE()", String.class); }
        catch (Exception e) { return "?"; }
    }
}

/*
 * Adds two nullable TEXT columns to historia_clinica when they are missing, then copies values
 * from a legacy cie11diagnosticos column into cie11_diagnosticos. It does this first on the main
 * database and then on each tenant database listed in the OpticaSaas repository. run applies
 * ampliar to the injected JdbcTemplate, walks the tenants inside TenantContext.withMaster, and
 * applies ampliar through a JdbcTemplate built on each tenant data source. Failures are only
 * logged and never stop startup. Order 16 places it after the order-6 runner and before the
 * order-25 import.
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

@Component
@Order(16)
public class Cie11SchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(Cie11SchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public Cie11SchemaFix(JdbcTemplate jdbcTemplate,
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
                    // Tenants with no slug, and the slug cristal in any letter case, are skipped,
                    // so no data source is opened for them.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) continue;
                    String bd = optica.getNombreBd();
                    // When no database name is stored, it is derived from the slug: " Mi-Optica "
                    // becomes softoptica_mi_optica.
                    if (bd == null || bd.isBlank()) bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    // Only names made solely of letters, digits and underscores that also begin
                    // with softoptica_ are used; any other name is skipped without a log line.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) continue;
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("Cie11SchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("Cie11SchemaFix tenants: {}", e.getMessage());
        }
    }

    /**
     * Steps must run in this order: both columns are ensured first, and the copy runs only when
     * the legacy and new diagnosis columns are both present.
     */
    private void ampliar(JdbcTemplate jdbc) {
        addColumn(jdbc, "cie11_diagnosticos",
                "ALTER TABLE historia_clinica ADD COLUMN cie11_diagnosticos TEXT NULL");
        addColumn(jdbc, "antecedentes_cie11",
                "ALTER TABLE historia_clinica ADD COLUMN antecedentes_cie11 TEXT NULL");
        try {
            Integer sinGuion = jdbc.queryForObject(
                    """
                    SELECT COUNT(*) FROM information_schema.COLUMNS
                    WHERE TABLE_SCHEMA = DATABASE()
                      AND TABLE_NAME = 'historia_clinica'
                      AND COLUMN_NAME = 'cie11diagnosticos'
                    """, Integer.class);
            Integer conGuion = jdbc.queryForObject(
                    """
                    SELECT COUNT(*) FROM information_schema.COLUMNS
                    WHERE TABLE_SCHEMA = DATABASE()
                      AND TABLE_NAME = 'historia_clinica'
                      AND COLUMN_NAME = 'cie11_diagnosticos'
                    """, Integer.class);
            if (sinGuion != null && sinGuion > 0 && conGuion != null && conGuion > 0) {
                // Fills only null or empty new values from non-empty legacy values, so rerunning
                // on later startups never overwrites data already in the new column.
                jdbc.execute("""
                        UPDATE historia_clinica
                        SET cie11_diagnosticos = cie11diagnosticos
                        WHERE (cie11_diagnosticos IS NULL OR cie11_diagnosticos = '')
                          AND cie11diagnosticos IS NOT NULL AND cie11diagnosticos <> ''
                        """);
            }
        } catch (Exception e) {
            // Copy failures are logged at debug level only and do not reach normal logs.
            log.debug("migración cie11diagnosticos: {}", e.getMessage());
        }
    }

    /**
     * The existence check is fixed to historia_clinica in the current schema, so ddl must alter
     * that same table and add the column named in column; a null count runs nothing.
     */
    private void addColumn(JdbcTemplate jdbc, String column, String ddl) {
        try {
            Integer n = jdbc.queryForObject(
                    """
                    SELECT COUNT(*) FROM information_schema.COLUMNS
                    WHERE TABLE_SCHEMA = DATABASE()
                      AND TABLE_NAME = 'historia_clinica'
                      AND COLUMN_NAME = ?
                    """, Integer.class, column);
            if (n != null && n == 0) {
                jdbc.execute(ddl);
                log.info("Columna historia_clinica.{} añadida", column);
            }
        } catch (Exception e) {
            log.warn("No se pudo asegurar columna {}: {}", column, e.getMessage());
        }
    }
}

/*
 * At startup, adds garantia_venta.parte_trabajo_id and creates the garantia_uso table. It works on
 * the injected JdbcTemplate first, then on each tenant database listed by OpticaSaasRepository.
 * run performs the tenant loop, ampliar groups the two changes, and addColumnIfMissing checks
 * information_schema before altering. Both steps are repeatable on every startup, and @Order(18)
 * runs this after DeudaExternaSchemaFix and before the runners ordered 19.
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
 * Columnas/tablas de garantías en cada BD tenant.
 */
@Component
@Order(18)
public class GarantiaSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(GarantiaSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public GarantiaSchemaFix(JdbcTemplate jdbcTemplate,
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
                    // A null slug, or cristal ignoring letter case and whitespace, means the
                    // tenant is skipped.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // A blank or missing stored name is replaced by the prefix plus the
                        // lowercased slug, with hyphens turned into underscores, so slug a-b ends
                        // in a_b.
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    try {
                        DataSource ds = routingDataSource
                                .getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("GarantiaSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("GarantiaSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void ampliar(JdbcTemplate jdbc) {
        // Each of the two steps catches its own errors, so a failure adding the column still lets
        // the table creation run.
        addColumnIfMissing(jdbc, "garantia_venta", "parte_trabajo_id",
                "ALTER TABLE garantia_venta ADD COLUMN parte_trabajo_id BIGINT NULL");
        try {
            // If garantia_uso already exists, IF NOT EXISTS leaves it unchanged. Errors here go
            // only to the debug log, so a failed creation is easy to miss at normal log levels.
            jdbc.execute("""
                    CREATE TABLE IF NOT EXISTS garantia_uso (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        garantia_venta_id BIGINT NOT NULL,
                        fecha DATE NOT NULL,
                        fecha_hora DATETIME NOT NULL,
                        motivo VARCHAR(500) NOT NULL,
                        revision TEXT NOT NULL,
                        usuario_id BIGINT NULL,
                        estado VARCHAR(30) NOT NULL
                    )
                    """);
        } catch (Exception e) {
            log.debug("garantia_uso: {}", e.getMessage());
        }
    }

    /**
     * Counts matching columns in the current schema for the given table, and only a count of
     * exactly zero runs the DDL. A missing table also gives zero, so the ALTER then fails and the
     * error is logged at debug level.
     */
    private void addColumnIfMissing(JdbcTemplate jdbc, String table, String column, String ddl) {
        try {
            Integer n = jdbc.queryForObject("""
                    SELECT COUNT(*) FROM information_schema.COLUMNS
                    WHERE TABLE_SCHEMA = DATABASE()
                      AND TABLE_NAME = ?
                      AND COLUMN_NAME = ?
                    """, Integer.class, table, column);
            if (n != null && n == 0) {
                jdbc.execute(ddl);
                log.info("Columna {}.{} añadida", table, column);
            }
        } catch (Exception e) {
            log.debug("{}.{}: {}", table, column, e.getMessage());
        }
    }
}

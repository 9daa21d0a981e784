/*
 * At startup, creates the deuda_externa_movimiento table and widens movimiento_contable.tipo from
 * an ENUM to VARCHAR(40). It works on the injected JdbcTemplate first, then on each tenant
 * database found through OpticaSaasRepository. run walks the tenants, ampliar holds both
 * repeatable steps, and currentDb only names the schema in a log line. @Order(15) runs it before
 * the runners in this package ordered 18 and 19, and errors are logged without stopping startup.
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
 * Tabla deuda_externa_movimiento y movimiento_contable.tipo en cada BD tenant.
 */
@Component
@Order(15)
public class DeudaExternaSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(DeudaExternaSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public DeudaExternaSchemaFix(JdbcTemplate jdbcTemplate,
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
            // Tenants are listed inside TenantContext.withMaster. The callback returns null
            // because the loop has no result, and an exception from the lookup itself lands in the
            // outer catch.
            TenantContext.withMaster(() -> {
                for (OpticaSaas optica : opticaSaasRepository.findAll()) {
                    String slug = optica.getSlug();
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // Names with characters other than letters, digits and underscore, or without
                    // the required prefix, are skipped without a log entry.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    try {
                        DataSource ds = routingDataSource
                                .getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("DeudaExternaSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("DeudaExternaSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void ampliar(JdbcTemplate jdbc) {
        try {
            // CREATE TABLE IF NOT EXISTS makes this step repeatable; an existing table with a
            // different layout is left as it is.
            jdbc.execute("""
                    CREATE TABLE IF NOT EXISTS deuda_externa_movimiento (
                      id BIGINT AUTO_INCREMENT PRIMARY KEY,
                      tipo VARCHAR(20) NOT NULL,
                      importe DECIMAL(14,2) NOT NULL,
                      fecha DATE NOT NULL,
                      fecha_hora DATETIME(6) NOT NULL,
                      concepto VARCHAR(255) NULL,
                      notas TEXT NULL,
                      usuario_id BIGINT NULL,
                      movimiento_contable_id BIGINT NULL
                    )
                    """);
        } catch (Exception e) {
            log.warn("deuda_externa_movimiento: {}", e.getMessage());
        }
        try {
            // The extractor returns null when the column does not exist, so a database without
            // movimiento_contable.tipo is left unchanged.
            String columnType = jdbc.query("""
                            SELECT COLUMN_TYPE FROM information_schema.COLUMNS
                            WHERE TABLE_SCHEMA = DATABASE()
                              AND TABLE_NAME = 'movimiento_contable'
                              AND COLUMN_NAME = 'tipo'
                            """,
                    rs -> rs.next() ? rs.getString(1) : null);
            // Only an enum type is converted, for example enum('A','B') becomes VARCHAR(40) NULL,
            // which also makes the column nullable. After that the check fails on later startups,
            // so the ALTER runs at most once per database.
            if (columnType != null && columnType.toLowerCase().startsWith("enum")) {
                jdbc.execute("ALTER TABLE movimiento_contable MODIFY COLUMN tipo VARCHAR(40) NULL");
                log.info("movimiento_contable.tipo ampliado a VARCHAR en {}", currentDb(jdbc));
            }
        } catch (Exception e) {
            log.debug("tipo movimiento_contable: {}", e.getMessage());
        }
    }

    /**
     * Returns the current schema name for the log, or ? when the query fails, so the log call
     * itself cannot throw.
     */
    private String currentDb(JdbcTemplate jdbc) {
        try {
            return jdbc.queryForObject("SELECT DATABASE()", String.class);
        } catch (Exception e) {
            return "?";
        }
    }
}

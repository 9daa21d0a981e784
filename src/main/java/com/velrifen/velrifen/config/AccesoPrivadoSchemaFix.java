/*
 * Adds the four private-access token columns to the saas_optica table in the master database when
 * they are missing. It runs as a startup runner at order 13. It goes through JdbcTemplate rather
 * than entity mappings, and each column is checked and added on its own. Re-running it on an
 * up-to-date schema only runs the four information_schema lookups.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.tenant.TenantRoutingDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Asegura columnas del Acceso Probador Privado en {@code saas_optica} (BD master).
 */
@Component
@Order(13)
public class AccesoPrivadoSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(AccesoPrivadoSchemaFix.class);

    private final TenantRoutingDataSource routingDataSource;

    public AccesoPrivadoSchemaFix(TenantRoutingDataSource routingDataSource) {
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        // The template is built on the master pool from the routing data source, so the tenant a
        // request would select plays no part and the DDL always reaches the master catalog.
        JdbcTemplate jdbc = new JdbcTemplate(routingDataSource.getMaster());
        addColumnIfMissing(jdbc, "saas_optica", "token_acceso_privado",
                "ALTER TABLE saas_optica ADD COLUMN token_acceso_privado VARCHAR(64) NULL");
        addColumnIfMissing(jdbc, "saas_optica", "token_acceso_privado_activo",
                "ALTER TABLE saas_optica ADD COLUMN token_acceso_privado_activo BIT(1) NOT NULL DEFAULT 0");
        addColumnIfMissing(jdbc, "saas_optica", "token_acceso_privado_fecha",
                "ALTER TABLE saas_optica ADD COLUMN token_acceso_privado_fecha DATETIME NULL");
        addColumnIfMissing(jdbc, "saas_optica", "token_acceso_privado_modulos",
                "ALTER TABLE saas_optica ADD COLUMN token_acceso_privado_modulos VARCHAR(255) NULL DEFAULT 'probador'");
    }

    /**
     * Counts the column in information_schema for the schema returned by DATABASE() and runs the
     * given ALTER only when the count is zero. The table and column arguments must match the names
     * inside the DDL, because only the DDL changes the schema.
     */
    private void addColumnIfMissing(JdbcTemplate jdbc, String table, String column, String ddl) {
        try {
            Integer n = jdbc.queryForObject("""
                    SELECT COUNT(*) FROM information_schema.COLUMNS
                    WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?
                    """, Integer.class, table, column);
            if (n != null && n == 0) {
                jdbc.execute(ddl);
                log.info("AccesoPrivadoSchemaFix: añadida columna {}.{}", table, column);
            }
        } catch (Exception e) {
            log.warn("AccesoPrivadoSchemaFix {}.{}: {}", table, column, e.getMessage());
        }
    }
}

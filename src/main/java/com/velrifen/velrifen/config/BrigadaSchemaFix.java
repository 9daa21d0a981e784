/*
 * Creates the brigada_recurrente and brigada_excepcion tables at startup (order 14). It does this
 * first through the injected JdbcTemplate and then once for each optica listed in the SaaS
 * catalog. The catalog is read inside TenantContext.withMaster. For each optica, a database name
 * is taken or derived from its slug and checked, and a tenant data source is obtained from the
 * routing data source. The same ampliar routine is then run on that data source. Errors are logged
 * per database and per table, so one failing tenant or table does not block the others or startup.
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
 * Creates the brigada tables in the default database and in each tenant database.
 */
@Component
@Order(14)
public class BrigadaSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(BrigadaSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public BrigadaSchemaFix(JdbcTemplate jdbcTemplate,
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
            // The callback returns null only because withMaster expects a value-returning lambda.
            // Any exception that escapes it, such as a failing findAll, is caught below and ends
            // the tenant pass with one warning.
            TenantContext.withMaster(() -> {
                for (OpticaSaas optica : opticaSaasRepository.findAll()) {
                    String slug = optica.getSlug();
                    // Rows with no slug are skipped, and so is the slug "cristal" in any case and
                    // with surrounding spaces; ampliar is not called for those opticas.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // A blank database name is derived from the slug. For example, slug "
                        // Mi-Optica " becomes "softoptica_mi_optica": it is trimmed, lower-cased
                        // and has hyphens replaced by underscores.
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // The name is used to build a data source, so only names made of letters,
                    // digits and underscores that start with "softoptica_" get through. For
                    // example, a stored name "otra_bd" or "softoptica-x" is skipped silently.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(
                                slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("BrigadaSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("BrigadaSchemaFix tenants: {}", e.getMessage());
        }
    }

    /**
     * Each table is tried first with a foreign key to sucursal. If that statement fails, for
     * example because sucursal is missing in that database, it is retried without the constraint.
     * IF NOT EXISTS makes later runs no-ops once a table exists.
     */
    private void ampliar(JdbcTemplate jdbc) {
        try {
            jdbc.execute("""
                    CREATE TABLE IF NOT EXISTS brigada_recurrente (
                      id BIGINT AUTO_INCREMENT PRIMARY KEY,
                      sucursal_id BIGINT NULL,
                      lunes BIT(1) NOT NULL DEFAULT 0,
                      martes BIT(1) NOT NULL DEFAULT 0,
                      miercoles BIT(1) NOT NULL DEFAULT 0,
                      jueves BIT(1) NOT NULL DEFAULT 0,
                      viernes BIT(1) NOT NULL DEFAULT 0,
                      sabado BIT(1) NOT NULL DEFAULT 0,
                      hora_desde TIME NOT NULL,
                      hora_hasta TIME NOT NULL,
                      activo BIT(1) NOT NULL DEFAULT 1,
                      CONSTRAINT fk_brigada_rec_sucursal FOREIGN KEY (sucursal_id) REFERENCES sucursal(id)
                    )
                    """);
        } catch (Exception e) {
            log.debug("brigada_recurrente: {}", e.getMessage());
            try {
                jdbc.execute("""
                        CREATE TABLE IF NOT EXISTS brigada_recurrente (
                          id BIGINT AUTO_INCREMENT PRIMARY KEY,
                          sucursal_id BIGINT NULL,
                          lunes BIT(1) NOT NULL DEFAULT 0,
                          martes BIT(1) NOT NULL DEFAULT 0,
                          miercoles BIT(1) NOT NULL DEFAULT 0,
                          jueves BIT(1) NOT NULL DEFAULT 0,
                          viernes BIT(1) NOT NULL DEFAULT 0,
                          sabado BIT(1) NOT NULL DEFAULT 0,
                          hora_desde TIME NOT NULL,
                          hora_hasta TIME NOT NULL,
                          activo BIT(1) NOT NULL DEFAULT 1
                        )
                        """);
            } catch (Exception e2) {
                log.warn("No se pudo crear brigada_recurrente en {}: {}", currentDb(jdbc), e2.getMessage());
            }
        }
        // In MySQL, rows whose sucursal_id is NULL do not collide under the (fecha, sucursal_id)
        // unique key, so several such rows may share a date.
        try {
            jdbc.execute("""
                    CREATE TABLE IF NOT EXISTS brigada_excepcion (
                      id BIGINT AUTO_INCREMENT PRIMARY KEY,
                      fecha DATE NOT NULL,
                      sucursal_id BIGINT NULL,
                      UNIQUE KEY uk_brigada_exc_fecha_sede (fecha, sucursal_id),
                      CONSTRAINT fk_brigada_exc_sucursal FOREIGN KEY (sucursal_id) REFERENCES sucursal(id)
                    )
                    """);
        } catch (Exception e) {
            log.debug("brigada_excepcion: {}", e.getMessage());
            try {
                jdbc.execute("""
                        CREATE TABLE IF NOT EXISTS brigada_excepcion (
                          id BIGINT AUTO_INCREMENT PRIMARY KEY,
                          fecha DATE NOT NULL,
                          sucursal_id BIGINT NULL,
                          UNIQUE KEY uk_brigada_exc_fecha_sede (fecha, sucursal_id)
                        )
                        """);
            } catch (Exception e2) {
                log.warn("No se pudo crear brigada_excepcion en {}: {}", currentDb(jdbc), e2.getMessage());
            }
        }
    }

    /**
     * Used only to name the database in warning messages; it returns "?" when even this query
     * fails.
     */
    private String currentDb(JdbcTemplate jdbc) {
        try {
            return jdbc.queryForObject("SELECT DATABASE()", String.class);
        } catch (Exception e) {
            return "?";
        }
    }
}

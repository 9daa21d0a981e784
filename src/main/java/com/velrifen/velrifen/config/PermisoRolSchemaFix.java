/*
 * Makes sure a permiso_rol table exists at startup. It does this first in the database of the
 * injected JdbcTemplate, then in each tenant database named in the OpticaSaas catalogue, reached
 * through TenantRoutingDataSource inside TenantContext.withMaster. Tenant selection and name
 * derivation follow the same slug rules as the other tenant schema runners. Every failure is
 * logged as a warning without stopping startup.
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
 * Crea la tabla {@code permiso_rol} (permisos por rol) si aún no existe en la BD
 * principal y en cada BD tenant.
 */
@Component
@Order(16)
public class PermisoRolSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(PermisoRolSchemaFix.class);

    /**
     * IF NOT EXISTS makes the statement a no-op where the table is already present, so no
     * information_schema check is needed; an existing table with different columns is not altered.
     * The unique key allows only one row per (rol, permiso) pair, and habilitado defaults to 1.
     */
    private static final String DDL =
            "CREATE TABLE IF NOT EXISTS permiso_rol (\n" +
            "  id BIGINT NOT NULL AUTO_INCREMENT,\n" +
            "  rol VARCHAR(30) NOT NULL,\n" +
            "  permiso VARCHAR(40) NOT NULL,\n" +
            "  habilitado BIT(1) NOT NULL DEFAULT 1,\n" +
            "  PRIMARY KEY (id),\n" +
            "  UNIQUE KEY uk_permiso_rol (rol, permiso)\n" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4\n";

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public PermisoRolSchemaFix(JdbcTemplate jdbcTemplate,
                               OpticaSaasRepository opticaSaasRepository,
                               TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        aplicar(jdbcTemplate);
        try {
            TenantContext.withMaster(() -> {
                for (OpticaSaas o : opticaSaasRepository.findAll()) {
                    String slug = o.getSlug();
                    // Tenants without a slug, or with the slug cristal, are skipped.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) continue;
                    String bd = o.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // For example, the slug opt-centro with no stored name gives
                        // softoptica_opt_centro.
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // Names with characters other than letters, digits and underscores, or without
                    // the softoptica_ prefix, are skipped.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) continue;
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(
                                slug.trim().toLowerCase(), bd);
                        aplicar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("PermisoRolSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            log.warn("PermisoRolSchemaFix tenants: {}", e.getMessage());
        }
    }

    /**
     * Failures are caught and logged as warnings, not rethrown, so one database cannot block
     * startup.
     */
    private void aplicar(JdbcTemplate jdbc) {
        try {
            jdbc.execute(DDL);
        } catch (Exception e) {
            log.warn("PermisoRolSchemaFix: {}", e.getMessage());
        }
    }
}

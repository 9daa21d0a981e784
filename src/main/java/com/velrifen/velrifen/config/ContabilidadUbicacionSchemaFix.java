/*
 * At startup, adds three DECIMAL(14,2) opening-balance columns to configuracion_contabilidad. It
 * updates the database behind the injected JdbcTemplate first, then each tenant database listed by
 * OpticaSaasRepository. run drives the tenant loop, ampliar names the columns, and addColumn
 * checks information_schema before each ALTER TABLE, so repeated startups leave existing columns
 * untouched. Every failure is logged and swallowed, so startup continues even when a tenant
 * database cannot be reached.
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
 * Columnas de saldos iniciales hasta la fecha por ubicación de dinero.
 */
@Component
@Order(19)
public class ContabilidadUbicacionSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ContabilidadUbicacionSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public ContabilidadUbicacionSchemaFix(JdbcTemplate jdbcTemplate,
                                          OpticaSaasRepository opticaSaasRepository,
                                          TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        // The default connection is updated before any tenant, and an error there is caught inside
        // addColumn, so it never stops the tenant loop.
        ampliar(jdbcTemplate);
        try {
            TenantContext.withMaster(() -> {
                for (OpticaSaas optica : opticaSaasRepository.findAll()) {
                    String slug = optica.getSlug();
                    // Tenants with no slug are skipped, as is the slug cristal in any letter case
                    // or with surrounding whitespace.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // With no stored database name, one is derived from the slug: slug "
                        // Mi-Optica " gives the required prefix followed by mi_optica.
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // Only names made of letters, digits and underscores that start with the
                    // required prefix are altered; any other name, for example one containing a
                    // hyphen, is skipped without a log entry.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    try {
                        DataSource ds = routingDataSource
                                .getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("ContabilidadUbicacionSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("ContabilidadUbicacionSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void ampliar(JdbcTemplate jdbc) {
        addColumn(jdbc, "saldo_inicial_nequi",
                "ALTER TABLE configuracion_contabilidad ADD COLUMN saldo_inicial_nequi DECIMAL(14,2) NULL DEFAULT 0");
        addColumn(jdbc, "saldo_inicial_bancos",
                "ALTER TABLE configuracion_contabilidad ADD COLUMN saldo_inicial_bancos DECIMAL(14,2) NULL DEFAULT 0");
        addColumn(jdbc, "saldo_inicial_caja_mayor",
                "ALTER TABLE configuracion_contabilidad ADD COLUMN saldo_inicial_caja_mayor DECIMAL(14,2) NULL DEFAULT 0");
    }

    /**
     * Runs the DDL only when information_schema reports exactly zero matching columns in the
     * current schema. A missing table also counts as zero, so the ALTER then fails and the error
     * is logged only at debug level.
     */
    private void addColumn(JdbcTemplate jdbc, String column, String ddl) {
        try {
            Integer n = jdbc.queryForObject("""
                        SELECT COUNT(*) FROM information_schema.COLUMNS
                        WHERE TABLE_SCHEMA = DATABASE()
                          AND TABLE_NAME = 'configuracion_contabilidad'
                          AND COLUMN_NAME = ?
                        """, Integer.class, column);
            if (n != null && n == 0) {
                jdbc.execute(ddl);
                log.info("Columna configuracion_contabilidad.{} añadida", column);
            }
        } catch (Exception e) {
            log.debug("{}: {}", column, e.getMessage());
        }
    }
}

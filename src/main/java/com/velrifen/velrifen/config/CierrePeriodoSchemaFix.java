/*
 * Creates the cierre_periodo table with CREATE TABLE IF NOT EXISTS, first through the injected
 * JdbcTemplate and then for each tenant found in the OpticaSaas repository inside
 * TenantContext.withMaster. Tenant selection matches the other schema runners: slugs that are null
 * or equal to cristal are skipped, a missing database name is derived from the slug, and names
 * that fail the pattern or prefix check are skipped. A failure on one tenant is logged and the
 * loop continues. It shares order 16 with Cie11SchemaFix.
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
 * Garantiza la tabla cierre_periodo en la base principal y en cada tenant.
 */
@Component
@Order(16)
public class CierrePeriodoSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(CierrePeriodoSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public CierrePeriodoSchemaFix(JdbcTemplate jdbcTemplate,
                                  OpticaSaasRepository opticaSaasRepository,
                                  TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        crear(jdbcTemplate);
        try {
            TenantContext.withMaster(() -> {
                for (OpticaSaas optica : opticaSaasRepository.findAll()) {
                    String slug = optica.getSlug();
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // A slug "Centro-Norte" yields softoptica_centro_norte.
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
                        crear(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("CierrePeriodoSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("CierrePeriodoSchemaFix tenants: {}", e.getMessage());
        }
    }

    /**
     * IF NOT EXISTS makes repeated startups harmless, but it also leaves an existing table with
     * different columns as it is; new columns need their own ALTER.
     */
    private void crear(JdbcTemplate jdbc) {
        try {
            // The unique key on (anio, mes) allows one row per year and month, and cerrado
            // defaults to 1 for any insert that leaves it out.
            jdbc.execute("""
                CREATE TABLE IF NOT EXISTS cierre_periodo (
                  id BIGINT AUTO_INCREMENT PRIMARY KEY,
                  anio INT NOT NULL,
                  mes INT NOT NULL,
                  cerrado BIT(1) NOT NULL DEFAULT 1,
                  fecha_cierre DATETIME(6) NULL,
                  fecha_reapertura DATETIME(6) NULL,
                  usuario_cierre_id BIGINT NULL,
                  usuario_reapertura_id BIGINT NULL,
                  notas TEXT NULL,
                  snap_ventas DECIMAL(14,2) NULL,
                  snap_cobrado DECIMAL(14,2) NULL,
                  snap_compras DECIMAL(14,2) NULL,
                  snap_gastos DECIMAL(14,2) NULL,
                  snap_resultado DECIMAL(14,2) NULL,
                  snap_creditos_cliente DECIMAL(14,2) NULL,
                  snap_deuda_proveedor DECIMAL(14,2) NULL,
                  UNIQUE KEY uk_cierre_anio_mes (anio, mes)
                )
                """);
            // The OK line is logged whether the table was just created or already existed.
            log.info("cierre_periodo OK en {}", currentDb(jdbc));
        } catch (Exception e) {
            log.warn("cierre_periodo {}: {}", currentDb(jdbc), e.getMessage());
        }
    }

    /**
     * Used only in log messages; any failure to read the schema name returns ? so the logging
     * itself never throws.
     */
    private String currentDb(JdbcTemplate jdbc) {
        try {
            return jdbc.queryForObject("SELECT DATABASE()", String.class);
        } catch (Exception e) {
            return "?";
        }
    }
}

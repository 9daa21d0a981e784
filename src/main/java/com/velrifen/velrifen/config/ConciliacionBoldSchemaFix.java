/*
 * As a CommandLineRunner ordered 20, creates the conciliacion_tarjeta_bold table when absent,
 * first through the injected JdbcTemplate and then for each tenant database listed by
 * OpticaSaasRepository inside TenantContext.withMaster. Tenant filtering follows the same rules as
 * the other schema fixes here: a null or cristal slug is skipped, softoptica_ plus the slug is
 * used when the name is blank, and names that are not alphanumeric-underscore with that prefix are
 * skipped. Errors are logged per base and never abort startup.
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
@Order(20)
public class ConciliacionBoldSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ConciliacionBoldSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public ConciliacionBoldSchemaFix(JdbcTemplate jdbcTemplate,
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
            // The tenant list is read inside withMaster; if that read fails, the outer catch logs
            // it and only the tenant pass is lost.
            TenantContext.withMaster(() -> {
                for (OpticaSaas optica : opticaSaasRepository.findAll()) {
                    String slug = optica.getSlug();
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) continue;
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) continue;
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("ConciliacionBoldSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("ConciliacionBoldSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void ampliar(JdbcTemplate jdbc) {
        try {
            // Unlike the other DDL here, this has no ENGINE or charset clause, so server defaults
            // apply; the unique key rejects a second row with the same fecha_venta and a non-null
            // sucursal_id.
            jdbc.execute("""
                CREATE TABLE IF NOT EXISTS conciliacion_tarjeta_bold (
                    id BIGINT AUTO_INCREMENT PRIMARY KEY,
                    fecha_venta DATE NOT NULL,
                    sucursal_id BIGINT NULL,
                    importe_bruto DECIMAL(14,2) NOT NULL DEFAULT 0,
                    importe_neto DECIMAL(14,2) NOT NULL DEFAULT 0,
                    comision DECIMAL(14,2) NOT NULL DEFAULT 0,
                    movimiento_comision_id BIGINT NULL,
                    usuario_registro_id BIGINT NULL,
                    fecha_registro DATETIME NOT NULL,
                    notas VARCHAR(500) NULL,
                    INDEX idx_conc_bold_fecha (fecha_venta),
                    UNIQUE KEY uk_conc_bold_fecha_suc (fecha_venta, sucursal_id)
                )
                """);
            // Logged after every successful execute, whether the table was just created or already
            // existed.
            log.info("Tabla conciliacion_tarjeta_bold verificada/creada");
        } catch (Exception e) {
            log.warn("conciliacion_tarjeta_bold: {}", e.getMessage());
        }
    }
}

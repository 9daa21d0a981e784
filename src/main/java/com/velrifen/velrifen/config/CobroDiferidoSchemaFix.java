/*
 * On application-ready, runs an idempotent CREATE TABLE IF NOT EXISTS first through the injected
 * JdbcTemplate and then against one data source per tenant row read from OpticaSaasRepository, all
 * inside TenantContext.withMaster. Each tenant row is filtered, and its database name is derived
 * or validated, before routingDataSource builds or returns a data source for it. Every failure is
 * logged as a warning, so one tenant's error does not stop the loop over the rest.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;
import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.tenant.TenantRoutingDataSource;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Garantiza la tabla {@code cobro_diferido_externo} en la base maestra y en cada tenant.
 */
@Component
@Order(3)
public class CobroDiferidoSchemaFix {

    private static final Logger log = LoggerFactory.getLogger(CobroDiferidoSchemaFix.class);

    /**
     * IF NOT EXISTS makes re-running on a base that already has the table a no-op; an existing
     * table with different columns is left as it is.
     */
    private static final String DDL = """
        CREATE TABLE IF NOT EXISTS cobro_diferido_externo (
          id BIGINT NOT NULL AUTO_INCREMENT,
          venta_id BIGINT NOT NULL,
          paciente_id BIGINT NULL,
          pago_venta_id BIGINT NULL,
          metodo VARCHAR(30) NOT NULL,
          importe DECIMAL(14,2) NOT NULL,
          fecha_aceptacion DATE NOT NULL,
          fecha_cobro_programada DATE NOT NULL,
          dias_habiles_plazo INT NULL,
          detalle_plazo VARCHAR(255) NULL,
          estado VARCHAR(20) NOT NULL,
          fecha_cobro_real DATETIME NULL,
          movimiento_contable_id BIGINT NULL,
          usuario_registro_id BIGINT NULL,
          notas VARCHAR(500) NULL,
          PRIMARY KEY (id),
          KEY idx_cobro_dif_estado_fecha (estado, fecha_cobro_programada),
          KEY idx_cobro_dif_venta (venta_id)
        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
        """;

    private final JdbcTemplate jdbcTemplate;
    private final TenantRoutingDataSource routingDataSource;
    private final OpticaSaasRepository opticaSaasRepository;

    public CobroDiferidoSchemaFix(JdbcTemplate jdbcTemplate,
                                  TenantRoutingDataSource routingDataSource,
                                  OpticaSaasRepository opticaSaasRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.routingDataSource = routingDataSource;
        this.opticaSaasRepository = opticaSaasRepository;
    }

    @Async
    @EventListener(ApplicationReadyEvent.class)
    public void asegurarTabla() {
        try {
            TenantContext.withMaster(() -> {
                crearSiFalta(jdbcTemplate);
                List<OpticaSaas> opticas = opticaSaasRepository.findAll();
                for (OpticaSaas optica : opticas) {
                    String slug = optica.getSlug();
                    // A null slug, or one equal to cristal ignoring case and surrounding spaces,
                    // is skipped outright.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // A missing name is derived from the slug: " Mi-Optica " gives
                        // softoptica_mi_optica.
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // Stored and derived names alike must be only letters, digits or underscores
                    // and start with softoptica_, otherwise the row is skipped without a log; a
                    // stored name opt-1 fails the character rule.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    try {
                        // Keyed by the trimmed lowercase slug, the same form used when deriving
                        // the name.
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(
                                slug.trim().toLowerCase(), bd);
                        crearSiFalta(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("cobro_diferido_externo en {}: {}", slug, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("CobroDiferidoSchemaFix: {}", e.getMessage());
        }
    }

    /**
     * Swallows and logs any DDL error so the caller keeps going; the caller's own catch around
     * this call therefore only sees data-source errors.
     */
    private void crearSiFalta(JdbcTemplate jdbc) {
        try {
            jdbc.execute(DDL);
        } catch (Exception e) {
            log.warn("CREATE cobro_diferido_externo: {}", e.getMessage());
        }
    }
}

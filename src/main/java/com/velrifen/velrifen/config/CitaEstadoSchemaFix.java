/*
 * Widens cita.estado to a nullable VARCHAR(40) when it is an enum or a shorter varchar, first on
 * the main database and then on each tenant database from the OpticaSaas repository, inside
 * TenantContext.withMaster. Tenants are selected by slug and a checked database name, as in the
 * other schema runners. Order 6 makes it the earliest of the shown runners.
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
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

/**
 * Amplía cita.estado a VARCHAR(40) en la base principal y en cada tenant.
 */
@Component
@Order(6)
public class CitaEstadoSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(CitaEstadoSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public CitaEstadoSchemaFix(JdbcTemplate jdbcTemplate,
                             OpticaSaasRepository opticaSaasRepository,
                             TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        ampliarEstado(jdbcTemplate);
        try {
            TenantContext.withMaster(() -> {
                List<OpticaSaas> opticas = opticaSaasRepository.findAll();
                for (OpticaSaas optica : opticas) {
                    String slug = optica.getSlug();
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
                        continue;
                    }
                    String bd = optica.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
                        continue;
                    }
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
                        ampliarEstado(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        // A failing tenant is logged and the loop continues with the next one.
                        log.warn("No se pudo ampliar cita.estado en {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("CitaEstadoSchemaFix tenants: {}", e.getMessage());
        }
    }

    /**
     * Reads the column's current type first so the ALTER runs only when needed; a missing table or
     * column makes the extractor return null, and nothing changes.
     */
    private void ampliarEstado(JdbcTemplate jdbc) {
        try {
            String columnType = jdbc.query(
                    """
                    SELECT COLUMN_TYPE FROM information_schema.COLUMNS
                    WHERE TABLE_SCHEMA = DATABASE()
                      AND TABLE_NAME = 'cita'
                      AND COLUMN_NAME = 'estado'
                    """,
                    (ResultSetExtractor<String>) rs -> rs.next() ? rs.getString(1) : null);
            if (columnType == null) {
                return;
            }
            String lower = columnType.toLowerCase();
            // Traced: enum('a','b') is altered, varchar(20) is altered, varchar(40) and
            // varchar(50) are kept, and int is kept because it is neither enum nor varchar. The 40
            // and 50 checks are substring matches, so varchar(140) is also kept.
            if (!lower.startsWith("enum") && (!lower.startsWith("varchar") || lower.contains("40") || lower.contains("50"))) {
                return;
            }
            // In MySQL, MODIFY COLUMN restates the whole column, so any earlier NOT NULL or
            // default on estado is replaced by this nullable definition.
            jdbc.execute("ALTER TABLE cita MODIFY COLUMN estado VARCHAR(40) NULL");
            log.info("cita.estado ampliado a VARCHAR(40) en {}", currentDb(jdbc));
        } catch (Exception e) {
            // Errors here are logged at debug level only.
            log.debug("cita.estado: {}", e.getMessage());
        }
    }

    /**
     * Only feeds the log line, and returns ? if the schema name cannot be read.
     */
    private String currentDb(JdbcTemplate jdbc) {
        try {
            return jdbc.queryForObject("SELECT DATABASE()", String.class);
        } catch (Exception e) {
            return "?";
        }
    }
}

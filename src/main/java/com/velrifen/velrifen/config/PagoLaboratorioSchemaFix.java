/*
 * Brings each database up to the schema for laboratory payments at startup: two DECIMAL(14,2)
 * columns on parte_trabajo and a new abono_laboratorio table linked to it. The same ampliar step
 * runs on the injected JdbcTemplate's database and then, inside TenantContext.withMaster, on each
 * tenant database named in the OpticaSaas catalogue. Tenants are chosen with the same slug
 * filtering and name derivation as the other tenant schema runners. Every step checks
 * information_schema first, so running it again on an updated database makes no changes, and
 * failures are logged without stopping startup.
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
 * Añade los campos del pago al laboratorio en el parte ({@code coste_laboratorio},
 * {@code pagado_laboratorio}) y la tabla {@code abono_laboratorio} a cada webapp.
 */
@Component
@Order(16)
public class PagoLaboratorioSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(PagoLaboratorioSchemaFix.class);

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public PagoLaboratorioSchemaFix(JdbcTemplate jdbcTemplate,
                                    OpticaSaasRepository opticaSaasRepository,
                                    TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        // The main database comes first, and the tenant pass below has its own try, so a catalogue
        // failure does not prevent this step.
        ampliar(jdbcTemplate);
        try {
            TenantContext.withMaster(() -> {
                for (OpticaSaas o : opticaSaasRepository.findAll()) {
                    String slug = o.getSlug();
                    // Tenants with no slug, or with the slug cristal, are left out.
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) continue;
                    String bd = o.getNombreBd();
                    if (bd == null || bd.isBlank()) {
                        // Derived name example: the slug lab-sur gives softoptica_lab_sur.
                        bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    }
                    // The name must use only letters, digits and underscores and carry the
                    // softoptica_ prefix; otherwise the tenant is skipped.
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) continue;
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(
                                slug.trim().toLowerCase(), bd);
                        ampliar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        log.warn("PagoLaboratorioSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("PagoLaboratorioSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void ampliar(JdbcTemplate jdbc) {
        // Each of the three steps has its own try, so a failure in one column or in the table
        // creation does not stop the others.
        addColumnIfMissing(jdbc, "parte_trabajo", "coste_laboratorio",
                "ALTER TABLE parte_trabajo ADD COLUMN coste_laboratorio DECIMAL(14,2) NULL");
        // Rows that already exist get 0 for pagado_laboratorio from the DEFAULT, while
        // coste_laboratorio stays NULL until it is set.
        addColumnIfMissing(jdbc, "parte_trabajo", "pagado_laboratorio",
                "ALTER TABLE parte_trabajo ADD COLUMN pagado_laboratorio DECIMAL(14,2) NULL DEFAULT 0");

        try {
            Integer n = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.TABLES\n" +
                    "WHERE TABLE_SCHEMA = DATABASE()\n" +
                    "  AND TABLE_NAME = 'abono_laboratorio'\n",
                    Integer.class);
            // The table is created only when information_schema shows no table with that name in
            // the current schema.
            if (n != null && n == 0) {
                // The foreign key requires parte_trabajo to exist with an id column; if it does
                // not, creation fails and is logged at debug level only.
                jdbc.execute("CREATE TABLE abono_laboratorio (\n" +
                        "    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n" +
                        "    parte_trabajo_id BIGINT NOT NULL,\n" +
                        "    importe DECIMAL(14,2) NOT NULL,\n" +
                        "    fecha_hora DATETIME NULL,\n" +
                        "    usuario_id BIGINT NULL,\n" +
                        "    metodo_pago VARCHAR(30) NULL,\n" +
                        "    notas VARCHAR(500) NULL,\n" +
                        "    CONSTRAINT fk_abono_lab_parte FOREIGN KEY (parte_trabajo_id)\n" +
                        "        REFERENCES parte_trabajo(id)\n" +
                        ")\n");
                log.info("Tabla abono_laboratorio creada en {}", currentDb(jdbc));
            }
        } catch (Exception ignore) {
            log.debug("abono_laboratorio: {}", ignore.getMessage());
        }
    }

    /**
     * table and column drive only the existence check and the log message; alterSql runs as given,
     * so it must target that same table and column for the check to mean anything.
     */
    private void addColumnIfMissing(JdbcTemplate jdbc, String table, String column, String alterSql) {
        try {
            Integer n = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.COLUMNS\n" +
                    "WHERE TABLE_SCHEMA = DATABASE()\n" +
                    "  AND TABLE_NAME = ?\n" +
                    "  AND COLUMN_NAME = ?\n",
                    Integer.class, table, column);
            if (n != null && n == 0) {
                jdbc.execute(alterSql);
                log.info("Columna {}.{} añadida en {}", table, column, currentDb(jdbc));
            }
        } catch (Exception ignore) {
            log.debug("{}.{}: {}", table, column, ignore.getMessage());
        }
    }

    /**
     * Used only for log messages; it returns ? if the name cannot be read.
     */
    private String currentDb(JdbcTemplate jdbc) {
        try {
            return jdbc.queryForObject("SELECT DATABASE()", String.class);
        } catch (Exception e) {
            return "?";
        }
    }
}

/*
 * At startup, as a CommandLineRunner ordered 15, brings the purchasing schema (suppliers,
 * purchases, purchase lines, purchase payments) and two extra columns up to date, first through
 * the injected JdbcTemplate and then for each tenant database listed by OpticaSaasRepository.
 * Tenant rows are filtered with the same slug and database-name rules as the other schema fixes
 * here, and routingDataSource supplies a data source per tenant. aplicar can run repeatedly:
 * tables use IF NOT EXISTS and columns are added only after information_schema shows them missing,
 * with a one-time backfill of existing rows.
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
@Order(15)
public class ComprasInventarioSchemaFix implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ComprasInventarioSchemaFix.class);

    /**
     * activo defaults to 1, so suppliers inserted without it count as active.
     */
    private static final String DDL_PROVEEDOR = """
        CREATE TABLE IF NOT EXISTS proveedor (
          id BIGINT NOT NULL AUTO_INCREMENT,
          nombre VARCHAR(160) NOT NULL,
          nit VARCHAR(40) NULL,
          telefono VARCHAR(40) NULL,
          email VARCHAR(120) NULL,
          notas VARCHAR(500) NULL,
          activo BIT(1) NOT NULL DEFAULT 1,
          fecha_creacion DATETIME NULL,
          PRIMARY KEY (id)
        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
        """;

    /**
     * proveedor_id is nullable and none of the four tables declares foreign keys, so their
     * creation order does not matter to the database.
     */
    private static final String DDL_COMPRA = """
        CREATE TABLE IF NOT EXISTS compra_proveedor (
          id BIGINT NOT NULL AUTO_INCREMENT,
          proveedor_id BIGINT NULL,
          numero_factura VARCHAR(80) NULL,
          fecha DATE NOT NULL,
          total DECIMAL(14,2) NOT NULL,
          metodo_pago VARCHAR(30) NULL,
          notas VARCHAR(500) NULL,
          usuario_id BIGINT NULL,
          movimiento_contable_id BIGINT NULL,
          fecha_registro DATETIME NULL,
          PRIMARY KEY (id),
          KEY idx_compra_prov_fecha (fecha),
          KEY idx_compra_prov_proveedor (proveedor_id)
        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
        """;

    private static final String DDL_LINEA = """
        CREATE TABLE IF NOT EXISTS linea_compra_proveedor (
          id BIGINT NOT NULL AUTO_INCREMENT,
          compra_id BIGINT NOT NULL,
          producto_id BIGINT NOT NULL,
          cantidad INT NOT NULL,
          costo_unitario DECIMAL(14,2) NOT NULL,
          subtotal DECIMAL(14,2) NOT NULL,
          PRIMARY KEY (id),
          KEY idx_linea_compra (compra_id),
          KEY idx_linea_compra_prod (producto_id)
        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
        """;

    private static final String DDL_ABONO = """
        CREATE TABLE IF NOT EXISTS abono_compra_proveedor (
          id BIGINT NOT NULL AUTO_INCREMENT,
          compra_id BIGINT NOT NULL,
          importe DECIMAL(14,2) NOT NULL,
          fecha_hora DATETIME NULL,
          usuario_id BIGINT NULL,
          metodo_pago VARCHAR(30) NULL,
          notas VARCHAR(500) NULL,
          movimiento_contable_id BIGINT NULL,
          PRIMARY KEY (id),
          KEY idx_abono_compra (compra_id)
        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
        """;

    private final JdbcTemplate jdbcTemplate;
    private final OpticaSaasRepository opticaSaasRepository;
    private final TenantRoutingDataSource routingDataSource;

    public ComprasInventarioSchemaFix(JdbcTemplate jdbcTemplate,
                                      OpticaSaasRepository opticaSaasRepository,
                                      TenantRoutingDataSource routingDataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.opticaSaasRepository = opticaSaasRepository;
        this.routingDataSource = routingDataSource;
    }

    @Override
    public void run(String... args) {
        // Runs outside withMaster, on whatever base the injected template points to; its errors
        // are caught inside aplicar, so the tenant pass always follows.
        aplicar(jdbcTemplate);
        try {
            TenantContext.withMaster(() -> {
                for (OpticaSaas optica : opticaSaasRepository.findAll()) {
                    String slug = optica.getSlug();
                    if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) continue;
                    String bd = optica.getNombreBd();
                    // A blank name is derived from the slug, e.g. Centro-Norte becomes
                    // softoptica_centro_norte.
                    if (bd == null || bd.isBlank()) bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
                    if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) continue;
                    try {
                        DataSource ds = routingDataSource.getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
                        aplicar(new JdbcTemplate(ds));
                    } catch (Exception e) {
                        // Logged by database name; a failing tenant leaves the others still to be
                        // processed.
                        log.warn("ComprasInventarioSchemaFix {}: {}", bd, e.getMessage());
                    }
                }
                return null;
            });
        } catch (Exception e) {
            log.warn("ComprasInventarioSchemaFix tenants: {}", e.getMessage());
        }
    }

    private void aplicar(JdbcTemplate jdbc) {
        // The four CREATEs share one try, so a failure in one skips those after it until the next
        // startup; the column checks below still run.
        try {
            jdbc.execute(DDL_PROVEEDOR);
            jdbc.execute(DDL_COMPRA);
            jdbc.execute(DDL_LINEA);
            jdbc.execute(DDL_ABONO);
        } catch (Exception e) {
            log.warn("DDL compras: {}", e.getMessage());
        }
        try {
            // information_schema filtered by DATABASE() only sees the schema this template is
            // connected to; a count of 0 means the column is missing.
            Integer n = jdbc.queryForObject("""
                SELECT COUNT(*) FROM information_schema.COLUMNS
                WHERE TABLE_SCHEMA = DATABASE()
                  AND TABLE_NAME = 'producto'
                  AND COLUMN_NAME = 'stock_minimo'
                """, Integer.class);
            // The null check comes first so n is not unboxed when null; any count above 0 leaves
            // the table untouched.
            if (n != null && n == 0) {
                jdbc.execute("ALTER TABLE producto ADD COLUMN stock_minimo INT NULL");
                log.info("Columna stock_minimo añadida");
            }
        } catch (Exception e) {
            // Logged only at debug, so a base without a producto table, where the count is 0 and
            // the ALTER fails, stays quiet here.
            log.debug("stock_minimo: {}", e.getMessage());
        }
        // Must run before the pagado block, whose backfill reads estado_pago.
        try {
            Integer n = jdbc.queryForObject("""
                SELECT COUNT(*) FROM information_schema.COLUMNS
                WHERE TABLE_SCHEMA = DATABASE()
                  AND TABLE_NAME = 'compra_proveedor'
                  AND COLUMN_NAME = 'estado_pago'
                """, Integer.class);
            if (n != null && n == 0) {
                jdbc.execute("""
                    ALTER TABLE compra_proveedor
                    ADD COLUMN estado_pago VARCHAR(20) NOT NULL DEFAULT 'CONTADO'
                    """);
                // Existing purchases without an accounting movement become CREDITO, the rest keep
                // the CONTADO default; this backfill runs only in the run that adds the column,
                // since later runs find the column and skip the block.
                jdbc.execute("""
                    UPDATE compra_proveedor
                    SET estado_pago = 'CREDITO'
                    WHERE movimiento_contable_id IS NULL
                    """);
                log.info("Columna estado_pago añadida a compra_proveedor");
            }
        } catch (Exception e) {
            log.debug("estado_pago compra: {}", e.getMessage());
        }
        try {
            Integer n = jdbc.queryForObject("""
                SELECT COUNT(*) FROM information_schema.COLUMNS
                WHERE TABLE_SCHEMA = DATABASE()
                  AND TABLE_NAME = 'compra_proveedor'
                  AND COLUMN_NAME = 'pagado'
                """, Integer.class);
            if (n != null && n == 0) {
                jdbc.execute("""
                    ALTER TABLE compra_proveedor
                    ADD COLUMN pagado DECIMAL(14,2) NOT NULL DEFAULT 0
                    """);
                // Purchases counted as settled get pagado = total and the rest stay at 0: a total
                // of 150.00 with estado_pago CREDITO keeps pagado 0, while with CONTADO it gets
                // 150.00. When estado_pago was added by the block above, every row already holds
                // CONTADO or CREDITO.
                jdbc.execute("""
                    UPDATE compra_proveedor
                    SET pagado = total
                    WHERE estado_pago IS NULL
                       OR estado_pago IN ('CONTADO', 'PAGADA')
                    """);
                log.info("Columna pagado añadida a compra_proveedor");
            }
        } catch (Exception e) {
            log.debug("pagado compra: {}", e.getMessage());
        }
    }
}

/*
 * Brings the master database and each tenant database up to the schema the branch module needs,
 * running at startup as a command-line runner. Only the master gets the plan columns. The master
 * and every tenant then get, in order, the sucursal table, a default Principal branch, nullable
 * sucursal_id columns on the operational tables, the stock_sucursal table, a one-time copy of
 * product stock and a backfill of existing rows to the principal branch. Schema checks read
 * information_schema for the current DATABASE() and act only when something is missing. Each step
 * catches and logs its own errors, so later steps and other tenants still proceed.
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
@Order(12)
public class SucursalSchemaFix implements CommandLineRunner {

  private static final Logger log = LoggerFactory.getLogger(SucursalSchemaFix.class);

  private final JdbcTemplate jdbcTemplate;
  private final OpticaSaasRepository opticaSaasRepository;
  private final TenantRoutingDataSource routingDataSource;

  public SucursalSchemaFix(
      JdbcTemplate jdbcTemplate,
      OpticaSaasRepository opticaSaasRepository,
      TenantRoutingDataSource routingDataSource) {
    this.jdbcTemplate = jdbcTemplate;
    this.opticaSaasRepository = opticaSaasRepository;
    this.routingDataSource = routingDataSource;
  }

  @Override
  public void run(String... args) {
    // The default JdbcTemplate gets the plan columns first and then the same branch schema applied
    // to each tenant.
    ampliarPlanSaas(jdbcTemplate);
    ampliarTenant(jdbcTemplate);

    try {
      // Tenant records are read inside TenantContext.withMaster; the lambda returns null because
      // the callback must return a value.
      TenantContext.withMaster(() -> {
        for (OpticaSaas optica : opticaSaasRepository.findAll()) {
          String slug = optica.getSlug();
          // Rows without a slug, and the slug cristal in any letter case, are skipped.
          if (slug == null || "cristal".equalsIgnoreCase(slug.trim())) {
            continue;
          }
          String bd = optica.getNombreBd();
          if (bd == null || bd.isBlank()) {
            // When no database name is stored, one is derived from the slug: for example, slug
            // Mi-Optica gives softoptica_mi_optica.
            bd = "softoptica_" + slug.trim().toLowerCase().replace('-', '_');
          }
          // Names with characters outside ASCII letters, digits and underscore, or without the
          // softoptica_ prefix, are skipped before any connection is opened.
          if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
            continue;
          }
          try {
            // A failure on one tenant is logged as a warning and the loop moves on to the next.
            DataSource ds = routingDataSource.getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
            ampliarTenant(new JdbcTemplate(ds));
          } catch (Exception e) {
            log.warn("SucursalSchemaFix {}: {}", bd, e.getMessage());
          }
        }
        return null;
      });
    } catch (Exception e) {
      log.warn("SucursalSchemaFix tenants: {}", e.getMessage());
    }
  }

  private void ampliarPlanSaas(JdbcTemplate jdbc) {
    addColumnIfMissing(jdbc, "saas_plan", "modulo_sucursales",
        "ALTER TABLE saas_plan ADD COLUMN modulo_sucursales BIT(1) NOT NULL DEFAULT 0");
    addColumnIfMissing(jdbc, "saas_plan", "sucursales_max",
        "ALTER TABLE saas_plan ADD COLUMN sucursales_max INT NOT NULL DEFAULT 1");
  }

  /**
   * The order matters. The table and its Principal row must exist before the stock copy and the
   * backfill look up the principal id, and the sucursal_id columns must exist before they are
   * updated.
   */
  private void ampliarTenant(JdbcTemplate jdbc) {
    try {
      Integer n = jdbc.queryForObject("""
          SELECT COUNT(*) FROM information_schema.TABLES
          WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'sucursal'
          """, Integer.class);
      if (n != null && n == 0) {
        jdbc.execute("""
            CREATE TABLE sucursal (
                id BIGINT AUTO_INCREMENT PRIMARY KEY,
                nombre VARCHAR(120) NOT NULL,
                codigo VARCHAR(20) NULL,
                direccion VARCHAR(255) NULL,
                telefono VARCHAR(40) NULL,
                activa INT NOT NULL DEFAULT 1,
                principal INT NOT NULL DEFAULT 0
            )
            """);
        log.info("Tabla sucursal creada en {}", currentDb(jdbc));
      }
    } catch (Exception e) {
      log.debug("crear sucursal: {}", e.getMessage());
    }

    seedPrincipal(jdbc);

    // Every added branch column is nullable, so existing rows stay valid until the backfill below
    // fills them.
    addColumnIfMissing(jdbc, "usuario", "sucursal_id",
        "ALTER TABLE usuario ADD COLUMN sucursal_id BIGINT NULL");
    addColumnIfMissing(jdbc, "sesion_caja", "sucursal_id",
        "ALTER TABLE sesion_caja ADD COLUMN sucursal_id BIGINT NULL");
    addColumnIfMissing(jdbc, "cita", "sucursal_id",
        "ALTER TABLE cita ADD COLUMN sucursal_id BIGINT NULL");
    addColumnIfMissing(jdbc, "venta", "sucursal_id",
        "ALTER TABLE venta ADD COLUMN sucursal_id BIGINT NULL");
    addColumnIfMissing(jdbc, "parte_trabajo", "sucursal_id",
        "ALTER TABLE parte_trabajo ADD COLUMN sucursal_id BIGINT NULL");
    addColumnIfMissing(jdbc, "movimiento_stock", "sucursal_id",
        "ALTER TABLE movimiento_stock ADD COLUMN sucursal_id BIGINT NULL");
    addColumnIfMissing(jdbc, "movimiento_stock", "sucursal_destino_id",
        "ALTER TABLE movimiento_stock ADD COLUMN sucursal_destino_id BIGINT NULL");
    addColumnIfMissing(jdbc, "configuracion_agenda", "sucursal_id",
        "ALTER TABLE configuracion_agenda ADD COLUMN sucursal_id BIGINT NULL");

    asegurarTablaStockSucursal(jdbc);
    seedStockYAgenda(jdbc);

    // If no principal row exists, queryForObject throws on the empty result; that is caught here
    // and the whole backfill is skipped.
    try {
      Long principalId = jdbc.queryForObject(
          "SELECT id FROM sucursal WHERE principal = 1 ORDER BY id ASC LIMIT 1", Long.class);
      if (principalId != null) {
        // Only rows still NULL are updated, so rows already assigned to a branch keep their value
        // and later starts touch only newly unassigned rows.
        jdbc.update("UPDATE sesion_caja SET sucursal_id = ? WHERE sucursal_id IS NULL", principalId);
        jdbc.update("UPDATE cita SET sucursal_id = ? WHERE sucursal_id IS NULL", principalId);
        jdbc.update("UPDATE venta SET sucursal_id = ? WHERE sucursal_id IS NULL", principalId);
        jdbc.update("UPDATE parte_trabajo SET sucursal_id = ? WHERE sucursal_id IS NULL", principalId);
        jdbc.update("UPDATE movimiento_stock SET sucursal_id = ? WHERE sucursal_id IS NULL", principalId);
        jdbc.update("UPDATE configuracion_agenda SET sucursal_id = ? WHERE sucursal_id IS NULL", principalId);
      }
    } catch (Exception e) {
      log.debug("backfill sucursal: {}", e.getMessage());
    }
  }

  /**
   * The unique key on producto_id and sucursal_id allows at most one stock row per product per
   * branch.
   */
  private void asegurarTablaStockSucursal(JdbcTemplate jdbc) {
    try {
      Integer n = jdbc.queryForObject("""
          SELECT COUNT(*) FROM information_schema.TABLES
          WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'stock_sucursal'
          """, Integer.class);
      if (n != null && n == 0) {
        jdbc.execute("""
            CREATE TABLE stock_sucursal (
                id BIGINT AUTO_INCREMENT PRIMARY KEY,
                producto_id BIGINT NOT NULL,
                sucursal_id BIGINT NOT NULL,
                cantidad INT NOT NULL DEFAULT 0,
                UNIQUE KEY uk_stock_prod_sede (producto_id, sucursal_id)
            )
            """);
        log.info("Tabla stock_sucursal creada en {}", currentDb(jdbc));
      }
    } catch (Exception e) {
      log.debug("stock_sucursal: {}", e.getMessage());
    }
  }

  private void seedStockYAgenda(JdbcTemplate jdbc) {
    try {
      Long principalId = jdbc.queryForObject(
          "SELECT id FROM sucursal WHERE principal = 1 ORDER BY id ASC LIMIT 1", Long.class);
      if (principalId == null) {
        return;
      }
      // The copy runs only while stock_sucursal is empty, so once any row exists, later starts
      // leave branch stock alone.
      Integer filas = jdbc.queryForObject("SELECT COUNT(*) FROM stock_sucursal", Integer.class);
      if (filas == null || filas != 0) {
        return;
      }
      // Each product with a non-null stock becomes one row for the principal branch: for example,
      // product 3 with stock 7 becomes (3, principalId, 7).
      int inserted = jdbc.update("""
          INSERT INTO stock_sucursal (producto_id, sucursal_id, cantidad)
          SELECT id, ?, COALESCE(stock, 0)
          FROM producto
          WHERE stock IS NOT NULL
          """, principalId);
      if (inserted > 0) {
        log.info("Stock migrado a Principal ({} productos) en {}", inserted, currentDb(jdbc));
      }
    } catch (Exception e) {
      log.debug("seed stock: {}", e.getMessage());
    }
  }

  private void seedPrincipal(JdbcTemplate jdbc) {
    try {
      // Only an empty table gets the Principal row, flagged active and principal; a table with any
      // branch in it is left as is.
      Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM sucursal", Integer.class);
      if (n != null && n == 0) {
        jdbc.update("""
            INSERT INTO sucursal (nombre, codigo, activa, principal)
            VALUES ('Principal', 'PRINCIPAL', 1, 1)
            """);
        log.info("Sucursal Principal creada en {}", currentDb(jdbc));
      }
    } catch (Exception e) {
      log.debug("seed principal: {}", e.getMessage());
    }
  }

  /**
   * Errors, including an ALTER that fails because the table does not exist, are logged at debug
   * level only.
   */
  private void addColumnIfMissing(JdbcTemplate jdbc, String table, String column, String ddl) {
    try {
      Integer n = jdbc.queryForObject(
          """
          SELECT COUNT(*) FROM information_schema.COLUMNS
          WHERE TABLE_SCHEMA = DATABASE()
            AND TABLE_NAME = ?
            AND COLUMN_NAME = ?
          """,
          Integer.class, table, column);
      // The DDL runs only when information_schema reports zero matching columns in the current
      // database.
      if (n != null && n == 0) {
        jdbc.execute(ddl);
        log.info("Columna {}.{} añadida en {}", table, column, currentDb(jdbc));
      }
    } catch (Exception e) {
      log.debug("{}.{}: {}", table, column, e.getMessage());
    }
  }

  /**
   * Used only for log messages; it returns ? when the database name cannot be read.
   */
  private String currentDb(JdbcTemplate jdbc) {
    try {
      return jdbc.queryForObject("SELECT DATABASE()", String.class);
    } catch (Exception e) {
      return "?";
    }
  }
}

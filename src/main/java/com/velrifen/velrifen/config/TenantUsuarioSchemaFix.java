/*
 * Once the application is ready, makes sure the usuario table has the nullable
 * ultima_actividad_chat column, first in the master database and then in each tenant database. For
 * each tenant it also asks TenantProvisionService to make sure an admin exists. Tenants are read
 * from OpticaSaasRepository under TenantContext.withMaster. They are filtered and given a database
 * name by the same slug rules as SucursalSchemaFix, then reached through TenantRoutingDataSource.
 * The bean is not created under the preview profile, and TenantPathFilter's cache is invalidated
 * after the loop.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;
import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.tenant.TenantPathFilter;
import com.velrifen.velrifen.tenant.TenantProvisionService;
import com.velrifen.velrifen.tenant.TenantRoutingDataSource;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@Profile("!preview")
@Order(2)
public class TenantUsuarioSchemaFix {

  private static final Logger log = LoggerFactory.getLogger(TenantUsuarioSchemaFix.class);

  private final JdbcTemplate jdbcTemplate;
  private final TenantRoutingDataSource routingDataSource;
  private final TenantPathFilter tenantPathFilter;
  private final OpticaSaasRepository opticaSaasRepository;
  private final TenantProvisionService tenantProvisionService;

  public TenantUsuarioSchemaFix(
      JdbcTemplate jdbcTemplate,
      TenantRoutingDataSource routingDataSource,
      TenantPathFilter tenantPathFilter,
      OpticaSaasRepository opticaSaasRepository,
      TenantProvisionService tenantProvisionService) {
    this.jdbcTemplate = jdbcTemplate;
    this.routingDataSource = routingDataSource;
    this.tenantPathFilter = tenantPathFilter;
    this.opticaSaasRepository = opticaSaasRepository;
    this.tenantProvisionService = tenantProvisionService;
  }

  @Async
  @EventListener(ApplicationReadyEvent.class)
  public void repararTenantsEnSegundoPlano() {
    try {
      TenantContext.withMaster(() -> {
        ampliarUsuario(jdbcTemplate);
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
          try {
            // A skipped name just continues the loop. Any exception for one tenant, including from
            // asegurarAdmin, is logged as a warning and the next tenant is tried.
            if (!bd.matches("^[a-zA-Z0-9_]+$") || !bd.startsWith("softoptica_")) {
              continue;
            }
            DataSource ds = routingDataSource.getOrCreateTenantDataSource(slug.trim().toLowerCase(), bd);
            ampliarUsuario(new JdbcTemplate(ds));
            // Called after the column change has been attempted; ampliarUsuario handles its own
            // errors, so a failed ALTER does not prevent this call.
            tenantProvisionService.asegurarAdmin(optica);
            log.info("Tenant reparado/verificado: slug={} bd={}", slug, bd);
          } catch (Exception e) {
            log.warn("No se pudo reparar tenant {} ({}): {}", slug, bd, e.getMessage());
          }
        }
        // Invalidated once after all tenants; if the withMaster call throws, this step is skipped
        // and only the outer warning is logged.
        tenantPathFilter.invalidateCache();
        return null;
      });
    } catch (Exception e) {
      log.warn("Reparación de tenants en segundo plano: {}", e.getMessage());
    }
  }

  private void ampliarUsuario(JdbcTemplate jdbc) {
    try {
      Integer n = jdbc.queryForObject(
          """
          SELECT COUNT(*) FROM information_schema.COLUMNS
          WHERE TABLE_SCHEMA = DATABASE()
            AND TABLE_NAME = 'usuario'
            AND COLUMN_NAME = 'ultima_actividad_chat'
          """,
          Integer.class);
      // An existing column ends the method, so repeated starts issue no ALTER.
      if (n != null && n > 0) {
        return;
      }
      jdbc.execute("ALTER TABLE usuario ADD COLUMN ultima_actividad_chat DATETIME NULL");
      log.info("Columna ultima_actividad_chat añadida en {}", currentDb(jdbc));
    } catch (Exception e) {
      // Failures are logged as warnings with the database name, which falls back to ? if it cannot
      // be read.
      log.warn("ALTER usuario.ultima_actividad_chat en {}: {}", currentDb(jdbc), e.getMessage());
    }
  }

  private static String currentDb(JdbcTemplate jdbc) {
    try {
      return jdbc.queryForObject("SELECT DATABASE()", String.class);
    } catch (Exception e) {
      return "?";
    }
  }
}

/*
 * Creates and repairs per-tenant databases on the master connection. It creates the schema, copies
 * every missing base table structure from the master (except the saas_ tables), copies reference
 * catalogue rows, and creates or resets the admin user and the licence row. Database names are
 * checked against a letters, digits and underscore pattern and a required prefix before being
 * spliced into SQL. After a database is created or repaired, TenantRoutingDataSource gets the new
 * data source and TenantPathFilter's slug cache is invalidated so the slug can resolve.
 * Master-only reads run inside TenantContext.withMaster, and tenant-table statements name the
 * database explicitly.
 */
package com.velrifen.velrifen.tenant;

import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.model.saas.PlanSaas;
import com.velrifen.velrifen.model.saas.SuscripcionSaas;
import com.velrifen.velrifen.repository.saas.SuscripcionSaasRepository;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Crea base de datos tenant, tablas ERP y admin en BD tenant tras alta desde panel.
 * Cada tenant tiene su BD propia.
 */
@Service
public class TenantProvisionService {

    private static final Logger log = LoggerFactory.getLogger(TenantProvisionService.class);

    private final JdbcTemplate jdbcTemplate;
    private final TenantRoutingDataSource routingDataSource;
    private final SuscripcionSaasRepository suscripcionRepository;
    private final PasswordEncoder passwordEncoder;
    private final TenantPathFilter tenantPathFilter;
    /**
     * Master schema name, used as the source schema for table structures and catalogue rows.
     */
    private final String masterDbName;
    /**
     * Written to licencia.version when a licence row is created.
     */
    private final String appVersion;

    public TenantProvisionService(JdbcTemplate jdbcTemplate,
                                  TenantRoutingDataSource routingDataSource,
                                  SuscripcionSaasRepository suscripcionRepository,
                                  PasswordEncoder passwordEncoder,
                                  TenantPathFilter tenantPathFilter,
                                  @Value("${app.version:1.0.1}") String appVersion) {
        this.jdbcTemplate = jdbcTemplate;
        this.routingDataSource = routingDataSource;
        this.suscripcionRepository = suscripcionRepository;
        this.passwordEncoder = passwordEncoder;
        this.tenantPathFilter = tenantPathFilter;
        this.appVersion = appVersion;
        // Resolved once at construction, which opens one master connection.
        this.masterDbName = extractDbName(routingDataSource);
    }

    private String extractDbName(TenantRoutingDataSource routing) {
        try (Connection c = routing.getMaster().getConnection()) {
            String url = c.getMetaData().getURL().split("\\?")[0];
            int slash = url.lastIndexOf('/');
            int q = url.indexOf('?', slash);
            return q > 0 ? url.substring(slash + 1, q) : url.substring(slash + 1);
        } catch (Exception e) {
            return "velrifen";
        }
    }

    /**
     * BD tenant dedicada (slug con guiones → nombre_bd con guiones bajos, prefijo softoptica_).
     * Devuelve la contraseña inicial del admin.
     */
    public String provisionar(OpticaSaas optica) {
        if (optica == null || optica.getSlug() == null) {
            throw new IllegalArgumentException("Óptica inválida");
        }
        String slug = optica.getSlug().trim().toLowerCase();
        // The "cristal" slug is rejected here, matching its special handling in TenantPathFilter.
        if ("cristal".equals(slug)) {
            throw new IllegalArgumentException("La óptica piloto cristal no se provisiona como tenant");
        }

        String nombreBd = optica.getNombreBd();
        if (nombreBd == null || nombreBd.isBlank()) {
            // The default name replaces hyphens with underscores, e.g. slug "a-b" gives
            // "softoptica_a_b", which passes the check below.
            nombreBd = "softoptica_" + slug.replace('-', '_');
        }
        // The name is placed inside backquotes in DDL and DML, so only [A-Za-z0-9_] names that
        // start with the prefix are accepted.
        if (!nombreBd.matches("^[a-zA-Z0-9_]+$") || !nombreBd.startsWith("softoptica_")) {
            throw new IllegalArgumentException("Nombre de BD no permitido: " + nombreBd);
        }

        // The database must exist before its data source is registered, and the cache is
        // invalidated so the filter resolves the new slug on its next lookup.
        crearBaseDatos(nombreBd);
        routingDataSource.getOrCreateTenantDataSource(slug, nombreBd);
        tenantPathFilter.invalidateCache();

        final String finalBd = nombreBd;
        // Tables are created first because the admin and licence inserts need the usuario and
        // licencia tables copied from the master structure.
        TenantContext.withSlug(slug, () -> {
            crearTablasFaltantesDesdeMaster(finalBd);
            copiarCatalogosReferencia(finalBd);
            crearAdminSiFalta(optica, finalBd);
            crearLicenciaSiFalta(optica, finalBd);
        });

        log.info("Tenant provisionado: slug={} bd={}", slug, nombreBd);
        return ADMIN_PASSWORD_DEFAULT;
    }

    /** Asegura tablas críticas, admin y licencia en la BD tenant; ignora entradas inválidas. */
    public void asegurarAdmin(OpticaSaas optica) {
        // Silent counterpart of provisionar: invalid input returns without error, and the database
        // is never created, so it must already exist.
        if (optica == null || optica.getSlug() == null) {
            return;
        }
        String slug = optica.getSlug().trim().toLowerCase();
        if ("cristal".equals(slug)) {
            return;
        }
        String nombreBd = optica.getNombreBd();
        if (nombreBd == null || nombreBd.isBlank()) {
            nombreBd = "softoptica_" + slug.replace('-', '_');
        }
        if (!nombreBd.matches("^[a-zA-Z0-9_]+$") || !nombreBd.startsWith("softoptica_")) {
            return;
        }
        final String bd = nombreBd;
        routingDataSource.getOrCreateTenantDataSource(slug, bd);
        TenantContext.withSlug(slug, () -> {
            asegurarTablasCriticas(bd);
            crearAdminSiFalta(optica, bd);
            crearLicenciaSiFalta(optica, bd);
            return null;
        });
    }

    /**
     * Asegura tablas críticas, restablece el admin y crea la licencia si falta en la BD tenant.
     * Devuelve la contraseña del admin.
     */
    public String repararAccesoAdmin(OpticaSaas optica) {
        // Unlike asegurarAdmin, this always overwrites the admin's password, role, name and active
        // flag through upsertAdminEnTenant.
        if (optica == null || optica.getSlug() == null) {
            throw new IllegalArgumentException("Óptica inválida");
        }
        String slug = optica.getSlug().trim().toLowerCase();
        if ("cristal".equals(slug)) {
            throw new IllegalArgumentException("La óptica piloto no se repara así");
        }
        String nombreBd = optica.getNombreBd();
        if (nombreBd == null || nombreBd.isBlank()) {
            nombreBd = "softoptica_" + slug.replace('-', '_');
        }
        if (!nombreBd.matches("^[a-zA-Z0-9_]+$") || !nombreBd.startsWith("softoptica_")) {
            throw new IllegalArgumentException("Nombre de BD no permitido");
        }
        routingDataSource.getOrCreateTenantDataSource(slug, nombreBd);
        asegurarTablasCriticas(nombreBd);
        upsertAdminEnTenant(optica, nombreBd);
        crearLicenciaSiFalta(optica, nombreBd);
        tenantPathFilter.invalidateCache();
        log.info("Acceso admin reparado en tenant slug={} bd={}", slug, nombreBd);
        return ADMIN_PASSWORD_DEFAULT;
    }

    /**
     * The presence of historia_clinica is the marker for an existing ERP schema. If the check
     * itself fails, table creation is still attempted and any error is only logged.
     */
    private void asegurarTablasCriticas(String nombreBd) {
        try {
            Integer n = jdbcTemplate.queryForObject(
                    """
                    SELECT COUNT(*) FROM information_schema.tables
                    WHERE table_schema = ? AND table_name = 'historia_clinica'
                    """,
                    Integer.class, nombreBd);
            if (n != null && n > 0) {
                return;
            }
            log.warn("Tenant {} sin tablas ERP críticas — creando desde esquema maestro", nombreBd);
            crearTablasFaltantesDesdeMaster(nombreBd);
        } catch (Exception e) {
            log.warn("No se pudo verificar/crear esquema en {}: {}", nombreBd, e.getMessage());
            try {
                crearTablasFaltantesDesdeMaster(nombreBd);
            } catch (Exception ex) {
                log.error("Fallo creando tablas en {}: {}", nombreBd, ex.getMessage());
            }
        }
    }

    /**
     * Copies structure only (CREATE TABLE ... LIKE), never rows. The LIKE pattern escapes the
     * underscore so that only names starting with "saas_" are excluded. Each failure is logged and
     * the loop continues.
     */
    private void crearTablasFaltantesDesdeMaster(String nombreBd) {
        TenantContext.withMaster(() -> {
            List<String> tablas = jdbcTemplate.queryForList(
                    """
                    SELECT table_name FROM information_schema.tables
                    WHERE table_schema = ?
                      AND table_type = 'BASE TABLE'
                      AND table_name NOT LIKE 'saas\\_%'
                    ORDER BY table_name
                    """,
                    String.class, masterDbName);

            for (String tabla : tablas) {
                // Table names go into backquoted DDL, so any name outside [A-Za-z0-9_] is skipped.
                if (tabla == null || !tabla.matches("^[a-zA-Z0-9_]+$")) {
                    continue;
                }
                Integer existe = jdbcTemplate.queryForObject(
                        """
                        SELECT COUNT(*) FROM information_schema.tables
                        WHERE table_schema = ? AND table_name = ?
                        """,
                        Integer.class, nombreBd, tabla);
                if (existe != null && existe > 0) {
                    continue;
                }
                try {
                    jdbcTemplate.execute("CREATE TABLE `" + nombreBd + "`.`" + tabla
                            + "` LIKE `" + masterDbName + "`.`" + tabla + "`");
                    log.info("Tabla {}.{} creada desde {}", nombreBd, tabla, masterDbName);
                } catch (Exception e) {
                    log.warn("No se pudo crear {}.{}: {}", nombreBd, tabla, e.getMessage());
                }
            }
            return null;
        });
    }

    private void crearBaseDatos(String nombreBd) {
        TenantContext.withMaster(() -> {
            // IF NOT EXISTS makes repeated provisioning harmless. A failed GRANT is only logged,
            // and provisioning continues with the current privileges.
            jdbcTemplate.execute("CREATE DATABASE IF NOT EXISTS `" + nombreBd
                    + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
            try {
                jdbcTemplate.execute("GRANT ALL PRIVILEGES ON `" + nombreBd + "`.* TO CURRENT_USER()");
                jdbcTemplate.execute("FLUSH PRIVILEGES");
            } catch (Exception e) {
                log.warn("No se pudo GRANT sobre {}: {} (puede requerir root en el VPS)", nombreBd, e.getMessage());
            }
            return null;
        });
    }

    private void copiarCatalogosReferencia(String tenantBd) {
        TenantContext.withMaster(() -> {
            // Catálogos CIE-10 (se prueban ambas variantes de nombre de tabla)
            copiarTablaSiExiste("cie10", tenantBd);
            // Both spellings are tried; copiarTablaSiExiste skips any one missing from the master.
            copiarTablaSiExiste("cie10antecedente", tenantBd);
            copiarTablaSiExiste("cie10_antecedente", tenantBd);
            return null;
        });
    }

    private void copiarTablaSiExiste(String tabla, String tenantBd) {
        try {
            Integer exists = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                    Integer.class, masterDbName, tabla);
            if (exists == null || exists == 0) {
                return;
            }
            // INSERT IGNORE skips rows whose keys already exist, so running it again does not
            // duplicate them; any failure is only logged at debug level.
            jdbcTemplate.execute("INSERT IGNORE INTO `" + tenantBd + "`.`" + tabla
                    + "` SELECT * FROM `" + masterDbName + "`.`" + tabla + "`");
        } catch (Exception e) {
            log.debug("No se copió tabla {}: {}", tabla, e.getMessage());
        }
    }

    /**
     * Initial admin password, encoded on each upsert and returned to the caller by provisionar and
     * repararAccesoAdmin.
     */
    public static final String ADMIN_PASSWORD_DEFAULT = "SoftOptica7d";
    public static final String ADMIN_USER = "admin";

    /**
     * Leaves an existing admin untouched, which keeps a changed password when asegurarAdmin runs
     * again.
     */
    private void crearAdminSiFalta(OpticaSaas optica, String nombreBd) {
        Integer n = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM `" + nombreBd + "`.`usuario` WHERE username = ?",
                Integer.class, ADMIN_USER);
        if (n != null && n > 0) {
            log.info("Admin ya existe en {}.usuario", nombreBd);
            return;
        }
        upsertAdminEnTenant(optica, nombreBd);
    }

    private void upsertAdminEnTenant(OpticaSaas optica, String nombreBd) {
        String hash = passwordEncoder.encode(ADMIN_PASSWORD_DEFAULT);
        // The display name uses the commercial name when present, otherwise the slug.
        String nombre = "Admin " + (optica.getNombreComercial() != null
                ? optica.getNombreComercial() : optica.getSlug());
        String email = optica.getEmailContacto();
        Integer n = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM `" + nombreBd + "`.`usuario` WHERE username = ?",
                Integer.class, ADMIN_USER);
        if (n != null && n > 0) {
            // COALESCE keeps the stored email when the optica has no contact email.
            jdbcTemplate.update(
                    "UPDATE `" + nombreBd + "`.`usuario` SET password = ?, activo = 1, rol = ?, nombre = ?, "
                            + "email = COALESCE(?, email) WHERE username = ?",
                    hash, Rol.ADMIN.name(), nombre, email, ADMIN_USER);
            log.info("Admin restablecido en {}.usuario", nombreBd);
            return;
        }
        // The database name is formatted into the SQL; the values are bound parameters, and activo
        // is fixed to 1.
        jdbcTemplate.update("""
                INSERT INTO `%s`.`usuario`
                  (nombre, username, password, email, rol, activo, estado_chat)
                VALUES (?, ?, ?, ?, ?, 1, 'DISPONIBLE')
                """.formatted(nombreBd),
                nombre, ADMIN_USER, hash, email, Rol.ADMIN.name());
        log.info("Admin creado en {}.usuario (usuario={})", nombreBd, ADMIN_USER);
    }

    /**
     * A licence is inserted only when the licencia table is empty, so an existing licence is never
     * replaced.
     */
    private void crearLicenciaSiFalta(OpticaSaas optica, String nombreBd) {
        Integer n = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM `" + nombreBd + "`.`licencia`", Integer.class);
        if (n != null && n > 0) {
            return;
        }
        // Plan y usuarios desde la suscripción activa en el maestro; vencimiento desde trialHasta
        Long opticaId = optica.getId();
        // Subscriptions live in the master database, so this lookup is wrapped in withMaster even
        // when called under a tenant slug.
        SuscripcionSaas sub = TenantContext.withMaster(() ->
                suscripcionRepository.findActivaByOpticaId(opticaId).orElse(null));
        PlanSaas plan = sub != null ? sub.getPlan() : null;
        String nombrePlan = plan != null ? plan.getNombre() : "Prueba SoftOptica";
        LocalDate inicio = LocalDate.now();
        // Without trialHasta the licence ends 7 days from today. Without a plan or its
        // usuariosMax, 3 users are allowed.
        LocalDate fin = optica.getTrialHasta() != null
                ? optica.getTrialHasta() : LocalDate.now().plusDays(7);
        int usuarios = (plan != null && plan.getUsuariosMax() != null) ? plan.getUsuariosMax() : 3;

        jdbcTemplate.update("""
                INSERT INTO `%s`.`licencia`
                  (nombre_plan, fecha_contratacion, fecha_vencimiento,
                   usuarios_permitidos, usuarios_activos, version, activo)
                VALUES (?, ?, ?, ?, 1, ?, 1)
                """.formatted(nombreBd),
                nombrePlan, inicio, fin,
                usuarios, appVersion);
        log.info("Licencia creada en {}.licencia", nombreBd);
    }
}

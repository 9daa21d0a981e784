package com.velrifen.velrifen.service.saas;

import com.velrifen.velrifen.model.saas.EstadoOpticaSaas;
import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.tenant.TenantRoutingDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Consultas SaaS directas contra el datasource maestro, sin pasar por el enrutado por tenant.
 */
@Service
public class MasterSaasQueryService {

    private final JdbcTemplate masterJdbc;

    public MasterSaasQueryService(TenantRoutingDataSource routingDataSource) {
        this.masterJdbc = new JdbcTemplate(routingDataSource.getMaster());
    }

    public OpticaSaas findOpticaBySlug(String slug) {
        if (slug == null || slug.isBlank()) {
            return null;
        }
        List<OpticaSaas> list = masterJdbc.query("""
                SELECT id, slug, nombre_comercial, razon_social, email_contacto, telefono,
                       pais, nif_cif, estado, url_acceso, nombre_bd, notas,
                       fecha_alta, fecha_activacion, trial_hasta, es_prueba_gratuita, logo_path
                FROM saas_optica WHERE slug = ? LIMIT 1
                """, OPTICA_MAPPER, slug.trim().toLowerCase());
        return list.isEmpty() ? null : list.get(0);
    }

    public PlanModulos planModulosParaSlug(String slug) {
        OpticaSaas optica = findOpticaBySlug(slug);
        if (optica == null) {
            return PlanModulos.todoPermitido();
        }
        List<PlanModulos> planes = masterJdbc.query("""
                SELECT p.codigo, p.nombre, p.usuarios_max,
                       COALESCE(p.sucursales_max, 1) AS sucursales_max,
                       p.modulo_pacientes, p.modulo_citas, p.modulo_contabilidad,
                       p.modulo_catalogo, p.modulo_laboratorio, p.modulo_portal,
                       p.modulo_whatsapp, p.modulo_fidelidad,
                       COALESCE(p.modulo_sucursales, 0) AS modulo_sucursales
                FROM saas_suscripcion s
                INNER JOIN saas_plan p ON p.id = s.plan_id
                WHERE s.optica_id = ? AND s.activa = 1
                ORDER BY s.fecha_inicio DESC
                LIMIT 1
                """,
                (rs, rowNum) -> new PlanModulos(
                        rs.getString("codigo"),
                        rs.getString("nombre"),
                        rs.getInt("usuarios_max"),
                        rs.getInt("sucursales_max"),
                        flagBit(rs, "modulo_pacientes"),
                        flagBit(rs, "modulo_citas"),
                        flagBit(rs, "modulo_contabilidad"),
                        flagBit(rs, "modulo_catalogo"),
                        flagBit(rs, "modulo_laboratorio"),
                        flagBit(rs, "modulo_portal"),
                        flagBit(rs, "modulo_whatsapp"),
                        flagBit(rs, "modulo_fidelidad"),
                        flagBit(rs, "modulo_sucursales")),
                optica.getId());
        if (planes.isEmpty()) {
            return PlanModulos.basicoPorDefecto();
        }
        return planes.get(0);
    }

    private static boolean flagBit(ResultSet rs, String column) throws SQLException {
        Object v = rs.getObject(column);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.intValue() != 0;
        }
        if (v instanceof byte[] bytes) {
            for (byte b : bytes) {
                if (b != 0) {
                    return true;
                }
            }
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "\u0001".equals(s);
    }

    private static final RowMapper<OpticaSaas> OPTICA_MAPPER = (rs, rowNum) -> {
        OpticaSaas o = new OpticaSaas();
        o.setId(rs.getLong("id"));
        o.setSlug(rs.getString("slug"));
        o.setNombreComercial(rs.getString("nombre_comercial"));
        o.setRazonSocial(rs.getString("razon_social"));
        o.setEmailContacto(rs.getString("email_contacto"));
        o.setTelefono(rs.getString("telefono"));
        o.setPais(rs.getString("pais"));
        o.setNifCif(rs.getString("nif_cif"));
        String estado = rs.getString("estado");
        if (estado != null) {
            try {
                o.setEstado(EstadoOpticaSaas.valueOf(estado));
            } catch (IllegalArgumentException e) {
                o.setEstado(EstadoOpticaSaas.BORRADOR);
            }
        }
        o.setUrlAcceso(rs.getString("url_acceso"));
        o.setNombreBd(rs.getString("nombre_bd"));
        o.setNotas(rs.getString("notas"));
        var alta = rs.getTimestamp("fecha_alta");
        if (alta != null) {
            o.setFechaAlta(alta.toLocalDateTime());
        }
        var act = rs.getTimestamp("fecha_activacion");
        if (act != null) {
            o.setFechaActivacion(act.toLocalDateTime());
        }
        var trial = rs.getDate("trial_hasta");
        if (trial != null) {
            o.setTrialHasta(trial.toLocalDate());
        }
        o.setEsPruebaGratuita(rs.getBoolean("es_prueba_gratuita"));
        o.setLogoPath(rs.getString("logo_path"));
        return o;
    };
}

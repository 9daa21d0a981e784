/*
 * Decides which application areas each role may use. Stored PermisoRol rows, one per role and
 * permission, override the built-in defaults from defaultHabilitado. asegurarSemilla creates any
 * missing row with its default, and guardarMatriz rewrites every row from a submitted checkbox
 * form. A request path is mapped to a permission by permisoParaPath and checked against the
 * caller's role, taken from its authorities or else from the user record; PROGRAMADOR is denied
 * everything regardless of stored rows.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.Permiso;
import com.velrifen.velrifen.model.PermisoRol;
import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.PermisoRolRepository;
import com.velrifen.velrifen.repository.UsuarioRepository;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PermisoService {

    /**
     * Roles that get stored rows and appear in the matrix; EnumSet iterates them in enum
     * declaration order, which fixes the row order of matrizCompleta. PROGRAMADOR is not among
     * them.
     */
    private static final Set<Rol> ROLES_ERP = EnumSet.of(Rol.ADMIN, Rol.OPTOMETRA, Rol.RECEPCION, Rol.VENDEDOR);

    private final PermisoRolRepository permisoRolRepository;
    private final UsuarioRepository usuarioRepository;

    public PermisoService(PermisoRolRepository permisoRolRepository, UsuarioRepository usuarioRepository) {
        this.permisoRolRepository = permisoRolRepository;
        this.usuarioRepository = usuarioRepository;
    }

    /**
     * Defaults used for seeding and when no row exists: ADMIN gets everything and PROGRAMADOR
     * nothing. For other roles, RECEPCION gets CONTABILIDAD but OPTOMETRA does not, and only
     * OPTOMETRA gets CONFIGURACION. The switch has no default, so a new Permiso constant must be
     * added here for the code to compile.
     */
    public static boolean defaultHabilitado(Rol rol, Permiso permiso) {
        if (rol == Rol.PROGRAMADOR) {
            return false;
        }
        if (rol == Rol.ADMIN) {
            return true;
        }
        return switch (permiso) {
            case DASHBOARD, PACIENTES, HISTORIAS, CITAS, LABORATORIO -> true;
            case VENTAS, PROBADOR, INVENTARIO -> rol == Rol.VENDEDOR || rol == Rol.RECEPCION || rol == Rol.OPTOMETRA;
            case CONTABILIDAD, MARKETING -> rol == Rol.RECEPCION || rol == Rol.VENDEDOR;
            case USUARIOS, PERMISOS, SUCURSALES, BACKUP -> false;
            case CONFIGURACION -> rol == Rol.OPTOMETRA;
        };
    }

    @Transactional
    public void asegurarSemilla() {
        // Only missing combinations are inserted; existing rows, including edited ones, are left
        // as they are.
        for (Rol rol : ROLES_ERP) {
            for (Permiso p : Permiso.values()) {
                if (permisoRolRepository.findByRolAndPermiso(rol, p).isEmpty()) {
                    PermisoRol row = new PermisoRol();
                    row.setRol(rol);
                    row.setPermiso(p);
                    row.setHabilitado(defaultHabilitado(rol, p));
                    permisoRolRepository.save(row);
                }
            }
        }
    }

    /**
     * A null role or permission means denial. A stored row wins over the default, which applies
     * only when the pair has never been seeded.
     */
    public boolean puede(Rol rol, Permiso permiso) {
        if (rol == null || permiso == null) {
            return false;
        }
        // Checked before the lookup so no stored row can enable this role.
        if (rol == Rol.PROGRAMADOR) {
            return false;
        }
        return permisoRolRepository.findByRolAndPermiso(rol, permiso)
                .map(PermisoRol::isHabilitado)
                .orElseGet(() -> defaultHabilitado(rol, permiso));
    }

    public boolean puede(Authentication auth, Permiso permiso) {
        Rol rol = rolDe(auth);
        return puede(rol, permiso);
    }

    public Rol rolDe(Authentication auth) {
        if (auth == null) {
            return null;
        }
        // The first authority of the form ROLE_<name> that names a Rol constant decides.
        // substring(5) drops the five-character prefix, and names matching no constant are
        // skipped.
        for (GrantedAuthority autoridad : auth.getAuthorities()) {
            String name = autoridad.getAuthority();
            if (name != null && name.startsWith("ROLE_")) {
                try {
                    return Rol.valueOf(name.substring(5));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // Fallback when the authentication carries no usable role authority; returns null for an
        // unknown username, which puede treats as denied.
        return usuarioRepository.findByUsername(auth.getName()).map(Usuario::getRol).orElse(null);
    }

    public Map<String, Boolean> mapaPara(Rol rol) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (Permiso p : Permiso.values()) {
            // Keys are lower-case enum names in Permiso declaration order, so VENTAS becomes
            // "ventas".
            map.put(p.name().toLowerCase(Locale.ROOT), puede(rol, p));
        }
        return map;
    }

    public Map<Rol, Map<Permiso, Boolean>> matrizCompleta() {
        // Seeding first means every cell comes from a stored row rather than from a default.
        asegurarSemilla();
        Map<Rol, Map<Permiso, Boolean>> matriz = new LinkedHashMap<>();
        for (Rol rol : ROLES_ERP) {
            Map<Permiso, Boolean> fila = new LinkedHashMap<>();
            for (Permiso p : Permiso.values()) {
                fila.put(p, puede(rol, p));
            }
            matriz.put(rol, fila);
        }
        return matriz;
    }

    @Transactional
    public void guardarMatriz(Map<String, String[]> formParams) {
        asegurarSemilla();
        for (Rol rol : ROLES_ERP) {
            for (Permiso p : Permiso.values()) {
                // Checkbox keys look like "p_RECEPCION_VENTAS". Only the key's presence counts and
                // its value is ignored, so an unchecked box, which is absent from the form,
                // disables the permission.
                String key = "p_" + rol.name() + "_" + p.name();
                boolean on = formParams.containsKey(key);
                PermisoRol row = permisoRolRepository.findByRolAndPermiso(rol, p).orElseGet(() -> {
                    PermisoRol n = new PermisoRol();
                    n.setRol(rol);
                    n.setPermiso(p);
                    return n;
                });
                // These three ADMIN permissions are forced on whatever the form sends, so the form
                // cannot switch off ADMIN's access to them.
                if (rol == Rol.ADMIN && (p == Permiso.USUARIOS || p == Permiso.PERMISOS || p == Permiso.DASHBOARD)) {
                    row.setHabilitado(true);
                } else {
                    row.setHabilitado(on);
                }
                permisoRolRepository.save(row);
            }
        }
    }

    public Set<Rol> rolesErp() {
        return ROLES_ERP;
    }

    /**
     * Maps a request path to the permission that guards it, checking specific prefixes before
     * general ones, so order matters. "/contabilidad/correo" hits CONFIGURACION before the general
     * "/contabilidad" check, "/ventas/inventario" gives INVENTARIO rather than VENTAS, and
     * "/pacientes/duplicados" gives USUARIOS before the "/pacientes" check. A null, blank or "/"
     * path means DASHBOARD, and a path matching no prefix returns null.
     */
    public Permiso permisoParaPath(String path) {
        if (path == null || path.isBlank() || "/".equals(path)) {
            return Permiso.DASHBOARD;
        }
        String p = path;
        // The query string is dropped, so "/citas?dia=1" is matched as "/citas".
        if (p.contains("?")) {
            p = p.substring(0, p.indexOf('?'));
        }
        if (p.startsWith("/usuarios/permisos") || p.equals("/usuarios/permisos")) {
            return Permiso.PERMISOS;
        }
        if (p.startsWith("/usuarios")) {
            return Permiso.USUARIOS;
        }
        if (p.startsWith("/sucursales")) {
            return Permiso.SUCURSALES;
        }
        if (p.startsWith("/admin/backup") || p.startsWith("/admin/tecnico") || p.startsWith("/backup")) {
            return Permiso.BACKUP;
        }
        if (p.startsWith("/configuracion") || p.startsWith("/contabilidad/whatsapp")
                || p.startsWith("/contabilidad/correo") || p.startsWith("/contabilidad/alegra")) {
            return Permiso.CONFIGURACION;
        }
        if (p.startsWith("/contabilidad")) {
            return Permiso.CONTABILIDAD;
        }
        if (p.startsWith("/ventas/catalogo") || p.startsWith("/ventas/inventario") || p.startsWith("/compras")) {
            return Permiso.INVENTARIO;
        }
        if (p.startsWith("/ventas")) {
            return Permiso.VENTAS;
        }
        if (p.startsWith("/probador")) {
            return Permiso.PROBADOR;
        }
        if (p.startsWith("/partes-trabajo")) {
            return Permiso.LABORATORIO;
        }
        if (p.startsWith("/citas")) {
            return Permiso.CITAS;
        }
        if (p.startsWith("/historias") || p.startsWith("/historia")) {
            return Permiso.HISTORIAS;
        }
        if (p.startsWith("/pacientes/duplicados")) {
            return Permiso.USUARIOS;
        }
        if (p.startsWith("/pacientes")) {
            return Permiso.PACIENTES;
        }
        if (p.startsWith("/membresias") || p.startsWith("/marketing") || p.startsWith("/giftcards")
                || p.startsWith("/referido")) {
            return Permiso.MARKETING;
        }
        if (p.startsWith("/dashboard") || p.equals("/inicio")) {
            return Permiso.DASHBOARD;
        }
        return null;
    }
}

/*
 * Handles the admin pages for user accounts and for per-role permissions: listing users, creating,
 * editing and deleting them, and showing and saving the role-permission matrix. Each create or
 * update follows the same path. The form values are checked, the active-user limit of the current
 * plan is enforced, any new password is encoded, the branch is applied only when the plan enables
 * branches, and the record is then saved through the repository. Users with role PROGRAMADOR are
 * hidden from the lists, cannot be assigned, and are refused on edit and delete. Errors and
 * confirmations reach the page as flash attributes on a redirect.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Permiso;
import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.service.PermisoService;
import com.velrifen.velrifen.service.SucursalService;
import com.velrifen.velrifen.service.saas.PlanAccesoService;
import com.velrifen.velrifen.service.saas.PlanModulos;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class UsuarioController {

    /** Roles que puede asignar la óptica (PROGRAMADOR queda reservado). */
    private static final List<Rol> ROLES_OPTICA = Arrays.stream(Rol.values())
            .filter(r -> r != Rol.PROGRAMADOR)
            .toList();

    /**
     * The repository is the single store of users; the plan service is asked fresh on each
     * request, so limits follow the current plan rather than a cached one.
     */
    private final UsuarioRepository usuarioRepository;
    private final PasswordEncoder passwordEncoder;
    private final PlanAccesoService planAccesoService;
    private final SucursalService sucursalService;
    private final PermisoService permisoService;

    public UsuarioController(UsuarioRepository usuarioRepository,
                             PasswordEncoder passwordEncoder,
                             PlanAccesoService planAccesoService,
                             SucursalService sucursalService,
                             PermisoService permisoService) {
        this.usuarioRepository = usuarioRepository;
        this.passwordEncoder = passwordEncoder;
        this.planAccesoService = planAccesoService;
        this.sucursalService = sucursalService;
        this.permisoService = permisoService;
    }

    /**
     * Stops a submitted "id" parameter from binding onto the form object. The form parameters in
     * guardarUsuario and actualizarUsuario take the default attribute name "usuario" from their
     * type, so the new or edited record cannot be pointed at another row's primary key.
     */
    @InitBinder("usuario")
    private void noVincularId(WebDataBinder binder) {
        binder.setDisallowedFields("id");
    }

    /**
     * The active count uses the same query as the limit checks in guardarUsuario and
     * actualizarUsuario, so the page shows the figure those checks compare against usuariosMax.
     */
    @GetMapping("/usuarios")
    public String usuarios(Model model) {
        model.addAttribute("usuarios", usuarioRepository.findByRolNotOrderByNombreAsc(Rol.PROGRAMADOR));
        model.addAttribute("roles", ROLES_OPTICA);
        model.addAttribute("nuevoUsuario", new Usuario());
        PlanModulos plan = planAccesoService.actuales();
        model.addAttribute("usuariosMaxPlan", plan.getUsuariosMax());
        model.addAttribute("usuariosActivosPlan",
                usuarioRepository.countByRolNotAndActivo(Rol.PROGRAMADOR, 1));
        if (plan.isSucursales()) {
            model.addAttribute("sucursales", sucursalService.listarActivas());
        }
        return "usuarios/usuarios";
    }

    /**
     * Builds one row per Permiso with one checkbox per ERP role, in the order
     * permisoService.rolesErp() returns. LinkedHashMap keeps that order so the columns line up
     * with the headers.
     */
    @GetMapping("/usuarios/permisos")
    public String permisos(Model model) {
        // The seed is ensured before the matrix is read, so a fresh database still produces a full
        // matrix.
        permisoService.asegurarSemilla();
        Map<Rol, Map<Permiso, Boolean>> matriz = permisoService.matrizCompleta();
        List<Rol> roles = new ArrayList<>(permisoService.rolesErp());
        List<Map<String, Object>> filas = new ArrayList<>();
        for (Permiso perm : Permiso.values()) {
            Map<String, Object> fila = new LinkedHashMap<>();
            fila.put("codigo", perm.name());
            fila.put("etiqueta", perm.getEtiqueta());
            fila.put("descripcion", perm.getDescripcion());
            Map<String, Boolean> checks = new LinkedHashMap<>();
            Map<String, Boolean> locks = new LinkedHashMap<>();
            for (Rol rol : roles) {
                // ADMIN always keeps USUARIOS, PERMISOS and DASHBOARD. These are shown as checked
                // and locked whatever the stored matrix says.
                boolean locked = rol == Rol.ADMIN && (perm == Permiso.USUARIOS || perm == Permiso.PERMISOS || perm == Permiso.DASHBOARD);
                // A role missing from the matrix falls back to an empty map, and a missing
                // permission gives null. Boolean.TRUE.equals turns both into false.
                boolean on = Boolean.TRUE.equals(matriz.getOrDefault(rol, Map.of()).get(perm));
                if (locked) on = true;
                checks.put(rol.name(), on);
                locks.put(rol.name(), locked);
            }
            fila.put("checks", checks);
            fila.put("locks", locks);
            filas.add(fila);
        }
        model.addAttribute("roles", roles);
        model.addAttribute("filasPermiso", filas);
        return "usuarios/permisos";
    }

    /**
     * Copies every request parameter name and its values unchanged into a map. All reading of the
     * checkbox names is left to permisoService.guardarMatriz.
     */
    @PostMapping("/usuarios/permisos")
    public String guardarPermisos(HttpServletRequest request, RedirectAttributes ra) {
        Map<String, String[]> params = new HashMap<>();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String n = names.nextElement();
            params.put(n, request.getParameterValues(n));
        }
        permisoService.guardarMatriz(params);
        ra.addFlashAttribute("mensaje", "Permisos por rol actualizados.");
        return "redirect:/usuarios/permisos";
    }

    /**
     * Checks run in a fixed order: blank username, duplicate username after trimming, blank
     * password, role default, then plan limit. The password is encoded only after all checks pass,
     * and any exception is turned into a flash message.
     */
    @PostMapping("/usuarios/guardar")
    public String guardarUsuario(Usuario usuario,
                                 @RequestParam(required = false) Long sucursalId,
                                 RedirectAttributes ra) {
        try {
            if (usuario.getUsername() == null || usuario.getUsername().isBlank()) {
                ra.addFlashAttribute("error", "Indique un nombre de usuario.");
                return "redirect:/usuarios";
            }
            String username = usuario.getUsername().trim();
            usuario.setUsername(username);
            if (usuarioRepository.findByUsername(username).isPresent()) {
                ra.addFlashAttribute("error",
                        "Ya existe un usuario con el nombre «" + username + "». Elija otro (por ejemplo admin.norte).");
                return "redirect:/usuarios";
            }
            if (usuario.getPassword() == null || usuario.getPassword().isBlank()) {
                ra.addFlashAttribute("error", "Indique una contraseña.");
                return "redirect:/usuarios";
            }
            // A missing role, or an attempt to create a PROGRAMADOR, silently becomes RECEPCION.
            if (usuario.getRol() == null || usuario.getRol() == Rol.PROGRAMADOR) {
                usuario.setRol(Rol.RECEPCION);
            }
            PlanModulos plan = planAccesoService.actuales();
            long activos = usuarioRepository.countByRolNotAndActivo(Rol.PROGRAMADOR, 1);
            // The limit applies only when the new user is created active. For example, with
            // usuariosMax 3 and 3 active users, activo=1 is rejected, while a null activo passes
            // and is stored as 0 below.
            boolean activar = usuario.getActivo() != null && usuario.getActivo() == 1;
            if (activar && activos >= plan.getUsuariosMax()) {
                ra.addFlashAttribute("error",
                        "Tu plan «" + plan.getNombre() + "» permite máximo " + plan.getUsuariosMax()
                                + " usuarios activos. Amplía el plan o desactiva otro usuario.");
                return "redirect:/usuarios";
            }
            usuario.setPassword(passwordEncoder.encode(usuario.getPassword()));
            if (usuario.getActivo() == null) {
                usuario.setActivo(0);
            }
            aplicarSucursal(usuario, sucursalId, plan);
            usuarioRepository.save(usuario);
            ra.addFlashAttribute("mensaje", "Usuario «" + username + "» creado correctamente.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", mensajeErrorGuardado(e));
        }
        return "redirect:/usuarios";
    }

    /**
     * An unknown id makes orElseThrow throw NoSuchElementException, which this method does not
     * catch.
     */
    @GetMapping("/usuarios/editar/{id}")
    public String editarUsuario(@PathVariable Long id, Model model, RedirectAttributes ra) {
        Usuario usuario = usuarioRepository.findById(id).orElseThrow();
        if (usuario.getRol() == Rol.PROGRAMADOR) {
            ra.addFlashAttribute("error", "Ese usuario solo lo gestiona SoftOptica.");
            return "redirect:/usuarios";
        }
        model.addAttribute("usuario", usuario);
        model.addAttribute("roles", ROLES_OPTICA);
        if (planAccesoService.actuales().isSucursales()) {
            model.addAttribute("sucursales", sucursalService.listarActivas());
        }
        return "usuarios/editar-usuario";
    }

    @PostMapping("/usuarios/actualizar/{id}")
    public String actualizarUsuario(@PathVariable Long id,
                                    Usuario datos,
                                    @RequestParam(required = false) Long sucursalId,
                                    RedirectAttributes ra) {
        try {
            Usuario usuario = usuarioRepository.findById(id).orElseThrow();
            if (usuario.getRol() == Rol.PROGRAMADOR) {
                ra.addFlashAttribute("error", "Ese usuario solo lo gestiona SoftOptica.");
                return "redirect:/usuarios";
            }
            // A blank or missing username keeps the current one. A name already owned by a
            // different id throws IllegalArgumentException, which the catch below sends back to
            // the edit page with its own message.
            if (datos.getUsername() != null && !datos.getUsername().isBlank()) {
                String username = datos.getUsername().trim();
                usuarioRepository.findByUsername(username).ifPresent(otro -> {
                    if (!otro.getId().equals(id)) {
                        throw new IllegalArgumentException("Ya existe un usuario con el nombre «" + username + "».");
                    }
                });
                usuario.setUsername(username);
            }
            // The plan limit is checked only on an inactive-to-active change, so saving an already
            // active user never trips it. For example, with usuariosMax 3 and 3 active users,
            // reactivating a fourth redirects back to the edit form.
            boolean eraActivo = usuario.isActivo();
            boolean seraActivo = datos.getActivo() != null && datos.getActivo() == 1;
            if (seraActivo && !eraActivo) {
                PlanModulos plan = planAccesoService.actuales();
                long activos = usuarioRepository.countByRolNotAndActivo(Rol.PROGRAMADOR, 1);
                if (activos >= plan.getUsuariosMax()) {
                    ra.addFlashAttribute("error",
                            "Tu plan «" + plan.getNombre() + "» permite máximo " + plan.getUsuariosMax()
                                    + " usuarios activos.");
                    return "redirect:/usuarios/editar/" + id;
                }
            }
            usuario.setNombre(datos.getNombre());
            usuario.setEmail(datos.getEmail());
            // A null or PROGRAMADOR role in the form leaves the stored role unchanged.
            if (datos.getRol() != null && datos.getRol() != Rol.PROGRAMADOR) {
                usuario.setRol(datos.getRol());
            }
            // Any non-null activo value stores 1; an absent parameter stores 0.
            if (datos.getActivo() == null) {
                usuario.setActivo(0);
            } else {
                usuario.setActivo(1);
            }
            // A blank password field keeps the stored hash.
            if (datos.getPassword() != null && !datos.getPassword().isBlank()) {
                usuario.setPassword(passwordEncoder.encode(datos.getPassword()));
            }
            aplicarSucursal(usuario, sucursalId, planAccesoService.actuales());
            usuarioRepository.save(usuario);
            ra.addFlashAttribute("mensaje", "Usuario actualizado.");
            return "redirect:/usuarios";
        } catch (IllegalArgumentException e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/usuarios/editar/" + id;
        } catch (Exception e) {
            ra.addFlashAttribute("error", mensajeErrorGuardado(e));
            return "redirect:/usuarios/editar/" + id;
        }
    }

    @PostMapping("/usuarios/eliminar/{id}")
    public String eliminarUsuario(@PathVariable Long id, RedirectAttributes ra) {
        // An unknown id falls through every check and redirects without a message.
        Usuario usuario = usuarioRepository.findById(id).orElse(null);

        if (usuario != null && usuario.getRol() == Rol.PROGRAMADOR) {
            ra.addFlashAttribute("error", "Ese usuario solo lo gestiona SoftOptica.");
            return "redirect:/usuarios";
        }

        // Refuses to delete an ADMIN when no other active ADMIN remains. For example, with admins
        // A (active) and B (inactive), deleting A counts 0 others and is refused, while deleting B
        // counts A and succeeds.
        if (usuario != null && usuario.getRol() == Rol.ADMIN) {
            long otrosAdmins = usuarioRepository.findByRolNotOrderByNombreAsc(Rol.PROGRAMADOR).stream()
                    .filter(u -> u.getRol() == Rol.ADMIN)
                    .filter(u -> !u.getId().equals(id))
                    .filter(Usuario::isActivo)
                    .count();
            if (otrosAdmins == 0) {
                ra.addFlashAttribute("error",
                        "No puede eliminar el único administrador activo. "
                                + "Cree otro ADMIN antes o use «Reparar acceso admin» en el panel SoftOptica.");
                return "redirect:/usuarios";
            }
        }

        if (usuario != null) {
            usuarioRepository.deleteById(id);
        }
        return "redirect:/usuarios";
    }

    /**
     * When the plan has no branches, the user's branch is left untouched. Otherwise a null id
     * clears it, and an id that sucursalService.buscar does not find also clears it through
     * orElse(null).
     */
    private void aplicarSucursal(Usuario usuario, Long sucursalId, PlanModulos plan) {
        if (plan == null || !plan.isSucursales()) {
            return;
        }
        if (sucursalId == null) {
            usuario.setSucursal(null);
            return;
        }
        usuario.setSucursal(sucursalService.buscar(sucursalId).orElse(null));
    }

    /**
     * Maps a save failure to a user-facing message. The top-level message is matched against
     * "Duplicate", the marker string, or "username". Each nested cause is matched only against the
     * first two, and the chain is walked until getCause returns null.
     */
    private String mensajeErrorGuardado(Exception e) {
        String msg = e.getMessage() != null ? e.getMessage() : "";
        if (msg.contains("Duplicate") || msg.contains("UK863n1y3x0jalatoir4325ehal") || msg.contains("username")) {
            return "Ese nombre de usuario ya existe. Elija otro distinto.";
        }
        Throwable cause = e.getCause();
        while (cause != null) {
            String c = cause.getMessage() != null ? cause.getMessage() : "";
            if (c.contains("Duplicate") || c.contains("UK863n1y3x0jalatoir4325ehal")) {
                return "Ese nombre de usuario ya existe. Elija otro distinto.";
            }
            cause = cause.getCause();
        }
        // When the exception has no usable message, the class simple name is shown instead, so the
        // text never ends after the colon.
        return "No se pudo guardar el usuario: " + (msg.isBlank() ? e.getClass().getSimpleName() : msg);
    }
}

package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.service.PermisoService;

import java.util.Collections;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/** Expone en TODAS las vistas Thymeleaf el mapa de permisos del usuario autenticado.
 *  Si no hay sesión o el usuario no tiene rol, el mapa va vacío. */
@ControllerAdvice
public class PermisoAdvice {

    private final PermisoService permisoService;

    public PermisoAdvice(PermisoService permisoService) {
        this.permisoService = permisoService;
    }

    @ModelAttribute("permisos")
    public Map<String, Boolean> permisos() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // "anonymousUser" is the principal Spring Security assigns to anonymous requests, which
        // still report as authenticated. Without this check those requests would ask for a role.
        if (auth == null || !auth.isAuthenticated() || "anonymousUser".equals(auth.getPrincipal())) {
            return Collections.emptyMap();
        }
        Rol rol = permisoService.rolDe(auth);
        if (rol == null) {
            return Collections.emptyMap();
        }
        // The seed is ensured before the map is read, on every request that builds a model.
        permisoService.asegurarSemilla();
        return permisoService.mapaPara(rol);
    }
}

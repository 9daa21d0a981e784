/*
 * Checks each authenticated request against the role permission for its path. The path is mapped
 * to a Permiso, and the user's authentication is tested against it. A refused dashboard request
 * gets a 403. Any other refusal redirects to the dashboard with an error flash message.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Permiso;
import com.velrifen.velrifen.service.PermisoService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UrlPathHelper;

/**
 * Aplica la matriz de permisos por rol a la ruta pedida; las peticiones anónimas pasan
 * (las resuelve Spring Security).
 */
@Component
public class PermisoInterceptor implements HandlerInterceptor {

    private final PermisoService permisoService;

    public PermisoInterceptor(PermisoService permisoService) {
        this.permisoService = permisoService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Unauthenticated and anonymous requests pass here because there is no role to check.
        if (auth == null || !auth.isAuthenticated() || auth instanceof AnonymousAuthenticationToken) {
            return true;
        }
        Permiso permiso = permisoService.permisoParaPath(UrlPathHelper.defaultInstance.getPathWithinApplication(request));
        // A null permission means the path needs no specific permission, so it passes.
        if (permiso == null || permisoService.puede(auth, permiso)) {
            return true;
        }
        String mensaje = "No tienes permiso para acceder a " + permiso.getEtiqueta() + ".";
        // The dashboard is where other refusals are sent, so redirecting a refused dashboard
        // request there would loop; a 403 is sent instead.
        if (permiso == Permiso.DASHBOARD) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, mensaje);
            return false;
        }
        String destino = request.getContextPath() + "/dashboard";
        // The flash map must be saved against the destination before the redirect is sent, so the
        // error message survives into the next request.
        RequestContextUtils.getOutputFlashMap(request).put("error", mensaje);
        RequestContextUtils.saveOutputFlashMap(destino, request, response);
        response.sendRedirect(destino);
        return false;
    }
}

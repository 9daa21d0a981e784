/*
 * Guards requests with a private-access check for the probador module. A request passes when its
 * path is the access page or the unlock path, or when the current session holds access for that
 * module. Any other request is redirected to the access page and goes no further.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.service.saas.AccesoPrivadoService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.UrlPathHelper;

/** Exige el token de acceso privado para el probador; sin él, envía a /probador/acceso. */
@Component
public class AccesoPrivadoInterceptor implements HandlerInterceptor {

    private final AccesoPrivadoService accesoPrivadoService;

    public AccesoPrivadoInterceptor(AccesoPrivadoService accesoPrivadoService) {
        this.accesoPrivadoService = accesoPrivadoService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The path is taken relative to the application, so the prefix checks below work under any
        // context path.
        String path = UrlPathHelper.defaultInstance.getPathWithinApplication(request);
        // The access and unlock paths must pass without the check, or the redirect target would
        // itself be blocked and loop. getSession(false) passes null when there is no session
        // instead of creating one.
        if (path.startsWith("/probador/acceso") || path.startsWith("/probador/desbloquear")
                || accesoPrivadoService.tieneAcceso(request.getSession(false), AccesoPrivadoService.MODULO_PROBADOR)) {
            return true;
        }
        response.sendRedirect(request.getContextPath() + "/probador/acceso");
        // Returning false stops the handler chain after the redirect has been sent.
        return false;
    }
}

/*
 * Each request path is checked against the tenant's plan through the plan access service. Allowed
 * paths continue. A blocked path gets a message naming the module it requires, and the response
 * then depends on whether the request carries a user principal.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.service.saas.PlanAccesoService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UrlPathHelper;

/**
 * Bloquea las rutas de módulos que el plan SaaS de la óptica no incluye: el personal vuelve al
 * dashboard con un aviso; las peticiones anónimas (portal) reciben 403.
 */
@Component
public class PlanModuloInterceptor implements HandlerInterceptor {

    private final PlanAccesoService planAccesoService;

    public PlanModuloInterceptor(PlanAccesoService planAccesoService) {
        this.planAccesoService = planAccesoService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String path = UrlPathHelper.defaultInstance.getPathWithinApplication(request);
        if (planAccesoService.permiteRuta(path)) {
            return true;
        }
        String mensaje = "Tu plan no incluye el módulo " + planAccesoService.nombreModuloRequerido(path) + ".";
        // Without a principal there is no staff session to send back to the dashboard, so a 403
        // carrying the message is sent instead.
        if (request.getUserPrincipal() == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, mensaje);
            return false;
        }
        // Signed-in users are redirected to the dashboard, and the flash map is saved against that
        // destination so the message is shown there.
        String destino = request.getContextPath() + "/dashboard";
        RequestContextUtils.getOutputFlashMap(request).put("error", mensaje);
        RequestContextUtils.saveOutputFlashMap(destino, request, response);
        response.sendRedirect(destino);
        return false;
    }
}

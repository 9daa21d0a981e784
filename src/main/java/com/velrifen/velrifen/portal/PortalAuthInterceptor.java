/*
 * Spring MVC interceptor that lets a request through only when the session holds a portal patient
 * id, and otherwise redirects to the portal login.
 */
package com.velrifen.velrifen.portal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/** Exige paciente autenticado en el portal; si no, envía al login del portal. */
@Component
public class PortalAuthInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // getSession(false) does not create a session for anonymous visitors.
        if (PortalSesion.getPacienteId(request.getSession(false)) != null) {
            return true;
        }
        // Prefixing the context path keeps the redirect correct outside the root; returning false
        // stops the handler from running.
        response.sendRedirect(request.getContextPath() + "/portal/login");
        return false;
    }
}

/*
 * Blocks the panel on a local node whose license is locked. Each MVC request is checked, and it is
 * redirected to the license page only when edge mode and mandatory licensing are both on, the
 * route is not exempt, and LicenciaLocalService reports access as blocked. The exempt route list
 * decides what stays reachable while the node is locked.
 */
package com.velrifen.velrifen.sync;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class LicenciaLocalInterceptor implements HandlerInterceptor {

    private final LicenciaLocalService licenciaLocalService;
    private final SoftOpticaRuntimeProperties props;

    public LicenciaLocalInterceptor(LicenciaLocalService licenciaLocalService,
                                     SoftOpticaRuntimeProperties props) {
        this.licenciaLocalService = licenciaLocalService;
        this.props = props;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Cloud instances, and edge nodes with licenciaObligatoria turned off, let every request
        // through without any further checks.
        if (!props.isEdge() || !props.isLicenciaObligatoria()) return true;

        String path = normalizePath(request.getServletPath());
        if (esRutaLibre(path)) return true;

        // Exempt routes return before this check, so the service is never asked about static
        // assets, login or the sync API.
        if (!licenciaLocalService.isAccesoBloqueado()) return true;

        if (path.contains("/local/licencia")) return true;

        // Returning false stops the handler chain once the redirect has been written.
        response.sendRedirect("/local/licencia");
        return false;
    }

    private static String normalizePath(String uri) {
        // A null or blank path becomes '/', which esRutaLibre treats as free.
        if (uri == null || uri.isBlank()) return "/";
        int q = uri.indexOf('?');
        if (q >= 0) uri = uri.substring(0, q);
        // Cuts a ';' suffix such as a session id, so '/login;jsessionid=ab' still matches the
        // login rule.
        int sc = uri.indexOf(';');
        if (sc >= 0) uri = uri.substring(0, sc);
        if (uri.isBlank()) return "/";
        return uri;
    }

    /**
     * Matching uses prefix, suffix and substring tests, so any path ending in '/login' or
     * '/logout', at any depth, is exempt, not only the root ones.
     */
    private static boolean esRutaLibre(String path) {
        return path.startsWith("/api/sync")
                || path.startsWith("/css/")
                || path.startsWith("/js/")
                || path.startsWith("/img/")
                || path.startsWith("/uploads/")
                || path.equals("/")
                || path.startsWith("/#")
                || path.equals("/login")
                || path.endsWith("/login")
                || path.contains("/login/")
                || path.equals("/logout")
                || path.endsWith("/logout")
                || path.contains("/local/licencia")
                || path.startsWith("/descargas/")
                || path.equals("/error");
    }
}

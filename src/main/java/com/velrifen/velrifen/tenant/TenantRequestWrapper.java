package com.velrifen.velrifen.tenant;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Presenta /{slug} como context path y el resto de la ruta como servlet path, para que
 * seguridad, mapeos, enlaces @{...} y redirecciones funcionen bajo /{slug}/...
 */
public class TenantRequestWrapper extends HttpServletRequestWrapper {

    private final String contextPath;
    private final String rest;

    public TenantRequestWrapper(HttpServletRequest request, String slug, String rest) {
        super(request);
        String base = request.getContextPath() != null ? request.getContextPath() : "";
        this.contextPath = base + "/" + slug;
        this.rest = rest;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getServletPath() {
        return rest;
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    /** La URI original, salvo que no empiece por el nuevo context path (slug en otra grafía). */
    @Override
    public String getRequestURI() {
        String uri = super.getRequestURI();
        return uri.startsWith(contextPath) ? uri : contextPath + rest;
    }
}

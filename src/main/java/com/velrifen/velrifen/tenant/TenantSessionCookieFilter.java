/*
 * Rewrites the Path attribute of the JSESSIONID Set-Cookie header to the request's context path,
 * so that a tenant's session cookie is sent only under that tenant's path. The request is wrapped
 * so that creating a session or changing its id calls fijarRuta. fijarRuta then edits the
 * Set-Cookie headers already on the response, provided the response is not yet committed.
 */
package com.velrifen.velrifen.tenant;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Limita la cookie de sesión de cada tenant a su ruta /{slug}: al crearse o renovarse la
 * sesión, reescribe el Path del Set-Cookie JSESSIONID con el context path del tenant.
 */
public class TenantSessionCookieFilter extends OncePerRequestFilter {

    /**
     * Matches the first "; Path=..." attribute, case-insensitively, up to the next semicolon. For
     * example, with ctx "/acme", "JSESSIONID=abc; Path=/; HttpOnly" becomes "JSESSIONID=abc;
     * Path=/acme; HttpOnly". A cookie without a Path attribute is left unchanged.
     */
    private static final Pattern PATH = Pattern.compile("(?i);\\s*Path=[^;]*");

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        String ctx = request.getContextPath();
        // With no context path there is no tenant prefix to scope to, so the request passes
        // through unwrapped.
        if (ctx == null || ctx.isEmpty()) {
            filterChain.doFilter(request, response);
            return;
        }
        filterChain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public HttpSession getSession(boolean create) {
                HttpSession session = super.getSession(create);
                // getSession(false) never creates a session, so the cookie is only rewritten when
                // creation was allowed; if the session already existed, no JSESSIONID header is
                // present and fijarRuta returns early.
                if (create) {
                    fijarRuta(response, ctx);
                }
                return session;
            }

            @Override
            public HttpSession getSession() {
                return getSession(true);
            }

            @Override
            public String changeSessionId() {
                String id = super.changeSessionId();
                // A changed session id makes the container send a new JSESSIONID cookie, which
                // also needs the tenant path.
                fijarRuta(response, ctx);
                return id;
            }
        }, response);
    }

    private static void fijarRuta(HttpServletResponse response, String ctx) {
        // Headers can no longer be changed once the response is committed.
        if (response.isCommitted()) {
            return;
        }
        // The headers are copied first because setHeader below clears every Set-Cookie value.
        List<String> cookies = new ArrayList<>(response.getHeaders("Set-Cookie"));
        if (cookies.stream().noneMatch(c -> c.startsWith("JSESSIONID="))) {
            return;
        }
        for (int i = 0; i < cookies.size(); i++) {
            String c = cookies.get(i);
            if (c.startsWith("JSESSIONID=")) {
                c = PATH.matcher(c).replaceFirst("; Path=" + ctx);
            }
            // setHeader replaces all existing Set-Cookie headers with the first one, and addHeader
            // then puts the rest back in their original order, keeping any other cookies.
            if (i == 0) {
                response.setHeader("Set-Cookie", c);
            } else {
                response.addHeader("Set-Cookie", c);
            }
        }
    }
}

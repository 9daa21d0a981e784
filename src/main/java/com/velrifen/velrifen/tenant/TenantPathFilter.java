/*
 * Routes each request to a tenant by its first path segment. It sets the slug in TenantContext and
 * either answers with a 302 redirect or forwards a TenantRequestWrapper that carries the slug and
 * the rest of the path. In edge mode the configured slug wins over the URL and no database lookup
 * happens. Otherwise a first segment that is not reserved is looked up in saas_optica on the
 * master database and cached in slugCache, and its data source is registered in
 * TenantRoutingDataSource. Root paths that match nothing fall back to a default slug. The finally
 * block clears the thread-bound tenant state on every exit path.
 */
package com.velrifen.velrifen.tenant;

import com.velrifen.velrifen.sync.SoftOpticaRuntimeProperties;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Routing de tenants SaaS vía path.
 *
 * <ul>
 *   <li>/{slug}/... → tenant dinámico desde saas_optica.nombre_bd</li>
 *   <li>/cristal/... → óptica piloto cristal</li>
 *   <li>Resto de rutas raíz → slug por defecto (cristal, o el de edge)</li>
 * </ul>
 */
public class TenantPathFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(TenantPathFilter.class);

    private final TenantRoutingDataSource routingDataSource;
    private final JdbcTemplate jdbcTemplate;
    private final SoftOpticaRuntimeProperties softOpticaProps;

    /** slug → nombre_bd (caché en memoria) */
    private final Map<String, String> slugCache = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last full load by refreshCacheIfNeeded; zero, as set by
     * invalidateCache, makes the next refresh reload.
     */
    private volatile long cacheLoadedAt;
    /**
     * Age after which refreshCacheIfNeeded reloads the whole slug map: 30 seconds.
     */
    private static final long CACHE_TTL_MS = 30_000L;

    /**
     * Reserved first segments listed here are neither redirected under a tenant prefix nor treated
     * as an edge tenant slug, so they stay at the root.
     */
    private static final Set<String> PUBLIC_ROOT_SEGMENTS = Set.of(
            "producto", "saas", "img", "css", "js", "uploads", "error", "actuator", "portal", "reservar", "referido",
            "control", "www", "mail", "app", "softoptica", "robots.txt", "sitemap.xml", "local", "descargas");

    public TenantPathFilter(TenantRoutingDataSource routingDataSource, JdbcTemplate jdbcTemplate) {
        this(routingDataSource, jdbcTemplate, null);
    }

    /**
     * softOpticaProps may be null, as the two-argument constructor passes; isEdge() is then false
     * and every edge branch is skipped.
     */
    public TenantPathFilter(TenantRoutingDataSource routingDataSource, JdbcTemplate jdbcTemplate,
                            SoftOpticaRuntimeProperties softOpticaProps) {
        this.routingDataSource = routingDataSource;
        this.jdbcTemplate = jdbcTemplate;
        this.softOpticaProps = softOpticaProps;
    }

    /** Instalación dedicada optica-cliente (modo edge). */
    private boolean isEdge() {
        return softOpticaProps != null && softOpticaProps.isEdge();
    }

    /** Slug fijo en edge para rutas ambiguas (login, raíz). */
    private String edgeSlugActivado() {
        // Returns null outside edge mode, for a blank slug, or for the placeholder "pendiente".
        // Otherwise it returns the trimmed slug in lower case, e.g. " Norte " becomes "norte".
        if (!isEdge() || softOpticaProps == null) {
            return null;
        }
        String s = softOpticaProps.getTenantSlug();
        if (s == null || s.isBlank() || "pendiente".equalsIgnoreCase(s.trim())) {
            return null;
        }
        return s.trim().toLowerCase(Locale.ROOT);
    }

    /** Slug para URLs ambiguas en edge (redirección /login). */
    private String edgeRouteSlug() {
        String activado = edgeSlugActivado();
        // Falls back to "cristal" when edge mode has no activated slug, so redirect targets always
        // have a prefix.
        return activado != null ? activado : "cristal";
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        // The try/finally makes sure TenantContext and TenantBranding are cleared even after a
        // redirect or an exception, so a pooled thread never carries one request's tenant into the
        // next.
        try {
            String uri = request.getRequestURI();
            String context = request.getContextPath() != null ? request.getContextPath() : "";
            // Strips the servlet context path, e.g. context "/app" and URI "/app/a/b" give "/a/b";
            // an empty result becomes "/".
            String path = uri.startsWith(context) ? uri.substring(context.length()) : uri;
            if (path.isEmpty()) {
                path = "/";
            }

            // A split limit of 2 keeps everything after the first segment intact. "/a/x/y" gives
            // first "a" and rest "/x/y"; "/" gives first "" and rest "/".
            String[] parts = path.startsWith("/") ? path.substring(1).split("/", 2) : path.split("/", 2);
            String first = parts.length > 0 ? parts[0] : "";
            String rest = parts.length > 1 ? "/" + parts[1] : "/";

            // Only GET and HEAD are redirected in the branches below; other methods are forwarded
            // so that request bodies, such as a login POST, are not lost.
            boolean read = "GET".equalsIgnoreCase(request.getMethod())
                    || "HEAD".equalsIgnoreCase(request.getMethod());

            // /login en raíz: en edge va a /{slug}/login; fuera de edge, GET/HEAD redirige a /#acceso
            if ("login".equalsIgnoreCase(first)) {
                // In edge mode a root /login never falls through. GET/HEAD get a redirect to the
                // slug's login, keeping the query string, and other methods are forwarded as that
                // tenant's /login.
                if (isEdge()) {
                    String edgeSlug = edgeSlugActivado();
                    if (edgeSlug != null) {
                        if (read) {
                            String qs = request.getQueryString();
                            String target = "/" + edgeSlug + "/login"
                                    + (qs != null && !qs.isBlank() ? "?" + qs : "");
                            response.setStatus(HttpServletResponse.SC_FOUND);
                            response.setHeader("Location", target);
                            return;
                        }
                        TenantContext.setSlug(edgeSlug);
                        filterChain.doFilter(new TenantRequestWrapper(request, edgeSlug, "/login"), response);
                        return;
                    }
                    // Edge mode without an activated slug forwards the request unchanged under the
                    // placeholder slug.
                    TenantContext.setSlug("pendiente");
                    filterChain.doFilter(request, response);
                    return;
                }
                // Outside edge mode a non-read /login is not handled here and continues to the
                // reserved-segment and tenant checks below.
                if (read) {
                    clearRootSessionCookie(response);
                    response.setStatus(HttpServletResponse.SC_FOUND);
                    response.setHeader("Location", "/#acceso");
                    return;
                }
            }

            // Primer segmento reservado y no público: se redirige bajo /{prefijo}
            if (!first.isBlank() && TenantContext.isReservedPathSegment(first)
                    && !PUBLIC_ROOT_SEGMENTS.contains(first.toLowerCase())) {
                // login/logout solo redirigen en GET/HEAD; los demás métodos siguen en raíz
                boolean authEndpoint = "login".equalsIgnoreCase(first) || "logout".equalsIgnoreCase(first);
                // For login/logout, only GET/HEAD redirect; other methods skip this block. Any
                // other reserved, non-public segment redirects for every method. Example outside
                // edge: GET /seg/a?x=1 with reserved "seg" goes to /cristal/seg/a?x=1, because the
                // whole path, including the segment, is appended.
                if (!authEndpoint || read) {
                    if (!isEdge()) {
                        clearRootSessionCookie(response);
                    }
                    String qs = request.getQueryString();
                    String prefix = isEdge() ? edgeRouteSlug() : "cristal";
                    String target = "/" + prefix + path
                            + (qs != null && !qs.isBlank() ? "?" + qs : "");
                    response.setStatus(HttpServletResponse.SC_FOUND);
                    response.setHeader("Location", target);
                    return;
                }
            }

            // ── Edge: slug fijo si está activado; si no, el de la URL ─────
            if (isEdge() && !first.isBlank()
                    && !TenantContext.isReservedPathSegment(first)
                    && !PUBLIC_ROOT_SEGMENTS.contains(first.toLowerCase())) {
                // In edge mode any first segment that is neither reserved nor public is taken as
                // the slug without checking saas_optica.
                String urlSlug = first.toLowerCase(Locale.ROOT);
                String activado = edgeSlugActivado();
                String canonical = activado != null ? activado : urlSlug;
                // When the URL slug differs from the activated one, a read is redirected to the
                // activated slug with the same rest and query. Other methods are served under the
                // activated slug without a redirect.
                if (activado != null && !activado.equals(urlSlug) && read) {
                    String qs = request.getQueryString();
                    String target = "/" + activado + rest
                            + (qs != null && !qs.isBlank() ? "?" + qs : "");
                    response.setStatus(HttpServletResponse.SC_FOUND);
                    response.setHeader("Location", target);
                    return;
                }
                TenantContext.setSlug(canonical);
                // A bare /{slug} or /{slug}/ is sent to that tenant's login page.
                if ("/".equals(rest) || rest.isBlank()) {
                    response.setStatus(HttpServletResponse.SC_FOUND);
                    response.setHeader("Location", "/" + canonical + "/login");
                    return;
                }
                filterChain.doFilter(new TenantRequestWrapper(request, canonical, rest), response);
                return;
            }

            // The database lookup runs only on a cache miss, and only non-null results are cached.
            // An unknown slug is therefore queried again on each request and then falls through to
            // the default-slug handling below.
            if (!first.isBlank() && !TenantContext.isReservedPathSegment(first)
                    && !"cristal".equalsIgnoreCase(first)) {
                String slug = first.toLowerCase();
                String nombreBd = slugCache.get(slug);
                if (nombreBd == null) {
                    nombreBd = resolverNombreBd(slug);
                    if (nombreBd != null) {
                        slugCache.put(slug, nombreBd);
                    }
                }
                if (nombreBd != null) {
                    // Registers the tenant's data source before the slug is set, so later database
                    // access under this slug can be routed.
                    routingDataSource.getOrCreateTenantDataSource(slug, nombreBd);
                    TenantContext.setSlug(slug);
                    // GET del formulario de login → BD maestra
                    if (("/login".equals(rest) || rest.startsWith("/login?"))
                            && "GET".equalsIgnoreCase(request.getMethod())) {
                        // Only GET of the login form forces the master database; a POST to /login
                        // stays on the tenant database.
                        TenantContext.setForceMaster(true);
                    }
                    // Rutas de licencia de sync → BD maestra
                    if (rest.equals("/api/sync/licencia") || rest.startsWith("/api/sync/licencia/")) {
                        // Covers both the exact path and any subpath of the sync licence API.
                        TenantContext.setForceMaster(true);
                    }
                    // /{slug} sin subruta → login del tenant
                    if ("/".equals(rest) || rest.isBlank()) {
                        response.setStatus(HttpServletResponse.SC_FOUND);
                        response.setHeader("Location", "/" + slug + "/login");
                        return;
                    }
                    filterChain.doFilter(new TenantRequestWrapper(request, slug, rest), response);
                    return;
                }
            }

            // parts.length == 1 means "/cristal" with no trailing slash; that case and "/cristal/"
            // redirect to /cristal/login.
            if ("cristal".equalsIgnoreCase(first) && !TenantContext.isReservedPathSegment(first)) {
                TenantContext.setSlug("cristal");
                if (parts.length == 1 || "/".equals(rest) || rest.isBlank()) {
                    response.setStatus(HttpServletResponse.SC_FOUND);
                    response.setHeader("Location", "/cristal/login");
                    return;
                }
                filterChain.doFilter(new TenantRequestWrapper(request, "cristal", rest), response);
                return;
            }

            // Root paths that match no branch keep their URL and run under the edge slug,
            // "pendiente" or "cristal".
            if (isEdge()) {
                String edgeSlug = edgeSlugActivado();
                TenantContext.setSlug(edgeSlug != null ? edgeSlug : "pendiente");
            } else {
                TenantContext.setSlug("cristal");
            }
            filterChain.doFilter(request, response);
        } finally {
            TenantBranding.clear();
            TenantContext.clear();
        }
    }

    /**
     * Borra la cookie JSESSIONID con path "/" (vía Cookie y cabecera Set-Cookie con SameSite).
     */
    private static void clearRootSessionCookie(HttpServletResponse response) {
        // Expires the root-path session cookie twice, once through the Cookie API and once through
        // a raw Set-Cookie header. Only the header carries SameSite=Lax and a fixed past Expires
        // date.
        Cookie clear = new Cookie("JSESSIONID", "");
        clear.setPath("/");
        clear.setMaxAge(0);
        clear.setHttpOnly(true);
        clear.setSecure(true);
        response.addCookie(clear);
        response.addHeader("Set-Cookie",
                "JSESSIONID=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly; Secure; SameSite=Lax");
    }

    private String resolverNombreBd(String slug) {
        try {
            // saas_optica is read from the master database. A missing row gives null, and a null
            // or blank nombre_bd is derived from the slug, e.g. "a-b" becomes the prefix plus
            // "a_b".
            return TenantContext.withMaster(() -> {
                List<String> list = jdbcTemplate.query(
                        "SELECT nombre_bd FROM saas_optica WHERE slug = ? LIMIT 1",
                        (rs, rowNum) -> rs.getString("nombre_bd"),
                        slug);
                if (list.isEmpty()) {
                    return null;
                }
                String bd = list.get(0);
                return bd != null && !bd.isBlank() ? bd : "softoptica_" + slug.replace('-', '_');
            });
        } catch (Exception e) {
            // Any lookup failure is logged and yields null, so the request falls through as if the
            // slug were unknown.
            log.warn("No se pudo resolver tenant {}: {}", slug, e.getMessage());
            return null;
        }
    }

    /**
     * Reloads the whole slug map when the TTL has elapsed or the map is empty, using a check
     * outside the lock and again inside it. Unlike resolverNombreBd, only a null nombre_bd is
     * replaced by the derived name; a blank one is kept as is.
     */
    private void refreshCacheIfNeeded() {
        long now = System.currentTimeMillis();
        if (now - cacheLoadedAt < CACHE_TTL_MS && !slugCache.isEmpty()) {
            return;
        }
        synchronized (this) {
            // Re-checks under the lock so that threads that queued behind a reload do not reload
            // again.
            if (now - cacheLoadedAt < CACHE_TTL_MS && !slugCache.isEmpty()) {
                return;
            }
            try {
                TenantContext.withMaster(() -> {
                    slugCache.clear();
                    jdbcTemplate.query("SELECT slug, nombre_bd FROM saas_optica", (RowCallbackHandler) rs -> {
                        String slug = rs.getString("slug");
                        String bd = rs.getString("nombre_bd");
                        if (slug != null) {
                            slugCache.put(slug.toLowerCase(),
                                    bd != null ? bd : "softoptica_" + slug.replace('-', '_'));
                        }
                    });
                });
                // The timestamp is set only after a successful load. On failure it stays old, and
                // the next call tries again.
                cacheLoadedAt = System.currentTimeMillis();
            } catch (Exception e) {
                log.debug("No se pudo refrescar caché de tenants: {}", e.getMessage());
            }
        }
    }

    /**
     * Called after a tenant is provisioned or repaired. Zeroing the timestamp and emptying the map
     * forces the next refresh to reload.
     */
    public void invalidateCache() {
        cacheLoadedAt = 0;
        slugCache.clear();
    }
}

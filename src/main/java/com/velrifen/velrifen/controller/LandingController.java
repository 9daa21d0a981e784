/*
 * Serves the public root of the site. In edge mode it sends the visitor to a login page: the
 * tenant's own login when a tenant slug is set, otherwise the generic one. In any other mode it
 * expires the root session cookie and renders the product landing page. It also returns fixed
 * robots.txt and sitemap.xml bodies and maps /producto back to the root.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.sync.SoftOpticaRuntimeProperties;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LandingController {

    private final SoftOpticaRuntimeProperties softOpticaProps;

    public LandingController(SoftOpticaRuntimeProperties softOpticaProps) {
        this.softOpticaProps = softOpticaProps;
    }

    @GetMapping("/")
    public String home(HttpServletResponse response) {
        // In edge mode the landing page is never rendered and the visitor always goes to a login
        // page. A null properties bean counts as not edge, so the landing page is shown.
        if (softOpticaProps != null && softOpticaProps.isEdge()) {
            String slug = softOpticaProps.getTenantSlug();
            // A null or blank slug, or the literal "pendiente" in any case and ignoring
            // surrounding spaces, counts as no tenant and falls through to the generic /login.
            // Example: " Optica-Norte " becomes redirect:/optica-norte/login.
            if (slug != null && !slug.isBlank() && !"pendiente".equalsIgnoreCase(slug.trim())) {
                return "redirect:/" + slug.trim().toLowerCase(Locale.ROOT) + "/login";
            }
            return "redirect:/login";
        }
        // Asks the browser to drop any JSESSIONID cookie scoped to / before the public landing
        // page is rendered; edge mode returns before this point and leaves cookies alone.
        clearRootSessionCookie(response);
        return "landing/producto";
    }

    private static final String ROBOTS = """
            User-agent: *
            Allow: /
            Disallow: /control/
            Disallow: /cristal/
            Disallow: /admin/
            Disallow: /contabilidad/
            Disallow: /ventas/
            Disallow: /pacientes/
            Disallow: /citas/
            Disallow: /partes-trabajo/
            Disallow: /usuarios/
            Disallow: /uploads/
            Disallow: /api/
            Disallow: /chat/
            Disallow: /portal/
            Disallow: /login
            Disallow: /*/login
            Disallow: /*/logout

            Sitemap: https://lentes-web.example/sitemap.xml
            """;

    /**
     * Returned verbatim by sitemap(). In the root entry, every hreflang alternate points back to
     * that same URL.
     */
    private static final String SITEMAP = """
            <?xml version="1.0" encoding="UTF-8"?>
            <urlset xmlns="http://www.sitemaps.org/schemas/sitemap/0.9"
                    xmlns:xhtml="http://www.w3.org/1999/xhtml">
              <url>
                <loc>https://lentes-web.example/</loc>
                <xhtml:link rel="alternate" hreflang="es" href="https://lentes-web.example/"/>
                <xhtml:link rel="alternate" hreflang="es-CO" href="https://lentes-web.example/"/>
                <xhtml:link rel="alternate" hreflang="es-ES" href="https://lentes-web.example/"/>
                <xhtml:link rel="alternate" hreflang="x-default" href="https://lentes-web.example/"/>
                <changefreq>weekly</changefreq>
                <priority>1.0</priority>
              </url>
              <url>
                <loc>https://lentes-web.example/descargas/local</loc>
                <changefreq>monthly</changefreq>
                <priority>0.6</priority>
              </url>
            </urlset>
            """;

    @GetMapping(value = "/robots.txt", produces = MediaType.TEXT_PLAIN_VALUE)
    @ResponseBody
    public String robots() {
        return ROBOTS;
    }

    @GetMapping(value = "/sitemap.xml", produces = MediaType.APPLICATION_XML_VALUE)
    @ResponseBody
    public String sitemap() {
        return SITEMAP;
    }

    /**
     * /producto has no page of its own and lands on home(), so the edge-mode redirects apply to it
     * as well.
     */
    @GetMapping("/producto")
    public String productoAlias() {
        return "redirect:/";
    }

    /**
     * Sends two Set-Cookie headers for JSESSIONID. One is built from the Cookie object. The other
     * is written raw and adds an Expires date in the past and SameSite=Lax, which the Cookie
     * object here does not set. An empty value with Max-Age=0, the same name and Path=/ tells the
     * browser to delete the existing cookie.
     */
    private static void clearRootSessionCookie(HttpServletResponse response) {
        Cookie cookie = new Cookie("JSESSIONID", "");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        cookie.setHttpOnly(true);
        cookie.setSecure(true);
        response.addCookie(cookie);
        response.addHeader(
                "Set-Cookie",
                "JSESSIONID=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly; Secure; SameSite=Lax");
    }
}

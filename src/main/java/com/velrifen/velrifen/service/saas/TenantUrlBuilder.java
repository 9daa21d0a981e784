/*
 * Builds a tenant's public address, its relative path, and its login, portal and chat URLs by
 * joining a configured base URL with the trimmed, lower-cased slug.
 */
package com.velrifen.velrifen.service.saas;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Construye URLs públicas de cada óptica bajo {@code app.public-url/{slug}/...}. */
@Component
public class TenantUrlBuilder {

    private final String baseUrl;

    public TenantUrlBuilder(@Value("${app.public-url:https://app.example}") String baseUrl) {
        // A null or blank setting falls back to a built-in default. Every trailing slash is
        // removed, so a base ending in "//" loses both slashes and joining with "/" never yields a
        // double slash.
        String b = baseUrl != null && !baseUrl.isBlank() ? baseUrl.trim() : "https://app.example";
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        this.baseUrl = b;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /**
     * A null or blank slug gives the bare base. Otherwise the slug is trimmed and lower-cased, so
     * " Centro " gives base + "/centro".
     */
    public String urlParaSlug(String slug) {
        if (slug == null || slug.isBlank()) {
            return baseUrl;
        }
        return baseUrl + "/" + slug.trim().toLowerCase();
    }

    /**
     * Same normalisation as urlParaSlug but relative; a blank slug gives "/".
     */
    public String pathParaSlug(String slug) {
        if (slug == null || slug.isBlank()) {
            return "/";
        }
        return "/" + slug.trim().toLowerCase();
    }

    /**
     * With a blank slug the suffix attaches straight to the base, giving base + "/login".
     */
    public String urlLoginParaSlug(String slug) {
        return urlParaSlug(slug) + "/login";
    }

    public String urlPortalParaSlug(String slug) {
        return urlParaSlug(slug) + "/portal";
    }

    public String urlChatParaSlug(String slug) {
        return urlParaSlug(slug) + "/chat";
    }
}

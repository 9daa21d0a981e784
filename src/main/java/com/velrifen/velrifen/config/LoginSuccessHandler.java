/*
 * Decides where the browser goes right after a successful login, and records chat availability for
 * users who are not programmers. A user holding ROLE_PROGRAMADOR goes to /control. Everyone else
 * is marked available through ChatPresenceService and then sent to the dashboard under the context
 * path. When no context path is set, their session is invalidated instead and they are sent to
 * /#acceso. Every branch answers with status 302 and a Location header set by hand.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.service.ChatPresenceService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class LoginSuccessHandler implements AuthenticationSuccessHandler {

    private final ChatPresenceService chatPresenceService;

    public LoginSuccessHandler(ChatPresenceService chatPresenceService) {
        this.chatPresenceService = chatPresenceService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Authentication authentication)
            throws IOException, ServletException {

        // The authority string must match exactly, including case; any other authority counts as
        // not a programmer.
        boolean programador = authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(a -> a.equals("ROLE_PROGRAMADOR"));

        // Presence is recorded before any redirect, so it applies to both non-programmer branches
        // below.
        if (!programador && authentication.getName() != null) {
            chatPresenceService.marcarDisponible(authentication.getName());
        }

        if (programador) {
            response.setStatus(HttpServletResponse.SC_FOUND);
            response.setHeader(HttpHeaders.LOCATION, "/control");
            return;
        }

        // A null context path is treated like an empty one, so the isBlank check below cannot
        // throw.
        String ctx = request.getContextPath() != null ? request.getContextPath() : "";
        if (ctx.isBlank()) {
            // getSession(false) avoids creating a new session only to invalidate it.
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            response.setStatus(HttpServletResponse.SC_FOUND);
            response.setHeader(HttpHeaders.LOCATION, "/#acceso");
            return;
        }
        response.setStatus(HttpServletResponse.SC_FOUND);
        // For example, a context path of /app gives Location /app/dashboard.
        response.setHeader(HttpHeaders.LOCATION, ctx + "/dashboard");
    }
}

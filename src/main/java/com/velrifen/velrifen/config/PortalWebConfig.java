/*
 * Registers PortalAuthInterceptor for portal URLs, leaving the portal entry and login paths
 * outside it.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.portal.PortalAuthInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class PortalWebConfig implements WebMvcConfigurer {

    @Autowired
    private PortalAuthInterceptor portalAuthInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(portalAuthInterceptor)
                .addPathPatterns("/portal/**")
                .excludePathPatterns("/portal", "/portal/", "/portal/login", "/portal/acceder");
    }
}

package com.velrifen.velrifen.sync;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class LicenciaLocalWebConfig implements WebMvcConfigurer {

    private final LicenciaLocalInterceptor licenciaLocalInterceptor;

    public LicenciaLocalWebConfig(LicenciaLocalInterceptor licenciaLocalInterceptor) {
        this.licenciaLocalInterceptor = licenciaLocalInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Every MVC handler goes through preHandle. Exemptions are decided in esRutaLibre, not by
        // path patterns here.
        registry.addInterceptor(licenciaLocalInterceptor).addPathPatterns("/**");
    }
}

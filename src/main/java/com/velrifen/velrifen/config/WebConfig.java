package com.velrifen.velrifen.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configuración web de la aplicación.
 * Registra los interceptores y expone las carpetas de subidas (chat, productos,
 * recibos, tenants y tarjetas regalo) desde directorios externos configurados
 * con las propiedades app.uploads.*.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Value("${app.uploads.chat}")
    private String carpetaUploadsChat;

    @Value("${app.uploads.productos}")
    private String carpetaUploadsProductos;

    @Value("${app.uploads.recibos}")
    private String carpetaUploadsRecibos;

    /**
     * A relative default like this one depends on the directory the application is started from.
     */
    @Value("${app.uploads.tenants:./uploads/tenants/}")
    private String carpetaUploadsTenants;

    @Value("${app.uploads.giftcards:./uploads/giftcards/}")
    private String carpetaUploadsGiftcards;

    @Autowired
    private PlanModuloInterceptor planModuloInterceptor;

    /** Aplicado a las rutas del probador. */
    @Autowired
    private AccesoPrivadoInterceptor accesoPrivadoInterceptor;

    @Autowired
    private PermisoInterceptor permisoInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Control por plan: se excluyen login/logout, estáticos, subidas, control, reservas y error.
        registry.addInterceptor(planModuloInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns("/login", "/*/login", "/logout", "/*/logout", "/img/**", "/css/**", "/js/**", "/uploads/**",
                        "/control", "/control/**", "/reservar", "/reservar/**", "/error");
        // Applies only to /probador and its subpaths, and runs after the plan interceptor on those
        // requests.
        registry.addInterceptor(accesoPrivadoInterceptor)
                .addPathPatterns("/probador", "/probador/**");
        // Permisos: se omiten las rutas públicas, de plataforma y los estáticos.
        registry.addInterceptor(permisoInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns("/login", "/*/login", "/logout", "/*/logout",
                        "/img/**", "/css/**", "/js/**", "/uploads/**", "/control", "/control/**",
                        "/portal", "/portal/**", "/reservar", "/reservar/**",
                        "/referido", "/referido/**", "/error", "/producto", "/saas");
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Each location must end with '/', because without it the last folder name is treated as a
        // file and lookups resolve against its parent.
        registry.addResourceHandler("/uploads/chat/**")
                .addResourceLocations("file:" + normalizarRuta(carpetaUploadsChat));

        registry.addResourceHandler("/uploads/productos/**")
                .addResourceLocations("file:" + normalizarRuta(carpetaUploadsProductos));

        registry.addResourceHandler("/uploads/recibos/**")
                .addResourceLocations("file:" + normalizarRuta(carpetaUploadsRecibos));

        registry.addResourceHandler("/uploads/tenants/**")
                .addResourceLocations("file:" + normalizarRuta(carpetaUploadsTenants));

        registry.addResourceHandler("/uploads/giftcards/**")
                .addResourceLocations("file:" + normalizarRuta(carpetaUploadsGiftcards));
    }

    /**
     * For example, "/data/chat" becomes "/data/chat/" and "/data/chat/" is left unchanged.
     */
    private String normalizarRuta(String ruta) {
        return ruta.endsWith("/") ? ruta : ruta + "/";
    }
}

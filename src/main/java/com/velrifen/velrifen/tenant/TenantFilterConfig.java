/*
 * Registers the tenant path filter and the tenant session cookie filter for every URL. The path
 * filter gets order HIGHEST_PRECEDENCE + 20 and the cookie filter + 21, so the path filter always
 * runs just before the cookie filter on each request.
 */
package com.velrifen.velrifen.tenant;

import com.velrifen.velrifen.sync.SoftOpticaRuntimeProperties;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class TenantFilterConfig {

    /**
     * Declared as a bean so Spring injects the routing data source, JdbcTemplate and runtime
     * properties; the registration bean below wraps this same instance.
     */
    @Bean
    public TenantPathFilter tenantPathFilter(TenantRoutingDataSource routingDataSource,
                                             JdbcTemplate jdbcTemplate,
                                             SoftOpticaRuntimeProperties softOpticaProps) {
        return new TenantPathFilter(routingDataSource, jdbcTemplate, softOpticaProps);
    }

    @Bean
    public FilterRegistrationBean<TenantPathFilter> tenantPathFilterRegistration(
            TenantPathFilter filter) {
        FilterRegistrationBean<TenantPathFilter> bean = new FilterRegistrationBean<>();
        bean.setFilter(filter);
        bean.addUrlPatterns("/*");
        // A lower order value runs earlier, so this filter runs before the cookie filter and
        // before filters with larger order values.
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 20);
        bean.setName("tenantPathFilter");
        return bean;
    }

    @Bean
    public FilterRegistrationBean<TenantSessionCookieFilter> tenantSessionCookieFilterRegistration() {
        FilterRegistrationBean<TenantSessionCookieFilter> bean = new FilterRegistrationBean<>();
        // Created directly rather than as a bean, so Spring does not inject dependencies into it.
        bean.setFilter(new TenantSessionCookieFilter());
        bean.addUrlPatterns("/*");
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 21);
        bean.setName("tenantSessionCookieFilter");
        return bean;
    }
}

package com.velrifen.velrifen.tenant;

import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * Único DataSource de la aplicación: enruta cada conexión a la BD maestra o a la BD
 * de la óptica según {@link TenantContext#lookupKey()}.
 */
@Component
@DependsOn("timezoneConfig")
public class TenantRoutingDataSource extends AbstractRoutingDataSource implements DisposableBean {

    private final HikariDataSource master;

    /** slug → pool de la BD de esa óptica */
    private final Map<String, HikariDataSource> tenants = new ConcurrentHashMap<>();

    public TenantRoutingDataSource(DataSourceProperties properties) {
        this.master = properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();
        setTargetDataSources(Map.of(TenantContext.LOOKUP_MASTER, master));
        setDefaultTargetDataSource(master);
    }

    /** DataSource de la BD maestra (saas_*, óptica cristal). */
    public DataSource getMaster() {
        return master;
    }

    /** Pool de la BD del tenant (mismo servidor que la maestra), creado la primera vez. */
    public DataSource getOrCreateTenantDataSource(String slug, String nombreBd) {
        return tenants.computeIfAbsent(slug.trim().toLowerCase(), s -> {
            HikariDataSource ds = DataSourceBuilder.create()
                    .type(HikariDataSource.class)
                    .driverClassName(master.getDriverClassName())
                    .url(urlTenant(nombreBd))
                    .username(master.getUsername())
                    .password(master.getPassword())
                    .build();
            ds.setPoolName("tenant-" + s);
            ds.setMaximumPoolSize(5);
            ds.setMinimumIdle(1);
            return ds;
        });
    }

    /** Cierra y olvida el pool del tenant. */
    public void removeTenantDataSource(String slug) {
        if (slug == null) {
            return;
        }
        HikariDataSource ds = tenants.remove(slug.trim().toLowerCase());
        if (ds != null) {
            ds.close();
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return TenantContext.lookupKey();
    }

    /** Claves sin pool (maestro, slugs edge como "pendiente") van a la BD maestra. */
    @Override
    protected DataSource determineTargetDataSource() {
        DataSource ds = tenants.get((String) determineCurrentLookupKey());
        return ds != null ? ds : master;
    }

    /** URL maestra con el nombre de la BD sustituido por nombreBd. */
    private String urlTenant(String nombreBd) {
        String url = master.getJdbcUrl();
        int q = url.indexOf('?');
        String base = q < 0 ? url : url.substring(0, q);
        int slash = base.lastIndexOf('/');
        return base.substring(0, slash + 1) + nombreBd + (q < 0 ? "" : url.substring(q));
    }

    @Override
    public void destroy() {
        tenants.values().forEach(HikariDataSource::close);
        master.close();
    }
}

/*
 * Backs an administration panel for a multi-tenant SaaS: it maintains plans, registers and edits
 * optician tenants, assigns subscriptions, provisions tenant databases, converts or purges free
 * trials and issues private access tokens. Entity changes go through the plan, optician and
 * subscription repositories. The licence sync service is called after plan or subscription
 * changes, and the path filter cache is invalidated after tenant creation, provisioning or
 * deletion. Deleting a tenant removes its subscriptions, then the optician row, then its routed
 * data source, and finally drops its schema through JdbcTemplate if several name guards pass.
 */
package com.velrifen.velrifen.service.saas;

import com.velrifen.velrifen.dto.MrrSaasDto;
import com.velrifen.velrifen.model.saas.EstadoOpticaSaas;
import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.model.saas.OrigenSuscripcion;
import com.velrifen.velrifen.model.saas.PlanSaas;
import com.velrifen.velrifen.model.saas.SuscripcionSaas;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;
import com.velrifen.velrifen.repository.saas.PlanSaasRepository;
import com.velrifen.velrifen.repository.saas.SuscripcionSaasRepository;
import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.tenant.TenantPathFilter;
import com.velrifen.velrifen.tenant.TenantProvisionService;
import com.velrifen.velrifen.tenant.TenantRoutingDataSource;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PanelSaasService {

    private static final Logger log = LoggerFactory.getLogger(PanelSaasService.class);

    /** Días de prueba gratuita (alta desde panel). */
    public static final int DIAS_PRUEBA_GRATUITA = 7;

    /**
     * Slug rule: 1 to 60 characters of lowercase letters, digits and hyphens, starting and ending
     * with a letter or digit. For example "optica-norte" and "a" match, while "-norte", "norte-"
     * and a 61-character slug do not.
     */
    private static final Pattern SLUG_OK = Pattern.compile("^[a-z0-9]([a-z0-9-]{0,58}[a-z0-9])?$");
    /**
     * Schema names are limited to ASCII letters, digits and underscores, so no backtick or quote
     * can reach the DROP statement built in dropBaseDatosPruebaSiProcede.
     */
    private static final Pattern NOMBRE_BD_OK = Pattern.compile("^[a-zA-Z0-9_]+$");
    /**
     * Shares the reserved path set with the tenant context, so validarSlug rejects any slug that
     * is a reserved system path.
     */
    private static final Set<String> SLUGS_RESERVADOS = TenantContext.SLUGS_RESERVADOS;
    /** Óptica piloto — nunca se borra desde el panel. */
    private static final Set<String> SLUGS_PROTEGIDOS = Set.of("cristal");
    /**
     * Schema names that are never dropped, compared after lowercasing; this is one of several
     * independent guards checked before DROP DATABASE.
     */
    private static final Set<String> BD_PROTEGIDAS = Set.of(
            "velrifen", "mysql", "information_schema", "performance_schema", "sys");

    /**
     * All dependencies are injected through the constructor and held final; the service keeps no
     * other instance state.
     */
    private final PlanSaasRepository planRepository;
    private final OpticaSaasRepository opticaRepository;
    private final SuscripcionSaasRepository suscripcionRepository;
    private final TenantUrlBuilder tenantUrlBuilder;
    private final LicenciaClienteSyncService licenciaClienteSyncService;
    private final JdbcTemplate jdbcTemplate;
    private final TenantProvisionService tenantProvisionService;
    private final TenantPathFilter tenantPathFilter;
    private final TenantRoutingDataSource tenantRoutingDataSource;

    public PanelSaasService(PlanSaasRepository planRepository,
            OpticaSaasRepository opticaRepository,
            SuscripcionSaasRepository suscripcionRepository,
            TenantUrlBuilder tenantUrlBuilder,
            LicenciaClienteSyncService licenciaClienteSyncService,
            JdbcTemplate jdbcTemplate,
            TenantProvisionService tenantProvisionService,
            TenantPathFilter tenantPathFilter,
            TenantRoutingDataSource tenantRoutingDataSource) {
        this.planRepository = planRepository;
        this.opticaRepository = opticaRepository;
        this.suscripcionRepository = suscripcionRepository;
        this.tenantUrlBuilder = tenantUrlBuilder;
        this.licenciaClienteSyncService = licenciaClienteSyncService;
        this.jdbcTemplate = jdbcTemplate;
        this.tenantProvisionService = tenantProvisionService;
        this.tenantPathFilter = tenantPathFilter;
        this.tenantRoutingDataSource = tenantRoutingDataSource;
    }

    // ── Planes ─────────────────────────────────────────────────────────────

    public List<PlanSaas> listarPlanes() {
        return planRepository.findAllByOrderByOrdenAsc();
    }

    public List<PlanSaas> listarPlanesActivos() {
        // Active plans are those whose activo flag is 1, the same value guardarPlan uses as the
        // default.
        return planRepository.findByActivoOrderByOrdenAsc(1);
    }

    public PlanSaas obtenerPlan(Long id) {
        // A missing id raises IllegalArgumentException; asignarPlan calls this before deactivating
        // earlier subscriptions, so an unknown plan changes nothing.
        return planRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("Plan no encontrado"));
    }

    /**
     * Normalises the plan before saving. The code is trimmed and upper-cased with the root locale,
     * so " basic " becomes "BASIC". activo defaults to 1 and both monthly prices default to zero,
     * so a plan saved here never stores null in those fields.
     */
    @Transactional
    public PlanSaas guardarPlan(PlanSaas plan) {
        if (plan.getCodigo() != null) {
            plan.setCodigo(plan.getCodigo().trim().toUpperCase(Locale.ROOT));
        }
        if (plan.getActivo() == null) {
            plan.setActivo(1);
        }
        if (plan.getPrecioMensual() == null) {
            plan.setPrecioMensual(BigDecimal.ZERO);
        }
        if (plan.getPrecioMensualCop() == null) {
            plan.setPrecioMensualCop(BigDecimal.ZERO);
        }
        PlanSaas guardado = planRepository.save(plan);
        // Uses the saved entity's id because a new plan has none until save returns.
        licenciaClienteSyncService.sincronizarSiPlanAfectaCliente(guardado.getId());
        return guardado;
    }

    // ── Ópticas ────────────────────────────────────────────────────────────

    public List<OpticaSaas> listarOpticas() {
        return opticaRepository.findAllByOrderByFechaAltaDesc();
    }

    public OpticaSaas obtenerOptica(Long id) {
        return opticaRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("Óptica no encontrada"));
    }

    public long contarPorEstado(EstadoOpticaSaas estado) {
        return opticaRepository.countByEstado(estado);
    }

    /**
     * MRR estimado, solo la parte en EUR.
     * @deprecated usar {@link #mrrEstimadoPorMoneda()} para mostrar correctamente
     */
    @Deprecated
    public java.math.BigDecimal mrrEstimado() {
        return mrrEstimadoPorMoneda().getEur();
    }

    /**
     * MRR estimado desglosado por moneda (EUR y COP) sin conversión.
     * Las ópticas de prueba gratuita NO aportan MRR.
     */
    public MrrSaasDto mrrEstimadoPorMoneda() {
        // Sums monthly prices per currency with no conversion. An optician counts only when its
        // state is ACTIVA, PENDIENTE_PROVISION or EN_PRUEBA, it is not a free trial, and it has an
        // active subscription with a plan.
        MrrSaasDto mrr = new MrrSaasDto();
        for (OpticaSaas o : opticaRepository.findAll()) {
            if (o.getEstado() != EstadoOpticaSaas.ACTIVA && o.getEstado() != EstadoOpticaSaas.PENDIENTE_PROVISION
                    && o.getEstado() != EstadoOpticaSaas.EN_PRUEBA) {
                continue;
            }
            if (o.isEsPruebaGratuita()) {
                continue; // prueba gratuita no es MRR real
            }
            // Loads the active subscription once per optician, so the number of queries grows with
            // the number of opticians.
            SuscripcionSaas s = suscripcionRepository.findActivaByOpticaId(o.getId()).orElse(null);
            if (s == null || s.getPlan() == null) continue;
            java.math.BigDecimal precio = s.getPlan().precioMensualParaPais(o.getPais());
            // Country "CO" in any case goes to the COP total; a null or any other country goes to
            // EUR. Example: pais "co" with a price of 50 adds 50 to COP, while pais null adds it
            // to EUR.
            if ("CO".equalsIgnoreCase(o.getPais() != null ? o.getPais() : "")) {
                mrr.addCop(precio);
            } else {
                mrr.addEur(precio);
            }
        }
        return mrr;
    }

    /**
     * Validates the slug and checks it is unused, then fills the trial fields, URL and schema
     * name, saves, and optionally assigns a plan. Free trials are provisioned immediately. A
     * provisioning failure does not undo the creation: the optician is kept as PENDIENTE_PROVISION
     * with the error appended to its notes.
     */
    @Transactional
    public OpticaSaas altaOptica(OpticaSaas datos, Long planId, Integer meses, Integer diasTrial, boolean pruebaGratuita) {
        validarSlug(datos.getSlug());
        if (opticaRepository.existsBySlug(datos.getSlug())) {
            throw new IllegalArgumentException("Ya existe una óptica con el slug «" + datos.getSlug() + "»");
        }
        if (pruebaGratuita) {
            LocalDate trialFin = LocalDate.now().plusDays(DIAS_PRUEBA_GRATUITA);
            datos.setEsPruebaGratuita(true);
            datos.setTrialHasta(trialFin);
            datos.setEstado(EstadoOpticaSaas.EN_PRUEBA);
            // A free trial replaces any trial days passed in with the fixed 7 and raises meses to
            // at least 1. Example: with meses null, the subscription ends one month after today
            // and its trial ends 7 days after today.
            diasTrial = DIAS_PRUEBA_GRATUITA;
            if (meses == null || meses < 1) {
                meses = 1;
            }
        } else if (datos.getEstado() == null) {
            datos.setEstado(EstadoOpticaSaas.BORRADOR);
            datos.setEsPruebaGratuita(false);
        }
        datos.setUrlAcceso(tenantUrlBuilder.urlParaSlug(datos.getSlug()));
        if (datos.getNombreBd() == null || datos.getNombreBd().isBlank()) {
            // Default schema name built from the slug with hyphens turned into underscores. Slug
            // "optica-norte" gives "softoptica_optica_norte", which also passes the prefix check
            // applied before any drop.
            datos.setNombreBd("softoptica_" + datos.getSlug().replace('-', '_'));
        }
        OpticaSaas guardada = opticaRepository.save(datos);
        // Without a plan id no subscription is created, so marcarPendienteProvision will refuse
        // this optician until a plan is assigned.
        if (planId != null) {
            OrigenSuscripcion origen = pruebaGratuita ? OrigenSuscripcion.PRUEBA : OrigenSuscripcion.MANUAL;
            String notas = pruebaGratuita
                    ? "Prueba gratuita " + DIAS_PRUEBA_GRATUITA + " días. Al vencer sin conversión se borran los datos."
                    : null;
            asignarPlan(guardada.getId(), planId, meses, diasTrial, origen, notas);
            // Reloaded after asignarPlan, which looks up the optician itself and saves any trial
            // date change through that lookup.
            guardada = obtenerOptica(guardada.getId());
        }
        if (pruebaGratuita) {
            try {
                // The returned value is the admin password; it is written into the notes together
                // with the login URL for the slug.
                String clave = tenantProvisionService.provisionar(guardada);
                String notaCred = "Acceso prueba: " + tenantUrlBuilder.urlLoginParaSlug(guardada.getSlug())
                        + " · usuario admin · clave " + clave;
                String notasPrev = guardada.getNotas();
                guardada.setNotas(notasPrev != null && !notasPrev.isBlank()
                        ? notasPrev + "\n" + notaCred : notaCred);
                guardada.setEstado(EstadoOpticaSaas.EN_PRUEBA);
                guardada = opticaRepository.save(guardada);
                tenantPathFilter.invalidateCache();
            } catch (Exception e) {
                log.error("Provision de prueba falló para {}: {}", guardada.getSlug(), e.getMessage(), e);
                guardada.setEstado(EstadoOpticaSaas.PENDIENTE_PROVISION);
                guardada.setNotas((guardada.getNotas() != null ? guardada.getNotas() + "\n" : "")
                        + "ERROR provision: " + e.getMessage());
                guardada = opticaRepository.save(guardada);
            }
        } else {
            // A non-trial creation also invalidates the cache, although no schema is provisioned
            // here.
            tenantPathFilter.invalidateCache();
        }
        return guardada;
    }

    /**
     * Overwrites the editable fields from datos, including notes and trial end, so a null in datos
     * clears the stored value. Uniqueness is checked only when the slug changes, so saving again
     * with the same slug does not collide with itself.
     */
    @Transactional
    public OpticaSaas actualizarOptica(Long id, OpticaSaas datos) {
        OpticaSaas actual = obtenerOptica(id);
        String nuevoSlug = datos.getSlug();
        validarSlug(nuevoSlug);
        if (!actual.getSlug().equals(nuevoSlug) && opticaRepository.existsBySlug(nuevoSlug)) {
            throw new IllegalArgumentException("Ya existe una óptica con el slug «" + nuevoSlug + "»");
        }
        actual.setSlug(nuevoSlug);
        actual.setNombreComercial(datos.getNombreComercial());
        actual.setRazonSocial(datos.getRazonSocial());
        actual.setEmailContacto(datos.getEmailContacto());
        actual.setTelefono(datos.getTelefono());
        actual.setPais(datos.getPais());
        actual.setNifCif(datos.getNifCif());
        actual.setNotas(datos.getNotas());
        // A blank URL or schema name is regenerated from the new slug; a non-blank one is trimmed
        // and kept. Renaming the slug without sending a schema name therefore changes nombreBd to
        // the name derived from the new slug; no database is renamed here.
        if (datos.getUrlAcceso() != null && !datos.getUrlAcceso().isBlank()) {
            actual.setUrlAcceso(datos.getUrlAcceso().trim());
        } else {
            actual.setUrlAcceso(tenantUrlBuilder.urlParaSlug(nuevoSlug));
        }
        if (datos.getNombreBd() != null && !datos.getNombreBd().isBlank()) {
            actual.setNombreBd(datos.getNombreBd().trim());
        } else {
            actual.setNombreBd("softoptica_" + nuevoSlug.replace('-', '_'));
        }
        actual.setTrialHasta(datos.getTrialHasta());
        return opticaRepository.save(actual);
    }

    // ── Suscripción / plan ─────────────────────────────────────────────────

    @Transactional
    public SuscripcionSaas asignarPlan(Long opticaId, Long planId, Integer meses, Integer diasTrial, OrigenSuscripcion origen, String notas) {
        // Replaces the optician's subscription: every active subscription is set inactive, then a
        // new one starts today. Trial days are applied only when positive, and are then also
        // copied onto the optician.
        OpticaSaas optica = obtenerOptica(opticaId);
        PlanSaas plan = obtenerPlan(planId);
        for (SuscripcionSaas prev : suscripcionRepository.findActivasByOpticaId(opticaId)) {
            prev.setActiva(0);
            suscripcionRepository.save(prev);
        }
        LocalDate inicio = LocalDate.now();
        SuscripcionSaas s = new SuscripcionSaas();
        s.setOptica(optica);
        s.setPlan(plan);
        s.setFechaInicio(inicio);
        // Example: meses 0 or null gives m = 12, so fechaFin is today plus 12 months; meses 3
        // gives today plus 3 months.
        int m = meses != null && meses > 0 ? meses : 12;
        s.setFechaFin(inicio.plusMonths(m));
        // convertirPruebaACliente passes 0 here, so the new subscription gets no trial date and
        // the optician's trial date, already cleared, stays null.
        if (diasTrial != null && diasTrial > 0) {
            LocalDate trial = inicio.plusDays(diasTrial);
            s.setTrialHasta(trial);
            optica.setTrialHasta(trial);
        }
        s.setOrigen(origen != null ? origen : OrigenSuscripcion.MANUAL);
        s.setActiva(1);
        s.setNotas(notas);
        SuscripcionSaas guardada = suscripcionRepository.save(s);
        opticaRepository.save(optica);
        // Runs after the subscription is saved, so the licence sync receives the saved entity.
        licenciaClienteSyncService.sincronizarDesdeSuscripcion(guardada);
        return guardada;
    }

    /**
     * Returns null instead of throwing when no active subscription exists; callers test for null.
     */
    public SuscripcionSaas suscripcionActiva(Long opticaId) {
        return suscripcionRepository.findActivaByOpticaId(opticaId).orElse(null);
    }

    public List<SuscripcionSaas> historialSuscripciones(Long opticaId) {
        return suscripcionRepository.findByOpticaIdOrderByFechaInicioDesc(opticaId);
    }

    // ── Provisión ──────────────────────────────────────────────────────────

    @Transactional
    public OpticaSaas repararAccesoAdmin(Long id) {
        // Refuses the slug "cristal" in any letter case. The new admin password returned by the
        // provision service is appended to the notes with the login URL.
        OpticaSaas o = obtenerOptica(id);
        if ("cristal".equalsIgnoreCase(o.getSlug())) {
            throw new IllegalStateException("La óptica piloto no se repara desde aquí.");
        }
        String clave = tenantProvisionService.repararAccesoAdmin(o);
        String nota = "Acceso reparado: " + tenantUrlBuilder.urlLoginParaSlug(o.getSlug())
                + " · usuario admin · clave " + clave;
        o.setNotas(o.getNotas() != null && !o.getNotas().isBlank()
                ? o.getNotas() + "\n" + nota : nota);
        return opticaRepository.save(o);
    }

    @Transactional
    public OpticaSaas marcarPendienteProvision(Long id) {
        OpticaSaas o = obtenerOptica(id);
        // Throws before any provisioning if there is no active subscription.
        if (suscripcionActiva(id) == null) {
            throw new IllegalStateException("Asigna un plan antes de provisionar");
        }
        // The "cristal" slug, matched in exact case only, is not provisioned and just moves to
        // PENDIENTE_PROVISION; every other slug is provisioned now.
        if (!"cristal".equals(o.getSlug())) {
            try {
                String clave = tenantProvisionService.provisionar(o);
                // A tenant already in EN_PRUEBA, or flagged as a free trial, stays EN_PRUEBA; any
                // other becomes ACTIVA.
                o.setEstado(EstadoOpticaSaas.EN_PRUEBA.equals(o.getEstado()) || o.isEsPruebaGratuita()
                        ? EstadoOpticaSaas.EN_PRUEBA : EstadoOpticaSaas.ACTIVA);
                String notaCred = "Acceso: " + tenantUrlBuilder.urlLoginParaSlug(o.getSlug())
                        + " · usuario admin · clave " + clave;
                o.setNotas(o.getNotas() != null && !o.getNotas().isBlank()
                        ? o.getNotas() + "\n" + notaCred : notaCred);
                // The activation date is set only once and never for free trials, so provisioning
                // again keeps the first activation time.
                if (o.getFechaActivacion() == null && !o.isEsPruebaGratuita()) {
                    o.setFechaActivacion(LocalDateTime.now());
                }
                tenantPathFilter.invalidateCache();
                return opticaRepository.save(o);
            } catch (Exception e) {
                o.setEstado(EstadoOpticaSaas.PENDIENTE_PROVISION);
                opticaRepository.save(o);
                throw new IllegalStateException("No se pudo provisionar: " + e.getMessage(), e);
            }
        }
        o.setEstado(EstadoOpticaSaas.PENDIENTE_PROVISION);
        return opticaRepository.save(o);
    }

    @Transactional
    public OpticaSaas marcarActiva(Long id) {
        OpticaSaas o = obtenerOptica(id);
        o.setEstado(EstadoOpticaSaas.ACTIVA);
        // Unlike cambiarEstado, this always resets the activation date to now. It leaves the
        // free-trial flag and trial date unchanged, so the optician stays out of MRR until it is
        // converted.
        o.setFechaActivacion(LocalDateTime.now());
        if (o.isEsPruebaGratuita()) {
            log.warn("Óptica {} marcada ACTIVA pero sigue como prueba gratuita hasta convertir", o.getSlug());
        }
        return opticaRepository.save(o);
    }

    /**
     * Convierte una prueba gratuita a cliente de pago: quita flags trial y asigna suscripción.
     */
    @Transactional
    public OpticaSaas convertirPruebaACliente(Long id, Long planId, Integer meses) {
        OpticaSaas o = obtenerOptica(id);
        // Accepted when either the free-trial flag is set or the state is EN_PRUEBA.
        if (!o.isEsPruebaGratuita() && o.getEstado() != EstadoOpticaSaas.EN_PRUEBA) {
            throw new IllegalStateException("Esta óptica no está en prueba gratuita");
        }
        // Clears the trial fields and saves before the plan is chosen; the asignarPlan call below
        // runs in the same transaction.
        o.setEsPruebaGratuita(false);
        o.setTrialHasta(null);
        o.setEstado(EstadoOpticaSaas.ACTIVA);
        if (o.getFechaActivacion() == null) {
            o.setFechaActivacion(LocalDateTime.now());
        }
        opticaRepository.save(o);
        // With no plan id, the plan of the current active subscription is reused; if there is
        // none, the conversion fails.
        Long planUsar = planId;
        if (planUsar == null) {
            SuscripcionSaas actual = suscripcionActiva(id);
            if (actual == null || actual.getPlan() == null) {
                throw new IllegalStateException("Asigna un plan al convertir a cliente de pago");
            }
            planUsar = actual.getPlan().getId();
        }
        int m = meses != null && meses > 0 ? meses : 12;
        // The new subscription replaces the trial one, with no trial days and origin MANUAL.
        asignarPlan(id, planUsar, m, 0, OrigenSuscripcion.MANUAL, "Convertida de prueba gratuita a cliente de pago");
        return obtenerOptica(id);
    }

    /**
     * Borra ópticas en prueba gratuita cuyo trialHasta ya venció.
     * @return número de ópticas eliminadas
     */
    @Transactional
    public int purgarPruebasVencidas() {
        LocalDate hoy = LocalDate.now();
        // Selects free trials whose trial end is strictly before today, so a trial ending today is
        // kept until a later run.
        List<OpticaSaas> vencidas = opticaRepository.findByEsPruebaGratuitaTrueAndTrialHastaBefore(hoy);
        int borradas = 0;
        for (OpticaSaas o : vencidas) {
            // Each optician is deleted on its own: a failure is logged and the loop continues, and
            // only successful deletions are counted.
            try {
                eliminarOpticaPrueba(o, "Prueba gratuita vencida el " + o.getTrialHasta());
                borradas++;
            } catch (Exception e) {
                log.error("No se pudo purgar la prueba de óptica {} (id={}): {}",
                        o.getSlug(), o.getId(), e.getMessage(), e);
            }
        }
        if (borradas > 0) {
            log.info("Purga de pruebas: {} óptica(s) eliminada(s)", borradas);
        }
        return borradas;
    }

    /**
     * Borra una prueba gratuita a mano desde el panel (p. ej. antes de vencer).
     */
    @Transactional
    public void eliminarPruebaManual(Long id) {
        OpticaSaas o = obtenerOptica(id);
        // Same eligibility rule as convertirPruebaACliente: the free-trial flag or the EN_PRUEBA
        // state.
        if (!o.isEsPruebaGratuita() && o.getEstado() != EstadoOpticaSaas.EN_PRUEBA) {
            throw new IllegalStateException("Solo se pueden borrar ópticas en prueba gratuita desde esta acción");
        }
        eliminarOpticaPrueba(o, "Eliminación manual desde panel SoftOptica");
    }

    /**
     * Deletes rows first, then clears routing, then drops the schema. Protected slugs, compared in
     * lower case, stop the deletion before anything is removed.
     */
    private void eliminarOpticaPrueba(OpticaSaas o, String motivo) {
        if (o.getSlug() != null && SLUGS_PROTEGIDOS.contains(o.getSlug().toLowerCase(Locale.ROOT))) {
            throw new IllegalStateException("La óptica «" + o.getSlug() + "» está protegida y no se puede borrar");
        }
        log.warn("Eliminando óptica de prueba slug={} id={} · {}", o.getSlug(), o.getId(), motivo);
        // The schema name and id are copied to locals before the rows they come from are deleted.
        String nombreBd = o.getNombreBd();
        Long opticaId = o.getId();
        suscripcionRepository.deleteByOpticaId(opticaId);
        opticaRepository.delete(o);
        // Removes the tenant's routed data source and invalidates the path cache, so requests for
        // this slug are no longer routed to a tenant.
        tenantRoutingDataSource.removeTenantDataSource(o.getSlug());
        tenantPathFilter.invalidateCache();
        dropBaseDatosPruebaSiProcede(nombreBd, o.getSlug());
    }

    /**
     * Drops the schema only when every guard passes: the name is non-blank, contains only letters,
     * digits and underscores, is not protected, the slug is not protected, and the name has a
     * "softoptica_" prefix in any case. Example: "softoptica_optica_norte" is dropped, while
     * "shop_data" is skipped with a warning.
     */
    private void dropBaseDatosPruebaSiProcede(String nombreBd, String slug) {
        if (nombreBd == null || nombreBd.isBlank()) {
            return;
        }
        String bd = nombreBd.trim();
        if (!NOMBRE_BD_OK.matcher(bd).matches()) {
            log.warn("Nombre de BD inválido, no se hace DROP: {}", bd);
            return;
        }
        if (BD_PROTEGIDAS.contains(bd.toLowerCase(Locale.ROOT))) {
            log.warn("BD protegida, no se hace DROP: {}", bd);
            return;
        }
        // Repeats the protected-slug check so this step holds on its own; it returns without
        // logging.
        if (slug != null && SLUGS_PROTEGIDOS.contains(slug.toLowerCase(Locale.ROOT))) {
            return;
        }
        if (!bd.toLowerCase(Locale.ROOT).startsWith("softoptica_")) {
            log.warn("BD no es tenant softoptica_*, no se hace DROP: {}", bd);
            return;
        }
        try {
            jdbcTemplate.execute("DROP DATABASE IF EXISTS `" + bd + "`");
            log.info("Base de datos de prueba eliminada: {}", bd);
        } catch (Exception e) {
            log.error("Error al DROP DATABASE {}: {}", bd, e.getMessage());
        }
    }

    /**
     * Sets whatever state is requested. Moving to ACTIVA sets the activation date only if it is
     * unset. Moving to EN_PRUEBA on a non-trial optician makes it a free trial, with a trial end 7
     * days from today if none was set, so it becomes eligible for purging and drops out of MRR.
     */
    @Transactional
    public OpticaSaas cambiarEstado(Long id, EstadoOpticaSaas estado) {
        OpticaSaas o = obtenerOptica(id);
        o.setEstado(estado);
        if (estado == EstadoOpticaSaas.ACTIVA && o.getFechaActivacion() == null) {
            o.setFechaActivacion(LocalDateTime.now());
        }
        if (estado == EstadoOpticaSaas.EN_PRUEBA && !o.isEsPruebaGratuita()) {
            o.setEsPruebaGratuita(true);
            if (o.getTrialHasta() == null) {
                o.setTrialHasta(LocalDate.now().plusDays(DIAS_PRUEBA_GRATUITA));
            }
        }
        return opticaRepository.save(o);
    }

    /** Comando para ejecutar en el servidor. */
    public String comandoProvision(OpticaSaas o) {
        // Builds a shell command line from the stored URL and schema name, falling back to the
        // same derived values used at creation. For slug "optica-norte" with neither stored, it
        // includes --db softoptica_optica_norte and --path /optica-norte. Values are concatenated
        // without quoting.
        String url = o.getUrlAcceso() != null ? o.getUrlAcceso() : tenantUrlBuilder.urlParaSlug(o.getSlug());
        return "./provision-optica.sh " + o.getSlug()
                + " --db " + (o.getNombreBd() != null ? o.getNombreBd() : "softoptica_" + o.getSlug().replace('-', '_'))
                + " --url " + url
                + " --path /" + o.getSlug();
    }

    // ── Acceso privado ─────────────────────────────────────────────────────

    /**
     * Genera un nuevo token para la óptica. Si ya tenía uno, lo sustituye.
     * Devuelve el token generado.
     */
    @Transactional
    public String generarTokenAccesoPrivado(Long opticaId, String modulos) {
        OpticaSaas optica = obtenerOptica(opticaId);
        // Replaces any earlier token value and marks the new one active, stamped with the current
        // time.
        String token = AccesoPrivadoService.generarTokenValor();
        optica.setTokenAccesoPrivado(token);
        optica.setTokenAccesoPrivadoActivo(true);
        optica.setTokenAccesoPrivadoFecha(LocalDateTime.now());
        // Modules are trimmed and lower-cased; a null or blank value becomes "probador".
        String mods = (modulos != null && !modulos.isBlank())
                ? modulos.trim().toLowerCase(Locale.ROOT)
                : "probador";
        optica.setTokenAccesoPrivadoModulos(mods);
        opticaRepository.save(optica);
        log.info("Token acceso privado generado para óptica {} ({})", optica.getSlug(), mods);
        return token;
    }

    /** Revoca el token activo de una óptica. */
    @Transactional
    public void revocarTokenAccesoPrivado(Long opticaId) {
        // Only the active flag is cleared; the token value, date and modules stay stored.
        OpticaSaas optica = obtenerOptica(opticaId);
        optica.setTokenAccesoPrivadoActivo(false);
        opticaRepository.save(optica);
        log.info("Token acceso privado revocado para óptica {}", optica.getSlug());
    }

    private void validarSlug(String slug) {
        if (slug == null || slug.isBlank()) {
            throw new IllegalArgumentException("El slug es obligatorio");
        }
        // The pattern and the reserved set are checked against a trimmed, lower-cased copy; for
        // example " Optica " is checked as "optica".
        String s = slug.trim().toLowerCase(Locale.ROOT);
        if (!SLUG_OK.matcher(s).matches()) {
            throw new IllegalArgumentException(
                    "Slug inválido. Usa solo minúsculas, números y guiones (ej: goodlook)");
        }
        if (SLUGS_RESERVADOS.contains(s)) {
            throw new IllegalArgumentException(
                    "Ese path está reservado del sistema. Elige otro (ej: cristal, opticaoma, goodlook)");
        }
    }
}

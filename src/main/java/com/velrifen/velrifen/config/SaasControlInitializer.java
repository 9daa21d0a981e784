/*
 * Prepares the SaaS control data at startup; the bean is not created when the preview profile is
 * active. run first ensures the three plans exist with current prices, then the control user built
 * from the configured credentials, then the pilot tenant record and its plan. Last, it calls the
 * license sync service. The plans must come first because the tenant step looks up the PREMIUM
 * plan by code to assign it.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.saas.EstadoOpticaSaas;
import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.model.saas.OrigenSuscripcion;
import com.velrifen.velrifen.model.saas.PlanSaas;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;
import com.velrifen.velrifen.repository.saas.PlanSaasRepository;
import com.velrifen.velrifen.service.saas.LicenciaClienteSyncService;
import com.velrifen.velrifen.service.saas.PanelSaasService;
import com.velrifen.velrifen.service.saas.TenantUrlBuilder;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
@Profile("!preview")
@Order(20)
public class SaasControlInitializer implements CommandLineRunner {

    private final PlanSaasRepository planRepository;
    private final OpticaSaasRepository opticaRepository;
    private final UsuarioRepository usuarioRepository;
    private final PasswordEncoder passwordEncoder;
    private final PanelSaasService panelSaasService;
    private final TenantUrlBuilder tenantUrlBuilder;
    private final LicenciaClienteSyncService licenciaClienteSyncService;
    /**
     * Username and password come from app.saas.programador-user and app.saas.programador-password,
     * each with a built-in default.
     */
    private final String programadorUser;
    private final String programadorPassword;

    public SaasControlInitializer(PlanSaasRepository planRepository,
                                  OpticaSaasRepository opticaRepository,
                                  UsuarioRepository usuarioRepository,
                                  PasswordEncoder passwordEncoder,
                                  PanelSaasService panelSaasService,
                                  TenantUrlBuilder tenantUrlBuilder,
                                  LicenciaClienteSyncService licenciaClienteSyncService,
                                  @Value("${app.saas.programador-user:softoptica}") String programadorUser,
                                  @Value("${app.saas.programador-password:CHANGE_ME}") String programadorPassword) {
        this.planRepository = planRepository;
        this.opticaRepository = opticaRepository;
        this.usuarioRepository = usuarioRepository;
        this.passwordEncoder = passwordEncoder;
        this.panelSaasService = panelSaasService;
        this.tenantUrlBuilder = tenantUrlBuilder;
        this.licenciaClienteSyncService = licenciaClienteSyncService;
        this.programadorUser = programadorUser;
        this.programadorPassword = programadorPassword;
    }

    @Override
    public void run(String... args) {
        // Order matters: seedVelriFen reads the PREMIUM plan created here.
        seedPlanes();
        seedProgramador();
        seedVelriFen();
        licenciaClienteSyncService.sincronizarCristalSiExiste();
    }

    private void seedPlanes() {
        // The full set is created only when no plan exists at all. Otherwise only the prices of
        // existing plans are reset, and a missing plan is not recreated.
        if (planRepository.count() == 0) {
            // Each plan enables more modules than the one before. BASICO has patients and
            // appointments; PRO adds accounting, catalog and laboratory; PREMIUM adds portal,
            // WhatsApp and loyalty. The user limits are 3, 8 and 15.
            PlanSaas basico = new PlanSaas();
            basico.setCodigo("BASICO");
            basico.setNombre("Básico");
            basico.setDescripcion("Pacientes, citas y PDFs. Ideal para empezar.");
            basico.setUsuariosMax(3);
            basico.setPrecioMensual(new BigDecimal("49.00"));
            basico.setPrecioMensualCop(new BigDecimal("50000.00"));
            basico.setModuloPacientes(true);
            basico.setModuloCitas(true);
            basico.setOrden(1);
            basico.setActivo(1);
            planRepository.save(basico);

            PlanSaas pro = new PlanSaas();
            pro.setCodigo("PRO");
            pro.setNombre("Pro");
            pro.setDescripcion("Contabilidad, catálogo e laboratorio.");
            pro.setUsuariosMax(8);
            pro.setPrecioMensual(new BigDecimal("99.00"));
            pro.setPrecioMensualCop(new BigDecimal("89000.00"));
            pro.setModuloPacientes(true);
            pro.setModuloCitas(true);
            pro.setModuloContabilidad(true);
            pro.setModuloCatalogo(true);
            pro.setModuloLaboratorio(true);
            pro.setOrden(2);
            pro.setActivo(1);
            planRepository.save(pro);

            PlanSaas premium = new PlanSaas();
            premium.setCodigo("PREMIUM");
            premium.setNombre("Premium");
            premium.setDescripcion("Todo Pro + portal paciente, WhatsApp y fidelidad.");
            premium.setUsuariosMax(15);
            premium.setPrecioMensual(new BigDecimal("250.00"));
            premium.setPrecioMensualCop(new BigDecimal("449000.00"));
            premium.setModuloPacientes(true);
            premium.setModuloCitas(true);
            premium.setModuloContabilidad(true);
            premium.setModuloCatalogo(true);
            premium.setModuloLaboratorio(true);
            premium.setModuloPortal(true);
            premium.setModuloWhatsapp(true);
            premium.setModuloFidelidad(true);
            premium.setOrden(3);
            premium.setActivo(1);
            planRepository.save(premium);
        } else {
            sincronizarPreciosCatalogo();
        }
    }

    /**
     * Overwrites the monthly prices of each plan found by code with the same values the seed uses,
     * so price edits made in the database are undone at the next start. Codes that are not present
     * are skipped.
     */
    private void sincronizarPreciosCatalogo() {
        planRepository.findByCodigo("BASICO").ifPresent(p -> {
            p.setPrecioMensual(new BigDecimal("49.00"));
            p.setPrecioMensualCop(new BigDecimal("50000.00"));
            planRepository.save(p);
        });
        planRepository.findByCodigo("PRO").ifPresent(p -> {
            p.setPrecioMensual(new BigDecimal("99.00"));
            p.setPrecioMensualCop(new BigDecimal("89000.00"));
            planRepository.save(p);
        });
        planRepository.findByCodigo("PREMIUM").ifPresent(p -> {
            p.setPrecioMensual(new BigDecimal("250.00"));
            p.setPrecioMensualCop(new BigDecimal("449000.00"));
            planRepository.save(p);
        });
    }

    private void seedProgramador() {
        // The user is found by the configured username. When the stored hash already matches the
        // configured password, role and active flag stay as stored. A blank configured password
        // also leaves an existing user unchanged.
        usuarioRepository.findByUsername(programadorUser).ifPresentOrElse(
                u -> {
                    // Si la contraseña configurada cambió, se actualiza junto con rol y estado.
                    if (programadorPassword != null && !programadorPassword.isBlank()
                            && !passwordEncoder.matches(programadorPassword, u.getPassword())) {
                        u.setPassword(passwordEncoder.encode(programadorPassword));
                        u.setRol(Rol.PROGRAMADOR);
                        u.setActivo(1);
                        usuarioRepository.save(u);
                    }
                },
                () -> {
                    // A missing user is created with the configured password encoded as it is;
                    // this branch has no blank check.
                    Usuario u = new Usuario();
                    u.setNombre("SoftOptica Control");
                    u.setUsername(programadorUser);
                    u.setEmail("control@saas-demo.example");
                    u.setPassword(passwordEncoder.encode(programadorPassword));
                    u.setRol(Rol.PROGRAMADOR);
                    u.setActivo(1);
                    usuarioRepository.save(u);
                }
        );
    }

    private void seedVelriFen() {
        // For an existing pilot tenant only the access URL is kept in step. It is rewritten when
        // it is null or differs from what TenantUrlBuilder gives now, and the method returns
        // without touching the tenant's plan.
        if (opticaRepository.existsBySlug("cristal")) {
            // existsBySlug followed by findBySlug makes two queries; orElseThrow throws
            // NoSuchElementException if the row disappears between them.
            OpticaSaas existente = opticaRepository.findBySlug("cristal").orElseThrow();
            String urlPath = tenantUrlBuilder.urlParaSlug("cristal");
            if (existente.getUrlAcceso() == null || !existente.getUrlAcceso().equals(urlPath)) {
                existente.setUrlAcceso(urlPath);
                opticaRepository.save(existente);
            }
            return;
        }
        OpticaSaas o = new OpticaSaas();
        o.setSlug("cristal");
        o.setNombreComercial("Óptica Cristal");
        o.setRazonSocial("Óptica Cristal — Grupo Demo");
        o.setEmailContacto("admin@optica-piloto.example");
        o.setPais("CO");
        o.setEstado(EstadoOpticaSaas.ACTIVA);
        o.setUrlAcceso(tenantUrlBuilder.urlParaSlug("cristal"));
        // The stored database name is fixed here. The tenant loops of the producto schema runners
        // skip this slug.
        o.setNombreBd("velrifen");
        o.setFechaActivacion(LocalDateTime.now());
        o.setNotas("Cliente piloto. Misma instalación actual; path futuro /cristal.");

        // The record is saved first so that its generated id can be passed to asignarPlan.
        OpticaSaas guardada = opticaRepository.save(o);
        // A plan is assigned only if a PREMIUM plan exists; otherwise the new tenant is left
        // without one. The other arguments are fixed literals.
        planRepository.findByCodigo("PREMIUM")
                .ifPresent(plan -> panelSaasService.asignarPlan(guardada.getId(), plan.getId(), 12, 0,
                        OrigenSuscripcion.MANUAL, "Alta piloto SoftOptica"));
    }
}

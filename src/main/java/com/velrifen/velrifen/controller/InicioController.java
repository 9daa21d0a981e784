/*
 * Serves the clinic's web pages for the dashboard, patient registration and editing, clinical
 * histories and CIE-10 catalogue entries, plus small JSON lookups by ID number or name. Form posts
 * are bound into Paciente and HistoriaClinica objects. Private helpers then trim the C.C., reject
 * one already held by another patient, copy the fields and keep tutor data only for minors, and
 * the repositories save the result. When a history is saved with a review period, the next review
 * date is derived from the history date, and a new history also books a pending-review Cita for
 * that day. Views get their data through Model attributes, and post handlers report results
 * through flash messages before redirecting.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.config.AppClock;
import com.velrifen.velrifen.model.Cie10;
import com.velrifen.velrifen.model.Cie10Antecedente;
import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.EstadoCita;
import com.velrifen.velrifen.model.HistoriaClinica;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.repository.Cie10AntecedenteRepository;
import com.velrifen.velrifen.repository.Cie10Repository;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.repository.HistoriaClinicaRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.service.PacienteEliminacionService;
import com.velrifen.velrifen.service.ParteTrabajoService;
import com.velrifen.velrifen.service.contabilidad.GarantiaVentaService;
import com.velrifen.velrifen.service.referidos.ReferidoService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class InicioController {

    @Autowired
    private CitaRepository citaRepository;

    @Autowired
    private Cie10Repository cie10Repository;

    @Autowired
    private Cie10AntecedenteRepository cie10AntecedenteRepository;

    @Autowired
    private PacienteRepository pacienteRepository;

    @Autowired
    private HistoriaClinicaRepository historiaClinicaRepository;

    @Autowired
    private ParteTrabajoService parteTrabajoService;

    @Autowired
    private ReferidoService referidoService;

    @Autowired
    private GarantiaVentaService garantiaVentaService;

    /**
     * The dashboard takes both "today" and the zone id from this clock, so the day whose
     * appointments are counted follows it.
     */
    @Autowired
    private AppClock clock;

    @Autowired
    private PacienteEliminacionService pacienteEliminacionService;

    @GetMapping("/inicio-erp")
    public String inicioErp() {
        return "index";
    }

    @GetMapping("/dashboard")
    public String dashboard(Model model) {
        // The date is read once and shared by the list and every count below, so they all describe
        // the same day even if the request runs across midnight.
        LocalDate hoy = clock.today();
        model.addAttribute("appTimezone", clock.zone().getId());
        // Loads every patient only to keep the final element in the order findAll returns them.
        model.addAttribute("ultimoPaciente", pacienteRepository.findAll().stream()
                // Obtenemos el último de la lista
                .reduce((primero, segundo) -> segundo)
                // Si no hay ninguno, devuelve nulo
                .orElse(null)
        );
        
        // Enviamos las citas de hoy a la vista
        model.addAttribute("citasHoy", citaRepository.findByFechaOrderByHoraAsc(hoy));

        // This is the day's total across all states. The three status counts below need not add up
        // to it, because other states such as PENDIENTE_REVISION are counted only here.
        model.addAttribute("totalCitasHoy", citaRepository.countByFecha(hoy));
        model.addAttribute("citasAtendidasHoy",
                citaRepository.countByFechaAndEstado(hoy, EstadoCita.ATENDIDA));
        model.addAttribute("citasNoAsistieronHoy",
                citaRepository.countByFechaAndEstado(hoy, EstadoCita.NO_ASISTIO));
        model.addAttribute("citasCanceladasHoy",
                citaRepository.countByFechaAndEstado(hoy, EstadoCita.CANCELADA));

        model.addAttribute("partesActivos", parteTrabajoService.listarActivos());
        model.addAttribute("partesPendientesRecogida", parteTrabajoService.contarPendientesRecogidaVencida());
        model.addAttribute("totalPartesActivos", parteTrabajoService.contarActivos());
        
        return "dashboard";
    }

    @GetMapping("/login")
    public String login(HttpServletRequest request) {
        // Sin ruta base: redirigir a las opciones de acceso de la página principal.
        String ctx = request.getContextPath();
        // A null, empty or "/" context path means the app is served at the root, so login is sent
        // to the landing page's #acceso anchor. Under a sub-path the login template is rendered
        // instead.
        if (ctx == null || ctx.length() <= 1) {
            return "redirect:/#acceso";
        }
        return "login";
    }

    @GetMapping("/pacientes/nuevo")
    public String nuevoPaciente(Model model) {
        // The same template serves both entry modes; this flag tells it which one is active.
        model.addAttribute("modoHistorico", false);
        return "pacientes/nuevo-paciente";
    }

    /** Registro de pacientes previos al sistema (misma ficha que nuevo paciente). */
    @GetMapping("/pacientes/carga-historica")
    public String cargaHistorica(Model model) {
        // guardarPaciente redirects back here whenever the posted modoHistorico is true, so
        // entries can be made one after another.
        model.addAttribute("modoHistorico", true);
        return "pacientes/nuevo-paciente";
    }

    // Ver la lista de pacientes
    @GetMapping("/pacientes")
    public String verPacientes(Model model) {
        List<Paciente> listaPacientes = pacienteRepository.findAll();
        model.addAttribute("pacientes", listaPacientes);
        return "pacientes/pacientes";
    }

    @GetMapping("/pacientes/{id}/editar")
    public String editarPaciente(@PathVariable Long id, Model model) {
        // An unknown id throws NoSuchElementException from orElseThrow, and this handler does not
        // catch it.
        Paciente paciente = pacienteRepository.findById(id).orElseThrow();
        model.addAttribute("paciente", paciente);
        return "pacientes/editar-paciente";
    }

    @PostMapping("/pacientes/{id}/actualizar")
    public String actualizarPaciente(@PathVariable Long id, Paciente datosPaciente,
            @RequestParam(required = false) String codigoReferidoAmigo,
            RedirectAttributes redirectAttributes) {
        // A C.C. already held by another patient makes aplicarDatosPaciente throw before save, so
        // nothing is stored and the message is shown as a flash error. An IllegalArgumentException
        // from the referral step arrives after save has already been called and is reported the
        // same way. In every case the user lands back on the edit form.
        try {
            Paciente paciente = pacienteRepository.findById(id).orElseThrow();
            aplicarDatosPaciente(paciente, datosPaciente);
            pacienteRepository.save(paciente);
            referidoService.aplicarCodigoAlRegistrar(paciente, codigoReferidoAmigo);
            redirectAttributes.addFlashAttribute("mensajeExito", "Paciente actualizado correctamente.");
        } catch (IllegalArgumentException ex) {
            redirectAttributes.addFlashAttribute("mensajeError", ex.getMessage());
        }
        return "redirect:/pacientes/" + id + "/editar";
    }

    // Para guardar los datos que vienen del formulario HTML
    @PostMapping("/pacientes/guardar")
    public String guardarPaciente(
            Paciente paciente,
            HistoriaClinica historiaClinica,
            @RequestParam(required = false) Boolean modoHistorico,
            @RequestParam(required = false) String requiereRevision,
            @RequestParam(required = false) Integer mesesRevision,
            @RequestParam(required = false) String codigoReferidoAmigo) {
        // A C.C. that matches a stored patient updates that record instead of inserting a second
        // patient with the same number.
        Paciente pacienteGuardado = resolverPaciente(paciente);
        referidoService.aplicarCodigoAlRegistrar(pacienteGuardado, codigoReferidoAmigo);

        // Asegurarnos de que la historia sea nueva (no update)
        historiaClinica.setId(null);

        // Forzar el vínculo correcto
        historiaClinica.setPaciente(pacienteGuardado);

        // Only the exact string "true" turns review on. A missing value, "on" or "TRUE" all leave
        // it off.
        boolean requiere = "true".equals(requiereRevision);
        historiaClinica.setRequiereRevision(requiere);
        // The month count is kept only while review is on, so a value sent with the box unchecked
        // is discarded.
        historiaClinica.setMesesRevision(requiere ? mesesRevision : null);

        // plusMonths clamps to the end of a shorter month: a history dated on the 31st plus 1
        // month gives the last day of the next month. Without a history date, no review date is
        // set even when review was requested.
        if (requiere && mesesRevision != null && historiaClinica.getFecha() != null) {
            historiaClinica.setFechaProximaRevision(historiaClinica.getFecha().plusMonths(mesesRevision));
        } else {
            historiaClinica.setFechaProximaRevision(null);
        }

        // The history is saved before the appointment so its generated id is available for the
        // redirect below.
        HistoriaClinica historiaGuardada = historiaClinicaRepository.save(historiaClinica);

        // The appointment is only booked when a review date was actually computed, which needs
        // review on, a month count and a history date.
        if (requiere && mesesRevision != null && historiaClinica.getFechaProximaRevision() != null) {
            Cita citaRevision = new Cita();
            // The appointment copies the patient's name, phone and C.C. as text and also links to
            // the patient entity.
            citaRevision.setNombrePaciente(
                    pacienteGuardado.getNombre() + " " + pacienteGuardado.getApellidos());
            citaRevision.setTelefono(pacienteGuardado.getTelefono());
            citaRevision.setDocumento(pacienteGuardado.getCc());
            citaRevision.setFecha(historiaClinica.getFechaProximaRevision());
            // Review appointments are always placed at 09:00 on the review date.
            citaRevision.setHora(LocalTime.of(9, 0));
            citaRevision.setMotivo("Revisión pendiente");
            citaRevision.setEstado(EstadoCita.PENDIENTE_REVISION);
            citaRevision.setPaciente(pacienteGuardado);
            citaRepository.save(citaRevision);
        }

        // In historic mode the user returns to a blank form for the next patient; otherwise the
        // saved history is shown.
        if (Boolean.TRUE.equals(modoHistorico)) {
            return "redirect:/pacientes/carga-historica";
        }
        return "redirect:/pacientes/" + pacienteGuardado.getId() + "/historia/" + historiaGuardada.getId();
    }

    @GetMapping("/api/pacientes/buscar-cc")
    @ResponseBody
    public Map<String, Object> buscarPacientePorCc(@RequestParam String cc) {
        // cc is required. After trimming, a blank value answers existe=false without querying.
        String ccNormalizada = cc.trim();
        if (ccNormalizada.isBlank()) {
            return Map.of("existe", false);
        }
        // Null text fields become "" so the client can fill form inputs directly. The birth date
        // is sent as ISO yyyy-MM-dd text, and cc is sent as stored. For nombreCompleto, nombre
        // "Ana" with null apellidos gives "Ana " and is trimmed to "Ana".
        return pacienteRepository.findByCc(ccNormalizada)
                .map(paciente -> {
                    Map<String, Object> map = new java.util.LinkedHashMap<>();
                    map.put("existe", true);
                    map.put("id", paciente.getId());
                    map.put("nombre", paciente.getNombre() != null ? paciente.getNombre() : "");
                    map.put("apellidos", paciente.getApellidos() != null ? paciente.getApellidos() : "");
                    map.put("nombreCompleto",
                            ((paciente.getNombre() != null ? paciente.getNombre() : "")
                            + " " + (paciente.getApellidos() != null ? paciente.getApellidos() : ""))
                            .trim());
                    map.put("cc", paciente.getCc());
                    map.put("fechaNacimiento",
                            paciente.getFechaNacimiento() != null
                            ? paciente.getFechaNacimiento().toString() : "");
                    map.put("edad", paciente.getEdad() != null ? paciente.getEdad() : "");
                    map.put("ocupacion",
                            paciente.getOcupacion() != null ? paciente.getOcupacion() : "");
                    map.put("telefono",
                            paciente.getTelefono() != null ? paciente.getTelefono() : "");
                    map.put("email",
                            paciente.getEmail() != null ? paciente.getEmail() : "");
                    map.put("tutorNombre",
                            paciente.getTutorNombre() != null ? paciente.getTutorNombre() : "");
                    map.put("tutorParentesco",
                            paciente.getTutorParentesco() != null ? paciente.getTutorParentesco() : "");
                    map.put("tutorCc",
                            paciente.getTutorCc() != null ? paciente.getTutorCc() : "");
                    map.put("tutorTelefono",
                            paciente.getTutorTelefono() != null ? paciente.getTutorTelefono() : "");
                    return map;
                })
                .orElse(Map.of("existe", false));
    }

    @GetMapping("/api/pacientes/aviso-referido")
    @ResponseBody
    public Map<String, Object> avisoReferido(@RequestParam String cc) {
        // The response shape is whatever ReferidoService.avisoPorCc returns for this C.C.
        return referidoService.avisoPorCc(cc);
    }

    @GetMapping("/api/pacientes/buscar")
    @ResponseBody
    public Map<String, Object> buscarPacientes(@RequestParam String q) {
        String consulta = q != null ? q.trim() : "";
        // Queries shorter than two characters after trimming return an empty list without touching
        // the database. For example, " a " becomes "a" and is rejected.
        if (consulta.length() < 2) {
            return Map.of("resultados", List.of());
        }
        // Only the first page of 15 matches is returned; the order comes from the repository
        // query.
        List<Map<String, Object>> resultados = pacienteRepository
                .buscarPorNombreOCc(consulta, PageRequest.of(0, 15))
                .stream()
                .map(paciente -> {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", paciente.getId());
                    // Apellidos are appended only when non-blank. For example, "Luis" with blank
                    // apellidos gives "Luis", and a missing or blank C.C. is shown as an em dash.
                    String nombreCompleto = paciente.getNombre()
                            + (paciente.getApellidos() != null && !paciente.getApellidos().isBlank()
                            ? " " + paciente.getApellidos() : "");
                    map.put("nombre", nombreCompleto.trim());
                    map.put("cc", paciente.getCc() != null && !paciente.getCc().isBlank()
                            ? paciente.getCc() : "—");
                    map.put("telefono", paciente.getTelefono() != null ? paciente.getTelefono() : "");
                    return map;
                })
                .toList();
        return Map.of("resultados", resultados);
    }

    @GetMapping("/pacientes/{id}/historia")
    public String listarHistoriasPaciente(@PathVariable Long id, Model model) {
        Paciente paciente = pacienteRepository.findById(id).orElseThrow();
        model.addAttribute("paciente", paciente);
        // Histories are listed newest date first, and the id breaks ties between histories on the
        // same date.
        model.addAttribute("historias",
                historiaClinicaRepository.findByPacienteOrderByFechaDescIdDesc(paciente));
        model.addAttribute("garantias", garantiaVentaService.porPaciente(id));
        // The service itself is passed to the template so it can call its methods for each
        // guarantee.
        model.addAttribute("garantiaService", garantiaVentaService);
        return "pacientes/historias-paciente";
    }

    @GetMapping("/pacientes/{id}/historia/{historiaId}")
    public String verHistoriaClinica(@PathVariable Long id, @PathVariable Long historiaId, Model model) {
        Paciente paciente = pacienteRepository.findById(id).orElseThrow();
        // The lookup matches on both ids, so a history belonging to another patient fails with
        // NoSuchElementException.
        HistoriaClinica historia = obtenerHistoriaDelPaciente(id, historiaId);
        model.addAttribute("paciente", paciente);
        model.addAttribute("historia", historia);
        return "pacientes/historia-clinica-ver";
    }

    @GetMapping("/pacientes/{id}/historia/{historiaId}/editar")
    public String editarHistoriaClinica(@PathVariable Long id, @PathVariable Long historiaId, Model model) {
        Paciente paciente = pacienteRepository.findById(id).orElseThrow();
        HistoriaClinica historia = obtenerHistoriaDelPaciente(id, historiaId);
        model.addAttribute("paciente", paciente);
        model.addAttribute("historia", historia);
        // Editing reuses the entry form in historic mode.
        model.addAttribute("modoHistorico", true);
        return "pacientes/historia-clinica";
    }

    @PostMapping("/pacientes/{id}/historia/{historiaId}/guardar")
    public String guardarHistoriaClinica(@PathVariable Long id, @PathVariable Long historiaId,
                                         HistoriaClinica historiaClinica,
                                         @RequestParam(required = false) String requiereRevision,
                                         @RequestParam(required = false) Integer mesesRevision,
                                         @RequestParam(required = false) String tutorNombre,
                                         @RequestParam(required = false) String tutorParentesco,
                                         @RequestParam(required = false) String tutorCc,
                                         @RequestParam(required = false) String tutorTelefono,
                                         RedirectAttributes redirectAttributes) {
        try {
            Paciente paciente = pacienteRepository.findById(id).orElseThrow();
            HistoriaClinica historiaExistente = obtenerHistoriaDelPaciente(id, historiaId);

            // Tutor fields are updated only for minors; for adults the posted tutor values are
            // ignored and the patient is not saved here.
            if (paciente.esMenorDeEdad()) {
                paciente.setTutorNombre(trimOrNull(tutorNombre));
                paciente.setTutorParentesco(trimOrNull(tutorParentesco));
                paciente.setTutorCc(trimOrNull(tutorCc));
                paciente.setTutorTelefono(trimOrNull(tutorTelefono));
                pacienteRepository.save(paciente);
            }

            // Copying the stored id makes save update that row instead of inserting. The posted
            // object, not the loaded one, is what gets written, so its field values replace the
            // stored ones.
            historiaClinica.setId(historiaExistente.getId());
            historiaClinica.setPaciente(paciente);

            boolean requiere = "true".equals(requiereRevision);
            historiaClinica.setRequiereRevision(requiere);
            historiaClinica.setMesesRevision(requiere ? mesesRevision : null);
            if (requiere && mesesRevision != null && historiaClinica.getFecha() != null) {
                historiaClinica.setFechaProximaRevision(historiaClinica.getFecha().plusMonths(mesesRevision));
            } else {
                historiaClinica.setFechaProximaRevision(null);
            }

            // The end time comes from the form if posted, otherwise from the stored history, and
            // only if both are missing from LocalTime.now().
            if (historiaClinica.getHoraFinalizacion() == null) {
                historiaClinica.setHoraFinalizacion(
                        historiaExistente.getHoraFinalizacion() != null
                                ? historiaExistente.getHoraFinalizacion()
                                : LocalTime.now());
            }

            historiaClinicaRepository.save(historiaClinica);
            redirectAttributes.addFlashAttribute("mensajeExito", "Historia clínica guardada correctamente.");
        } catch (IllegalArgumentException ex) {
            redirectAttributes.addFlashAttribute("mensajeError", ex.getMessage());
        }
        return "redirect:/pacientes/" + id + "/historia/" + historiaId + "/editar";
    }

    @GetMapping("/historias-clinicas")
    public String historiasClinicas(Model model) {
        // All histories are sorted by fecha descending, then by id descending.
        model.addAttribute("historias",
                historiaClinicaRepository.findAll(
                        Sort.by(
                                Sort.Direction.DESC,
                                "fecha", "id")));
        return "pacientes/historias-clinicas";
    }

    @GetMapping("/generar-password")
    @ResponseBody
    public String generarPassword() {
        return new BCryptPasswordEncoder().encode("1234");
    }

    @PostMapping("/pacientes/{id}/eliminar")
    public String eliminarPaciente(@PathVariable Long id, RedirectAttributes redirect) {
        // Validation errors from the deletion service carry their own message. Any other
        // exception, such as one raised by linked records, gets a generic message. Either way the
        // user returns to the patient list.
        try {
            pacienteEliminacionService.eliminar(id);
            redirect.addFlashAttribute("mensajeExito", "Paciente eliminado correctamente.");
        } catch (IllegalArgumentException | IllegalStateException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        } catch (Exception e) {
            redirect.addFlashAttribute("mensajeError",
                    "No se pudo eliminar el paciente. Si tiene ventas u otros registros vinculados, no se puede borrar.");
        }
        return "redirect:/pacientes";
    }

    @GetMapping("/configuracion/cie10")
    public String configuracionCie10() {
        return "configuracion/cie10-configuracion";
    }

    @PostMapping("/configuracion/cie10/guardar")
    public String guardarCie10Configuracion(
            @RequestParam String codigo,
            @RequestParam String descripcion,
            @RequestParam String categoria,
            @RequestParam String tipo) {

        // Si es diagnóstico
        if (tipo.equals("DIAGNOSTICO")) {
            // tipo decides which catalogue receives the entry. Any value other than DIAGNOSTICO or
            // ANTECEDENTE saves nothing and still redirects.
            Cie10 cie10 = new Cie10();
            cie10.setCodigo(codigo);
            cie10.setPatologia(descripcion); // patología = descripción del diagnóstico
            cie10.setCategoria(categoria);
            cie10Repository.save(cie10);
        }

        // Si es antecedente médico
        if (tipo.equals("ANTECEDENTE")) {
            Cie10Antecedente antecedente = new Cie10Antecedente();
            antecedente.setCodigo(codigo);
            antecedente.setDescripcion(descripcion);
            antecedente.setCategoria(categoria);
            antecedente.setActivo(true); // Se crea activado por defecto
            cie10AntecedenteRepository.save(antecedente);
        }

        return "redirect:/configuracion/cie10";
    }

    /**
     * The C.C. is trimmed and the age synced from the birth date before the lookup. A non-blank
     * C.C. that already exists updates that patient; a blank or new C.C. inserts the form data as
     * a new patient.
     */
    private Paciente resolverPaciente(Paciente paciente) {
        if (paciente.getCc() != null) {
            paciente.setCc(paciente.getCc().trim());
        }
        paciente.sincronizarEdadDesdeNacimiento();
        if (paciente.getCc() != null && !paciente.getCc().isBlank()) {
            Optional<Paciente> existente = pacienteRepository.findByCc(paciente.getCc());
            if (existente.isPresent()) {
                return actualizarDatosPaciente(existente.get(), paciente);
            }
        }
        return pacienteRepository.save(paciente);
    }

    /**
     * Applies the form data to the stored patient and saves it, returning the saved instance.
     */
    private Paciente actualizarDatosPaciente(Paciente existente, Paciente datosNuevos) {
        aplicarDatosPaciente(existente, datosNuevos);
        return pacienteRepository.save(existente);
    }

    /**
     * The duplicate check excludes the patient's own id, so keeping one's own C.C. passes. It
     * throws before any field is copied, which leaves the target unchanged on conflict. A blank
     * C.C. skips the check.
     */
    private void aplicarDatosPaciente(Paciente paciente, Paciente datos) {
        if (datos.getCc() != null) {
            datos.setCc(datos.getCc().trim());
        }
        if (datos.getCc() != null && !datos.getCc().isBlank()) {
            Optional<Paciente> otroConMismaCc = pacienteRepository.findByCcAndIdNot(
                    datos.getCc(), paciente.getId());
            if (otroConMismaCc.isPresent()) {
                throw new IllegalArgumentException(
                        "Ya existe otro paciente con la C.C. " + datos.getCc()
                        + ". Verifique el número o fusione duplicados.");
            }
        }
        paciente.setNombre(datos.getNombre());
        paciente.setApellidos(datos.getApellidos());
        // edad is copied first and then recomputed by sincronizarEdadDesdeNacimiento, which sees
        // the newly copied birth date.
        paciente.setFechaNacimiento(datos.getFechaNacimiento());
        paciente.setEdad(datos.getEdad());
        paciente.sincronizarEdadDesdeNacimiento();
        paciente.setOcupacion(datos.getOcupacion());
        paciente.setCc(datos.getCc());
        paciente.setTelefono(datos.getTelefono());
        paciente.setEmail(datos.getEmail());
        // Tutor data is kept, trimmed, only for an age under 18. An age of 18 or more, or an
        // unknown age, clears all four tutor fields. For example, age 17 with tutor "  Ana "
        // stores "Ana", while age 18 stores null.
        if (paciente.getEdad() != null && paciente.getEdad() < 18) {
            paciente.setTutorNombre(trimOrNull(datos.getTutorNombre()));
            paciente.setTutorParentesco(trimOrNull(datos.getTutorParentesco()));
            paciente.setTutorCc(trimOrNull(datos.getTutorCc()));
            paciente.setTutorTelefono(trimOrNull(datos.getTutorTelefono()));
        } else {
            paciente.setTutorNombre(null);
            paciente.setTutorParentesco(null);
            paciente.setTutorCc(null);
            paciente.setTutorTelefono(null);
        }
    }

    /**
     * Null or blank input becomes null, and anything else is trimmed: "  " gives null and " x "
     * gives "x".
     */
    private static String trimOrNull(String v) {
        if (v == null || v.isBlank()) {
            return null;
        }
        return v.trim();
    }

    private HistoriaClinica obtenerHistoriaDelPaciente(Long pacienteId, Long historiaId) {
        // The history must match both ids; otherwise orElseThrow raises NoSuchElementException.
        return historiaClinicaRepository.findByIdAndPacienteId(historiaId, pacienteId).orElseThrow();
    }
}

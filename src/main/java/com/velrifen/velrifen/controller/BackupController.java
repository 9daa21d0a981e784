/*
 * Gives access to the backup panel behind a second password that unlocks it for the current HTTP
 * session. Unlocking stores a Boolean flag in the session. Listing, creating and downloading
 * backups each check that flag first, and locking removes it. Downloads accept only a bare ".sql"
 * file name and check that the resolved path stays inside the service's backup directory before
 * streaming it.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.service.backup.BackupService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Panel de copias de seguridad. Listar, crear y descargar requiere
 * desbloqueo con contraseña propia.
 */
@Controller
@RequestMapping("/admin/backup")
public class BackupController {

    /**
     * Session attribute key; only Boolean.TRUE under this key counts as unlocked.
     */
    public static final String SESSION_BACKUP_OK = "BACKUP_ACCESO_OK";

    @Autowired
    private BackupService backupService;

    /**
     * Defaults to an empty string when the property is missing, and then passwordCorrecta rejects
     * every attempt, so the panel cannot be unlocked.
     */
    @Value("${app.backup.acceso-password:}")
    private String accesoPassword;

    @GetMapping
    public String pagina(jakarta.servlet.http.HttpSession session, Model model) {
        // A locked session still gets the page, with "bloqueado" set so the view can show the
        // password form instead of the list.
        if (!tieneAcceso(session)) {
            model.addAttribute("bloqueado", true);
            return "admin/backup";
        }
        model.addAttribute("bloqueado", false);
        model.addAttribute("backups", backupService.listarBackups());
        return "admin/backup";
    }

    @PostMapping("/desbloquear")
    public String desbloquear(@RequestParam String password,
                              jakarta.servlet.http.HttpSession session,
                              RedirectAttributes redirect) {
        if (passwordCorrecta(password)) {
            session.setAttribute(SESSION_BACKUP_OK, Boolean.TRUE);
            redirect.addFlashAttribute("mensaje", "Acceso a backup desbloqueado.");
        } else {
            // A wrong password also clears any earlier unlock in this session, so a failed attempt
            // always leaves the panel locked.
            session.removeAttribute(SESSION_BACKUP_OK);
            redirect.addFlashAttribute("error", "Contraseña incorrecta.");
        }
        return "redirect:/admin/backup";
    }

    @PostMapping("/bloquear")
    public String bloquear(jakarta.servlet.http.HttpSession session, RedirectAttributes redirect) {
        session.removeAttribute(SESSION_BACKUP_OK);
        redirect.addFlashAttribute("mensaje", "Backup bloqueado de nuevo.");
        return "redirect:/admin/backup";
    }

    @PostMapping("/crear")
    public String crear(jakarta.servlet.http.HttpSession session, RedirectAttributes redirect) {
        // Creating a backup is checked again on the server, because a POST can arrive without the
        // page having been shown unlocked.
        if (!tieneAcceso(session)) {
            redirect.addFlashAttribute("error", "Introduzca la contraseña de backup.");
            return "redirect:/admin/backup";
        }
        var res = backupService.crearBackupAhora();
        if (res.ok()) {
            redirect.addFlashAttribute("mensaje", res.mensaje());
        } else {
            redirect.addFlashAttribute("error", res.mensaje());
        }
        return "redirect:/admin/backup";
    }

    @GetMapping("/descargar")
    public ResponseEntity<Resource> descargar(@RequestParam String nombre,
                                              jakarta.servlet.http.HttpSession session) throws Exception {
        // A locked session gets 403 with no body, not a redirect, because this endpoint returns a
        // file rather than a page.
        if (!tieneAcceso(session)) {
            return ResponseEntity.status(403).build();
        }
        // Rejects path separators, "..", and any name not ending in ".sql"; for example "db.sql"
        // passes but "../db.sql" and "x/db.sql" return 400.
        if (nombre == null || nombre.contains("..") || nombre.contains("/") || nombre.contains("\\")
                || !nombre.endsWith(".sql")) {
            return ResponseEntity.badRequest().build();
        }
        // Normalizing before the startsWith check means any remaining relative segments are
        // collapsed before the directory containment test.
        Path archivo = backupService.directorio().resolve(nombre).normalize();
        // A file that does not exist and a path outside the backup directory both return 404.
        if (!Files.exists(archivo) || !archivo.startsWith(backupService.directorio())) {
            return ResponseEntity.notFound().build();
        }
        Resource resource = new FileSystemResource(archivo);
        // The validated name is reused as the download file name, and the length is read from disk
        // so the client knows the full size.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + nombre + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .contentLength(Files.size(archivo))
                .body(resource);
    }

    private boolean tieneAcceso(jakarta.servlet.http.HttpSession session) {
        // Comparing with Boolean.TRUE.equals treats a missing attribute (null) as locked without a
        // null check.
        return Boolean.TRUE.equals(session.getAttribute(SESSION_BACKUP_OK));
    }

    /** Comparación en tiempo constante. */
    private boolean passwordCorrecta(String ingresada) {
        // A blank configured password never matches, even when the input is also blank.
        if (accesoPassword == null || accesoPassword.isBlank()) {
            return false;
        }
        if (ingresada == null) {
            return false;
        }
        // Both strings are compared as UTF-8 bytes; MessageDigest.isEqual returns false when the
        // arrays differ in length.
        byte[] a = accesoPassword.getBytes(StandardCharsets.UTF_8);
        byte[] b = ingresada.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(a, b);
    }
}

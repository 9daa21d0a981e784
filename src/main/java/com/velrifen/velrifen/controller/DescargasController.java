/*
 * Serves the local-install download page and two installer files bundled on the classpath under
 * static/descargas. Each file is streamed as a forced download with a fixed file name and content
 * type, or answered with 404 when it is not in the build.
 */
package com.velrifen.velrifen.controller;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class DescargasController {

    @GetMapping("/descargas/local")
    public String local() {
        return "descargas/local";
    }

    @GetMapping("/descargas/SoftOptica-Local-Setup.exe")
    public ResponseEntity<Resource> exeLocal() {
        return archivo("static/descargas/SoftOptica-Local-Setup.exe",
                "SoftOptica-Local-Setup.exe", "application/octet-stream");
    }

    @GetMapping("/descargas/SoftOptica-Local-Setup.zip")
    public ResponseEntity<Resource> zipLocal() {
        return archivo("static/descargas/SoftOptica-Local-Setup.zip",
                "SoftOptica-Local-Setup.zip", "application/zip");
    }

    /**
     * Checking exists() first turns a missing classpath file into a plain 404 instead of a failure
     * while the body is written. The attachment disposition makes browsers save the file under
     * filename rather than display it.
     */
    private ResponseEntity<Resource> archivo(String classpath, String filename, String contentType) {
        Resource resource = new ClassPathResource(classpath);
        if (!resource.exists()) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                .contentType(MediaType.parseMediaType(contentType))
                .body(resource);
    }
}

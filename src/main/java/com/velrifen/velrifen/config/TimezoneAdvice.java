/*
 * Adds the application time zone id, a UTC offset label and the current formatted time, all taken
 * from AppClock, to every controller's model.
 */
package com.velrifen.velrifen.config;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

@ControllerAdvice
public class TimezoneAdvice {

  private static final DateTimeFormatter HORA_ERP =
      DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

  @Autowired private AppClock appClock;

  @ModelAttribute("appTimezone")
  public String appTimezone() {
    return appClock.zone().getId();
  }

  @ModelAttribute("appTimezoneLabel")
  public String appTimezoneLabel() {
    // The offset is taken at the current instant, so a zone whose offset changes gives the offset
    // in force right now.
    ZoneOffset offset = appClock.zone().getRules().getOffset(Instant.now());
    int totalSeconds = offset.getTotalSeconds();
    // Only whole hours are shown. An offset of -18000 seconds gives the sign − and 5, which reads
    // Colombia (UTC−5); any minutes part is dropped by integer division.
    int hours = Math.abs(totalSeconds) / 3600;
    String sign = totalSeconds >= 0 ? "+" : "−";
    return "Colombia (UTC" + sign + hours + ")";
  }

  @ModelAttribute("appHoraActual")
  public String appHoraActual() {
    // Formatted as dd/MM/yyyy HH:mm in 24-hour time, using the AppClock time.
    return appClock.now().format(HORA_ERP);
  }
}

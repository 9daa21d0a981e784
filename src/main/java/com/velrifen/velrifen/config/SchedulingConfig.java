/*
 * Turns on Spring's scheduled-task and async-method processing, so @Scheduled and @Async
 * annotations take effect across the application.
 */
package com.velrifen.velrifen.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@EnableAsync
public class SchedulingConfig { }

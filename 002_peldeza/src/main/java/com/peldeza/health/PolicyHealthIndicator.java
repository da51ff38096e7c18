/*
 * Reports the state of the policy scripts held by AttributeService as an actuator health status.
 * When the request carries this instance's own token, it returns UNKNOWN with no details, which
 * stops the loop. Otherwise it adds details for the script root and for the names of the match,
 * attribute and steps scripts. It reports DOWN with an error map if any compile-time errors are
 * recorded, and UP otherwise.
 */
package com.peldeza.health;

import com.peldeza.attributes.AttributeService;
import com.peldeza.attributes.PolicyCompileException;
import com.peldeza.settings.AppInfo;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

/**
 * reports DOWN when policy scripts have compile time errors
 */
@Component
public class PolicyHealthIndicator extends HealthBase
        implements HealthIndicator
{
    private static final Logger log = LoggerFactory.getLogger(PolicyHealthIndicator.class);

    private final AttributeService attributeService;

    @Autowired
    public PolicyHealthIndicator(@Qualifier("attributeService") AttributeService attributeService, AppInfo appInfo,HttpServletRequest context)
    {
        super(appInfo,context);
        this.attributeService = attributeService;
    }

    @Override
    public Health health()
    {
        log.debug("/health PolicyHealthIndicator");
        Health.Builder hBuilder = new Health.Builder();
        Enumeration<String> vsyncHeaders = getVsyncHeaders();
        // Reads the request headers from the base class; a missing or unreadable header set counts
        // as cycle-free.
        if (cycleFree(vsyncHeaders)) {

            Map<String, Throwable> compileTimeErrors = attributeService.getCompileTimeErrors();
            // Falls back to the text "none" so the detail is always present even when no script
            // root is configured.
            hBuilder.withDetail("root",
                    attributeService.getScriptRunnerRoot() != null ? attributeService.getScriptRunnerRoot() : "none");
            hBuilder.withDetail("matchClasses", attributeService.getGroovyMatchClassMap().keySet());
            hBuilder.withDetail("attributeClasses", attributeService.getGroovyClassMap().keySet());
            hBuilder.withDetail("stepsScripts", attributeService.getGroovyStepsScriptMap().keySet());
            // Any single recorded error makes the whole indicator DOWN.
            if (compileTimeErrors.size() > 0) {
                hBuilder = hBuilder.down();
                try {
                    // This call is used only to obtain the exception that carries the error map.
                    // If it returns without throwing, the status stays DOWN but no "errors" detail
                    // is added.
                    attributeService.checkCompileTimeErrors();
                } catch (PolicyCompileException e) {
                    hBuilder.withDetail("errors", e.getScriptErrorMap(400));
                }
                log.debug("/health finished: DOWN");
                return hBuilder.build();
            }
            log.debug("/health finished: UP");

            return hBuilder
                    .up()
                    .build();
        } else {
            // A detected cycle returns no details, so the same script data is not reported again
            // through the loop.
            return hBuilder
                    .unknown()
                    .build();
        }
    }
}

/*
 * Supplies commit properties to Javers auditing as the bean named commitPropertiesProvider, taking
 * the value from the SLF4J MDC key "script" of the calling thread.
 */
package com.peldeza.stepsdsl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.javers.spring.auditable.CommitPropertiesProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

@Component("commitPropertiesProvider")
public class CommitProperties implements CommitPropertiesProvider {
    private static final Logger log = LoggerFactory.getLogger(CommitProperties.class);

    /**
     * adds the current MDC script name, if any, to the commit properties
     */
    @Override
    public Map<String, String> provide() {
        String scriptName = MDC.get("script");
        // With no script in the MDC an empty map is returned, so the commit carries no script
        // property.
        if (scriptName != null) {
            Map<String, String> map = new HashMap<>();
            map.put("script", scriptName);
            return map;
        }
        return Collections.emptyMap();
    }

}

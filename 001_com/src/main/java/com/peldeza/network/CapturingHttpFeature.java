package com.peldeza.network;

import java.util.List;
import java.util.Map;

import javax.ws.rs.RuntimeType;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.jersey.logging.LoggingFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS feature that installs a CapturingHttpFilter on clients. Captured exchanges go into the
 * shared map passed in, keyed by step id.
 */
public class CapturingHttpFeature implements Feature
{
    private static final Logger                        log = LoggerFactory.getLogger( CapturingHttpFeature.class );
    private final        Map<String,List<RequestResponse>> requestResponseCache;

    public CapturingHttpFeature( Map<String,List<RequestResponse>> requestResponseCache )
    {
        this.requestResponseCache = requestResponseCache;
    }

    /**
     * Configure and enable the feature in a given {@link FeatureContext feature context}.
     * <p>
     * A typical implementation would register one or more component instances or classes
     * (custom JAX-RS or Jersey provider implementations) in the supplied feature context
     * in order to activate the feature.
     * </p>
     * <p>
     * A feature can decide not to enable itself by inspecting the runtime configuration
     * and not registering any of its components if it deems to be invoked in a wrong or
     * incompatible environment.
     * </p>
     *
     * @param context configurable context in which the feature should be enabled.
     * @return {@code true} if the feature was successfully enabled, {@code false}
     * otherwise.
     */
    @Override
    public boolean configure( FeatureContext context )
    {
        boolean enabled = false;
        Configuration cfg = context.getConfiguration();
        // Server runtimes get nothing and false is returned, matching the filter's client-only
        // constraint.
        if( cfg.getRuntimeType() == RuntimeType.CLIENT )
        {
            // PAYLOAD_ANY captures bodies of every media type. 8192 limits how many bytes of each
            // body are kept, not how many are sent.
            final CapturingHttpFilter capturingHttpFilter = new CapturingHttpFilter( LoggingFeature.Verbosity.PAYLOAD_ANY,
                                                                                8192,
                                                                                requestResponseCache );
            context.register( capturingHttpFilter );
            enabled = true;
        }
        return enabled;
    }
}

/*
 * Spring component that builds a new RefreshDriver for one user and target instance name on each
 * call, wiring in the service manager, fork-join pool and settings through chained setters.
 * StepRunner passes it to each script.
 */
package com.peldeza.stepsdsl;

import com.peldeza.persistence.domain.User;
import com.peldeza.settings.ApplicationSettings;

import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StepsDriverFactory {
    private static final Logger log = LoggerFactory.getLogger(StepsDriverFactory.class);

    public RefreshDriver createRefreshDriver(User user, String instanceName, ScimServiceManager serviceManager, ForkJoinPool fragmentForkJoinPool, ApplicationSettings applicationSettings) {
        // Each setter returns the driver, so the fully wired instance comes back in one
        // expression.
        return new RefreshDriver(user).setTarget(instanceName)
                                      .setScimServiceManager(serviceManager)
                                      .setFragmentForkJoinPool(fragmentForkJoinPool)
                                      .setApplicationSettings(applicationSettings);
    }
}

package com.peldeza.health;

import com.peldeza.attributes.ScriptRunner;
import com.peldeza.filesystem.WatchDir;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * check for watchdir startup
 * <p>
 * <ul>
 *  <li>status follows the watchdir status if watchdir is running</li>
 *  <li>status UP if groovy policy root is not set and watchdir is NOT running</li>
 *  <li>status DOWN if groovy policy root is set and watchdir is NOT running</li>
 * </ul>
 *
 */
@Component
@Profile({"mongoembedded", "mongolocal"})
public class WatchDirHealthIndicator implements HealthIndicator
{
    private static final Logger log = LoggerFactory.getLogger(WatchDirHealthIndicator.class);

    private final WatchDir watchDir;
    private final ScriptRunner scriptRunner;

    @Autowired
    public WatchDirHealthIndicator(WatchDir watchDir,ScriptRunner scriptRunner)
    {
        log.info("constructing WatchDirHealthIndicator");
        this.watchDir = watchDir;
        this.scriptRunner = scriptRunner;
    }

    @Override
    public Health health()
    {
        Health.Builder hBuilder = new Health.Builder();
        if (watchDir != null){
            String status = watchDir.getStatus();
            if ("UP".equals(status)){
                hBuilder.up();
            }else{
                hBuilder
                        .withDetail("message", status)
                        .down();
            }
        }else {
            if (scriptRunner.getRoots() != null){
                hBuilder
                        .withDetail("message", "groovyHome is set, but watchDir is not running")
                        .down();
            }else{
                hBuilder
                        .withDetail("message", "watchDir is not running since bundled or embedded policy is in use")
                        .up();
            }

        }
        // TODO: check for other essential fragment services: scim, jdbc, etc.
        Health health = hBuilder.build();
        log.debug("watchDir /health finished: " + health.getStatus().toString());

        return health;
    }
}

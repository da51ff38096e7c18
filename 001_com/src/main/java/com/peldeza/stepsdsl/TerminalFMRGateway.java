/*
 * Fallback FMRGateway, registered only when the class
 * com.peldeza.restv1.FragmentMatchResultGateway is absent. Both calls do nothing, so results
 * passed to addFMR are dropped and clearAll has no effect.
 */
package com.peldeza.stepsdsl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnMissingClass("com.peldeza.restv1.FragmentMatchResultGateway")
public class TerminalFMRGateway implements FMRGateway {
    private final static Logger log = LoggerFactory.getLogger(TerminalFMRGateway.class);

    @Override
    public void clearAll(){
        //clear nothing
    }

    @Override
    public void addFMR(FragmentMatchResult fragmentMatchResult) {
        // add nothing
    }
}

/*
 * Mutable holder for a fragment count with gateway and target up flags; the setters return this,
 * so calls can be chained.
 */
package com.peldeza.restv1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentStats {
    @SuppressWarnings("UnusedDeclaration")
    private static final Logger log = LoggerFactory.getLogger(FragmentStats.class);

    /**
     * Both flags start false.
     */
    public FragmentStats(Long count) {
        this.count = count;
    }

    /**
     * targetUp still starts false and can be set only through setTargetUp.
     */
    public FragmentStats(Long count,boolean up) {
        this.count = count;
        gatewayUp = up;
    }

    /**
     * Boxed, so it is null when built from a null count.
     */
    private Long count;
    private boolean gatewayUp;
    private boolean targetUp;

    public Long getCount() {
        return count;
    }

    public FragmentStats setCount(Long count) {
        this.count = count;
        return this;
    }

    public boolean isGatewayUp() {
        return gatewayUp;
    }

    public FragmentStats setGatewayUp(boolean gatewayUp) {
        this.gatewayUp = gatewayUp;
        return this;
    }

    public boolean isTargetUp() {
        return targetUp;
    }

    public FragmentStats setTargetUp(boolean targetUp) {
        this.targetUp = targetUp;
        return this;
    }
}

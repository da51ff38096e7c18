package com.peldeza.stepsdsl;

/**
 * Holds processed {@link com.peldeza.stepsdsl.FragmentMatchResult} instances.
 */
public interface FMRGateway {
    /**
     * Drops every held result.
     */
    void clearAll();

    /**
     * Holds one more processed result.
     */
    void addFMR(FragmentMatchResult fmr);
}

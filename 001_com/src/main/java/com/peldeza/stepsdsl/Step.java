/*
 * One pipeline step: takes the previous step's wrapper and returns the next.
 */
package com.peldeza.stepsdsl;

@FunctionalInterface
public interface Step {
    StepWrapper call(StepWrapper previousResult) throws PipelineException, PipelineTerminateException; // network exceptions, etc
}

/*
 * Jackson mix-in that, once registered for a target type, writes its get() value as "it" and
 * leaves out getCommitId().
 */
package com.peldeza.jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.javers.core.commit.CommitId;

abstract public class ShadowMixIn<T>
{
    @SuppressWarnings("unused")
    @JsonProperty("it")
    abstract T get();

    @SuppressWarnings("unused")
    @JsonIgnore
    abstract CommitId getCommitId();
}

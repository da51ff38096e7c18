/*
 * Holds one refresh timestamp that JaVers leaves out of object diffs through @DiffIgnore, while
 * equals and hashCode still compare it. Two instances that differ only in that time are therefore
 * unequal, yet they yield no diff entry.
 */
package com.peldeza.stepsdsl;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vmeta {
    private static final Logger log = LoggerFactory.getLogger(Vmeta.class);
    @DiffIgnore
    private DateTime lastRefreshed;

    public DateTime getLastRefreshed() {
        return lastRefreshed;
    }

    /**
     * Returns this instance so calls can be chained, as in new Vmeta().setLastRefreshed(now).
     */
    public Vmeta setLastRefreshed(DateTime lastRefreshed) {
        this.lastRefreshed = lastRefreshed;
        return this;
    }

    @Override
    public String toString() {
        return "VMeta{" +
               "lastRefreshed=" + lastRefreshed +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vmeta vmeta = (Vmeta) o;

        // Null-safe: two instances that both have a null timestamp count as equal.
        return lastRefreshed != null ? lastRefreshed.equals(vmeta.lastRefreshed) : vmeta.lastRefreshed == null;

    }

    @Override
    public int hashCode() {
        // A null timestamp hashes to 0, which matches the null case in equals.
        return lastRefreshed != null ? lastRefreshed.hashCode() : 0;
    }
}

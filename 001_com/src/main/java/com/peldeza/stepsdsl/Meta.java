/*
 * Meta is a mutable bean with no checks: each setter stores its argument as given, null included.
 * Equality and hashing cover all five fields, so two Meta objects are equal only when every one of
 * them matches.
 */
package com.peldeza.stepsdsl;

import java.util.Objects;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCIM resource meta data in a storable form: Joda dates and a plain String location instead of
 * SCIM's Calendar and URI.
 */
public class Meta {
    private static final Logger log = LoggerFactory.getLogger(Meta.class);
    private String resourceType;
    private DateTime created;
    private DateTime lastModified;
    private String location;
    private String version;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public void setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared rather than instanceof, so an instance of a subclass never equals
        // a plain Meta.
        if (o == null || getClass() != o.getClass()) return false;
        Meta meta = (Meta) o;
        // Joda DateTime equality also compares the chronology, time zone included, so the same
        // instant given in two zones makes two Meta objects unequal.
        return Objects.equals(resourceType, meta.resourceType) && Objects.equals(created, meta.created) &&
               Objects.equals(lastModified, meta.lastModified) && Objects.equals(location, meta.location) &&
               Objects.equals(version, meta.version);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, so a Meta with nothing set still hashes; its field list must
        // match the one in equals.
        return Objects.hash(resourceType, created, lastModified, location, version);
    }
}

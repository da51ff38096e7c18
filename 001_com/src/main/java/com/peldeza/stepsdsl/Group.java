package com.peldeza.stepsdsl;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SCIM group membership of a user. SCIM's "$ref" is stored as "ref", since MongoDB keys cannot
 * start with "$"; in JSON it is "$ref", and "ref" is read too (ScanClassifier strips the "$").
 */
public class Group {
    private static final Logger log = LoggerFactory.getLogger(Group.class);
    private String value;
    @JsonProperty("$ref")
    @JsonAlias("ref")
    private String ref;
    private String display;
    private String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Group group = (Group) o;
        return Objects.equals(value, group.value) && Objects.equals(ref, group.ref) &&
               Objects.equals(display, group.display) && Objects.equals(type, group.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, ref, display, type);
    }
}

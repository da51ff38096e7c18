package com.peldeza.data;

/**
 * Attribute names of SCIM user
 * <p>
 * Note that SCIM may allow periods in attributes such as 'name.familyName'
 * <p>
 * Period as a simple separator for object graphs may be thwarted in cases like this
 */
public class SCIMUSER {

    /**
     * Dotted values are single SCIM attribute names, so splitting them on "." does not give an
     * object path.
     */
    public static final String NAME_FAMILYNAME = "name.familyName";
    public static final String NAME_FORMATTED = "name.formatted";
    public static final String NAME_GIVENNAME = "name.givenName";
    public static final String USERNAME = "userName";
    public static final String DISPLAYNAME = "displayName";
}

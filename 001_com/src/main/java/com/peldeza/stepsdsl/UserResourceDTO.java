/*
 * UserResourceDTO carries the core SCIM User attributes as a plain mutable bean that UserFragment
 * extends, so each fragment stores and serializes these fields beside its own. Every field starts
 * null, and each getter returns the stored reference itself, so a caller that changes a returned
 * list changes the DTO too. No equals or hashCode is defined here, and UserFragment's equality
 * uses only its own id, userName and instanceName. Two fragments that differ only in these
 * attributes therefore compare equal.
 */
package com.peldeza.stepsdsl;

import com.unboundid.scim2.common.types.Address;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.Entitlement;
import com.unboundid.scim2.common.types.InstantMessagingAddress;
import com.unboundid.scim2.common.types.Name;
import com.unboundid.scim2.common.types.PhoneNumber;
import com.unboundid.scim2.common.types.Photo;
import com.unboundid.scim2.common.types.Role;
import com.unboundid.scim2.common.types.X509Certificate;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The attributes of a SCIM 2.0 core User in a form MongoDB can store: the UnboundID value types,
 * except groups and meta, which use {@link Group} and {@link Meta} because SCIM's "$ref" key and
 * Calendar/URI meta values cannot be stored as they are.
 */
public class UserResourceDTO {
    private static final Logger log = LoggerFactory.getLogger(UserResourceDTO.class);
    /**
     * A Boolean rather than a boolean, so an absent active attribute stays null instead of reading
     * as false.
     */
    private Boolean active;
    private List<Address> addresses;
    private String displayName;
    private List<Email> emails;
    private List<Entitlement> entitlements;
    /**
     * ScanClassifier puts the downstream SCIM id here: a downstream id of 42 gives externalId 42.
     * The written-back resource carries that value as id and has no externalId attribute.
     */
    private String externalId;
    /**
     * Group reads both "$ref" and "ref", so the link survives whichever of the two keys a source
     * document uses.
     */
    private List<Group> groups;
    private List<InstantMessagingAddress> ims;
    private String locale;
    /**
     * Meta holds created and lastModified as Joda DateTimes. An ISO timestamp read from downstream
     * JSON comes back with its year intact, for example 2011.
     */
    private Meta meta;
    private Name name;
    private String nickName;
    private List<PhoneNumber> phoneNumbers;
    private List<Photo> photos;
    private String preferredLanguage;
    private URI profileUrl;
    private List<Role> roles;
    /**
     * A Set, so a schema URN listed twice is kept once; the iteration order depends on the Set
     * implementation the deserializer creates.
     */
    private Set<String> schemas;
    private String timezone;
    private String title;
    private String userType;
    private List<X509Certificate> x509Certificates;

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    public List<Entitlement> getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(List<Entitlement> entitlements) {
        this.entitlements = entitlements;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public List<InstantMessagingAddress> getIms() {
        return ims;
    }

    public void setIms(List<InstantMessagingAddress> ims) {
        this.ims = ims;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public URI getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(URI profileUrl) {
        this.profileUrl = profileUrl;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public Set<String> getSchemas() {
        return schemas;
    }

    /**
     * Stores the set as given and does not add the core User schema, so a null here leaves the
     * attribute unset.
     */
    public void setSchemas(Set<String> schemas) {
        this.schemas = schemas;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public List<X509Certificate> getX509Certificates() {
        return x509Certificates;
    }

    public void setX509Certificates(List<X509Certificate> x509Certificates) {
        this.x509Certificates = x509Certificates;
    }
}

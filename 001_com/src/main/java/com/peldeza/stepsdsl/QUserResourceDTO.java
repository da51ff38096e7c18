/*
 * Exposes the user attributes of UserResourceDTO as Querydsl paths, one per property, all built as
 * field initialisers so they exist as soon as the object does. QUserFragment embeds an instance
 * through the path constructor and copies these fields, so a property added or renamed here has to
 * be mirrored there. Multi-valued attributes are list paths whose elements are simple paths.
 */
package com.peldeza.stepsdsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;
import com.unboundid.scim2.common.types.Address;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.Entitlement;
import com.unboundid.scim2.common.types.InstantMessagingAddress;
import com.unboundid.scim2.common.types.Name;
import com.unboundid.scim2.common.types.PhoneNumber;
import com.unboundid.scim2.common.types.Photo;
import com.unboundid.scim2.common.types.Role;
import com.unboundid.scim2.common.types.X509Certificate;

/**
 * QUserResourceDTO is a Querydsl query type for UserResourceDTO
 */
public class QUserResourceDTO extends BeanPath<UserResourceDTO> {

    private static final long serialVersionUID = 1273781445;

    public static final QUserResourceDTO userResourceDTO = new QUserResourceDTO("userResourceDTO");

    public final BooleanPath active = createBoolean("active");

    /**
     * Each element is a SimplePath, so a query can test a whole Address for equality or null but
     * cannot reach its fields through this path.
     */
    public final ListPath<Address, com.querydsl.core.types.dsl.SimplePath<Address>> addresses = this.<Address, com.querydsl.core.types.dsl.SimplePath<Address>>createList("addresses", Address.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    public final StringPath displayName = createString("displayName");

    public final ListPath<Email, com.querydsl.core.types.dsl.SimplePath<Email>> emails = this.<Email, com.querydsl.core.types.dsl.SimplePath<Email>>createList("emails", Email.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    public final ListPath<Entitlement, com.querydsl.core.types.dsl.SimplePath<Entitlement>> entitlements = this.<Entitlement, com.querydsl.core.types.dsl.SimplePath<Entitlement>>createList("entitlements", Entitlement.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    public final StringPath externalId = createString("externalId");

    /**
     * Group and Meta are not imported, so they resolve to types in this package, not to the SCIM
     * library types imported above.
     */
    public final ListPath<Group, com.querydsl.core.types.dsl.SimplePath<Group>> groups = this.<Group, com.querydsl.core.types.dsl.SimplePath<Group>>createList("groups", Group.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    public final ListPath<InstantMessagingAddress, com.querydsl.core.types.dsl.SimplePath<InstantMessagingAddress>> ims = this.<InstantMessagingAddress, com.querydsl.core.types.dsl.SimplePath<InstantMessagingAddress>>createList("ims", InstantMessagingAddress.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    public final StringPath locale = createString("locale");

    public final com.querydsl.core.types.dsl.SimplePath<Meta> meta = createSimple("meta", Meta.class);

    public final com.querydsl.core.types.dsl.SimplePath<Name> name = createSimple("name", Name.class);

    public final StringPath nickName = createString("nickName");

    public final ListPath<PhoneNumber, com.querydsl.core.types.dsl.SimplePath<PhoneNumber>> phoneNumbers = this.<PhoneNumber, com.querydsl.core.types.dsl.SimplePath<PhoneNumber>>createList("phoneNumbers", PhoneNumber.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    public final ListPath<Photo, com.querydsl.core.types.dsl.SimplePath<Photo>> photos = this.<Photo, com.querydsl.core.types.dsl.SimplePath<Photo>>createList("photos", Photo.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    public final StringPath preferredLanguage = createString("preferredLanguage");

    /**
     * URI implements Comparable, so this path allows ordering checks such as lt and gt besides
     * equality.
     */
    public final ComparablePath<java.net.URI> profileUrl = createComparable("profileUrl", java.net.URI.class);

    public final ListPath<Role, com.querydsl.core.types.dsl.SimplePath<Role>> roles = this.<Role, com.querydsl.core.types.dsl.SimplePath<Role>>createList("roles", Role.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    /**
     * Unlike the list attributes, set elements are StringPath, so string operations such as
     * startsWith apply to each schema entry.
     */
    public final SetPath<String, StringPath> schemas = this.<String, StringPath>createSet("schemas", String.class, StringPath.class, PathInits.DIRECT2);

    public final StringPath timezone = createString("timezone");

    public final StringPath title = createString("title");

    public final StringPath userType = createString("userType");

    public final ListPath<X509Certificate, com.querydsl.core.types.dsl.SimplePath<X509Certificate>> x509Certificates = this.<X509Certificate, com.querydsl.core.types.dsl.SimplePath<X509Certificate>>createList("x509Certificates", X509Certificate.class, com.querydsl.core.types.dsl.SimplePath.class, PathInits.DIRECT2);

    public QUserResourceDTO(String variable) {
        super(UserResourceDTO.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Keeps the given path's metadata, so all properties are created beneath that path;
     * QUserFragment relies on this to share its own root.
     */
    public QUserResourceDTO(Path<? extends UserResourceDTO> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Takes prepared metadata, such as the metadata of a property of another path.
     */
    public QUserResourceDTO(PathMetadata metadata) {
        super(UserResourceDTO.class, metadata);
    }

}

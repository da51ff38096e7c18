/*
 * Describes the queryable properties of UserFragment as Querydsl path objects, so queries over it
 * can use typed expressions such as userFragment.userName.eq(...). The properties shared with
 * UserResourceDTO come from the embedded _super path, which is built on this path's own metadata,
 * so each names the same property a directly created path would. The remaining properties are
 * created here. All constructors funnel into the last one, which uses PathInits to decide whether
 * the nested vmeta path is built.
 */
package com.peldeza.stepsdsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.MapPath;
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
 * QUserFragment is a Querydsl query type for UserFragment
 */
public class QUserFragment extends EntityPathBase<UserFragment> {

    private static final long serialVersionUID = 1833310460;

    /**
     * Default initialisation depth; DIRECT2 initialises the direct properties, so a root path made
     * from a variable name gets a non-null vmeta.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared root instance bound to the variable name "userFragment", for queries that need only
     * one alias of this entity.
     */
    public static final QUserFragment userFragment = new QUserFragment("userFragment");

    /**
     * Must stay above every field marked inherited: field initialisers run in textual order, so
     * moving it lower would make those fields read a still-null _super and throw
     * NullPointerException during construction.
     */
    public final QUserResourceDTO _super = new QUserResourceDTO(this);

    //inherited
    public final BooleanPath active = _super.active;

    //inherited
    public final ListPath<Address, com.querydsl.core.types.dsl.SimplePath<Address>> addresses = _super.addresses;

    public final DateTimePath<org.joda.time.DateTime> created = createDateTime("created", org.joda.time.DateTime.class);

    //inherited
    public final StringPath displayName = _super.displayName;

    //inherited
    public final ListPath<Email, com.querydsl.core.types.dsl.SimplePath<Email>> emails = _super.emails;

    //inherited
    public final ListPath<Entitlement, com.querydsl.core.types.dsl.SimplePath<Entitlement>> entitlements = _super.entitlements;

    /**
     * Map-valued property whose values are typed only as Object, so values can be compared as
     * whole values but expose no nested properties.
     */
    public final MapPath<String, Object, com.querydsl.core.types.dsl.SimplePath<Object>> ext = this.<String, Object, com.querydsl.core.types.dsl.SimplePath<Object>>createMap("ext", String.class, Object.class, com.querydsl.core.types.dsl.SimplePath.class);

    //inherited
    public final StringPath externalId = _super.externalId;

    //inherited
    public final ListPath<Group, com.querydsl.core.types.dsl.SimplePath<Group>> groups = _super.groups;

    public final StringPath id = createString("id");

    //inherited
    public final ListPath<InstantMessagingAddress, com.querydsl.core.types.dsl.SimplePath<InstantMessagingAddress>> ims = _super.ims;

    public final StringPath instanceName = createString("instanceName");

    public final DateTimePath<org.joda.time.DateTime> lastModifiedDate = createDateTime("lastModifiedDate", org.joda.time.DateTime.class);

    //inherited
    public final StringPath locale = _super.locale;

    //inherited
    public final com.querydsl.core.types.dsl.SimplePath<Meta> meta = _super.meta;

    //inherited
    public final com.querydsl.core.types.dsl.SimplePath<Name> name = _super.name;

    //inherited
    public final StringPath nickName = _super.nickName;

    //inherited
    public final ListPath<PhoneNumber, com.querydsl.core.types.dsl.SimplePath<PhoneNumber>> phoneNumbers = _super.phoneNumbers;

    //inherited
    public final ListPath<Photo, com.querydsl.core.types.dsl.SimplePath<Photo>> photos = _super.photos;

    //inherited
    public final StringPath preferredLanguage = _super.preferredLanguage;

    //inherited
    public final ComparablePath<java.net.URI> profileUrl = _super.profileUrl;

    //inherited
    public final ListPath<Role, com.querydsl.core.types.dsl.SimplePath<Role>> roles = _super.roles;

    //inherited
    public final SetPath<String, StringPath> schemas = _super.schemas;

    //inherited
    public final StringPath timezone = _super.timezone;

    //inherited
    public final StringPath title = _super.title;

    public final StringPath userid = createString("userid");

    public final StringPath userName = createString("userName");

    //inherited
    public final StringPath userType = _super.userType;

    /**
     * Null when the inits given to the constructor do not request vmeta, so callers passing custom
     * inits must check it before use.
     */
    public final QVmeta vmeta;

    //inherited
    public final ListPath<X509Certificate, com.querydsl.core.types.dsl.SimplePath<X509Certificate>> x509Certificates = _super.x509Certificates;

    public QUserFragment(String variable) {
        this(UserFragment.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QUserFragment(Path<? extends UserFragment> path) {
        // Reuses the given path's type and metadata, and PathInits.getFor picks the inits that
        // apply at that path's position instead of the root defaults.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QUserFragment(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QUserFragment(PathMetadata metadata, PathInits inits) {
        this(UserFragment.class, metadata, inits);
    }

    @SuppressWarnings("unchecked")
	public QUserFragment(Class<? extends UserFragment> type, PathMetadata metadata, PathInits inits) {
        // The raw Class cast lets a subclass type reach the superclass constructor, and it is the
        // reason for the unchecked-warning suppression.
        super((Class)type, metadata, inits);
        // forProperty builds metadata for a child of this path, so vmeta queries resolve as
        // userFragment.vmeta.lastRefreshed.
        this.vmeta = inits.isInitialized("vmeta") ? new QVmeta(forProperty("vmeta")) : null;
    }

}

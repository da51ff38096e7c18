/*
 * Querydsl paths for the User entity of the "user" collection. The AbstractUser properties come
 * from a QAbstractUser rooted at this path, fragment is created here to match User's own field,
 * and lastRefreshed is the one path that QAbstractUser lacks.
 */
package com.peldeza.persistence.domain;

import com.peldeza.stepsdsl.QUserFragment;
import com.peldeza.stepsdsl.UserFragment;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * QUser is a Querydsl query type for User
 */
public class QUser extends EntityPathBase<User> {

    /**
     * Fixed identifier for Java serialization of this path object.
     */
    private static final long serialVersionUID = 217387951L;

    /**
     * Default root, whose variable name "user" is the name that query expressions built from it
     * refer to.
     */
    public static final QUser user = new QUser("user");

    /**
     * Built from this, so every inherited field below is the same path object as its _super
     * counterpart and is rooted at this entity.
     */
    public final QAbstractUser _super = new QAbstractUser(this);

    //inherited
    public final DateTimePath<DateTime> createdAt = _super.createdAt;

    //inherited
    public final StringPath createdBy = _super.createdBy;

    //inherited
    public final MapPath<String, String, StringPath> dynAttr = _super.dynAttr;

    //inherited
    public final StringPath email = _super.email;

    //inherited
    public final StringPath firstname = _super.firstname;

    /**
     * Created on this rather than taken from _super, because User declares its own fragment field.
     */
    public final MapPath<String, UserFragment, QUserFragment> fragment = this.<String, UserFragment, QUserFragment>createMap("fragment", String.class, UserFragment.class, QUserFragment.class);

    //inherited
    public final StringPath id = _super.id;

    //inherited
    public final StringPath lastModifedBy = _super.lastModifedBy;

    //inherited
    public final DateTimePath<DateTime> lastModifiedDate = _super.lastModifiedDate;

    //inherited
    public final StringPath lastname = _super.lastname;

    /**
     * Names the property "lastRefreshed", which User exposes through getLastRefreshed and lists in
     * its JSON property order.
     */
    public final DateTimePath<DateTime> lastRefreshed = createDateTime("lastRefreshed", DateTime.class);

    //inherited
    public final StringPath uid = _super.uid;

    //inherited
    public final StringPath userName = _super.userName;

    //inherited
    public final MapPath<String, Map<?, ?>, SimplePath<Map<?, ?>>> userSourceMap = _super.userSourceMap;

    /**
     * Used by the static user root.
     */
    public QUser(String variable) {
        super(User.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of an existing path, which keeps a subclass type if the path
     * carries one.
     */
    public QUser(Path<? extends User> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Builds the path from metadata the caller has already set up.
     */
    public QUser(PathMetadata metadata) {
        super(User.class, metadata);
    }

}

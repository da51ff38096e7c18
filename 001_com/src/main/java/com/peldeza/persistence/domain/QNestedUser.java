/*
 * Querydsl paths for NestedUser. The AbstractUser properties are taken from a QAbstractUser built
 * on this same root, while fragment is created here because NestedUser declares its own fragment
 * field. Unlike QUser, this class extends BeanPath rather than EntityPathBase.
 */
package com.peldeza.persistence.domain;

import com.peldeza.stepsdsl.QUserFragment;
import com.peldeza.stepsdsl.UserFragment;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * QNestedUser is a Querydsl query type for NestedUser
 */
public class QNestedUser extends BeanPath<NestedUser> {

    /**
     * Fixed identifier for Java serialization of this path object.
     */
    private static final long serialVersionUID = 22878790L;

    /**
     * Default root, whose variable name "nestedUser" is the name that query expressions built from
     * it refer to.
     */
    public static final QNestedUser nestedUser = new QNestedUser("nestedUser");

    /**
     * Because it is built from this, _super shares this root's metadata, so each inherited field
     * below is the same path object as its _super counterpart; for example nestedUser.userName is
     * nestedUser._super.userName.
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
     * Created on this rather than taken from _super, matching the fragment field that NestedUser
     * declares; the property name stays "fragment" either way.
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

    //inherited
    public final StringPath uid = _super.uid;

    //inherited
    public final StringPath userName = _super.userName;

    //inherited
    public final MapPath<String, Map<?, ?>, SimplePath<Map<?, ?>>> userSourceMap = _super.userSourceMap;

    /**
     * Used by the static nestedUser root.
     */
    public QNestedUser(String variable) {
        super(NestedUser.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of an existing path, which keeps a subclass type if the path
     * carries one.
     */
    public QNestedUser(Path<? extends NestedUser> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Builds the path from metadata the caller has already set up.
     */
    public QNestedUser(PathMetadata metadata) {
        super(NestedUser.class, metadata);
    }

}

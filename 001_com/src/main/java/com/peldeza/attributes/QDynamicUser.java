/*
 * Querydsl query type for DynamicUser: the static dynamicUser instance, or a new one with its own
 * variable name, builds typed predicates over the document's fields. Paths for the fields
 * DynamicUser inherits come from an embedded QUser bound to this path, so both types share one set
 * of field paths. Only attributes and dynamicAttributes are declared here.
 */
package com.peldeza.attributes;

import com.peldeza.persistence.domain.QUser;
import com.peldeza.stepsdsl.QUserFragment;
import com.peldeza.stepsdsl.UserFragment;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * QDynamicUser is a Querydsl query type for DynamicUser
 */
public class QDynamicUser extends EntityPathBase<DynamicUser> {

    private static final long serialVersionUID = -589104214L;

    /**
     * Default root instance; a query that joins two DynamicUser roots needs a second instance made
     * with another variable name.
     */
    public static final QDynamicUser dynamicUser = new QDynamicUser("dynamicUser");

    /**
     * QUser built over this same path, so each inherited path below resolves under the DynamicUser
     * root.
     */
    public final QUser _super = new QUser(this);

    /**
     * Collection path whose elements are typed QGeneratedObjectAttributesBean; PathInits.DIRECT2
     * controls how deep nested paths are set up.
     */
    public final ListPath<GeneratedObjectAttributesBean, QGeneratedObjectAttributesBean> attributes = this.<GeneratedObjectAttributesBean, QGeneratedObjectAttributesBean>createList("attributes", GeneratedObjectAttributesBean.class, QGeneratedObjectAttributesBean.class, PathInits.DIRECT2);

    //inherited
    public final DateTimePath<DateTime> createdAt = _super.createdAt;

    //inherited
    public final StringPath createdBy = _super.createdBy;

    /**
     * Map path keyed by string with untyped values, so comparisons on values go through
     * SimplePath<Object>.
     */
    public final MapPath<String, Object, SimplePath<Object>> dynamicAttributes = this.<String, Object, SimplePath<Object>>createMap("dynamicAttributes", String.class, Object.class, SimplePath.class);

    //inherited
    public final MapPath<String, String, StringPath> dynAttr = _super.dynAttr;

    //inherited
    public final StringPath email = _super.email;

    //inherited
    public final StringPath firstname = _super.firstname;

    //inherited
    public final MapPath<String, UserFragment, QUserFragment> fragment = _super.fragment;

    //inherited
    public final StringPath id = _super.id;

    //inherited
    public final StringPath lastModifedBy = _super.lastModifedBy;

    //inherited
    public final DateTimePath<DateTime> lastModifiedDate = _super.lastModifiedDate;

    //inherited
    public final StringPath lastname = _super.lastname;

    //inherited
    public final DateTimePath<DateTime> lastRefreshed = _super.lastRefreshed;

    //inherited
    public final StringPath uid = _super.uid;

    //inherited
    public final StringPath userName = _super.userName;

    //inherited
    public final MapPath<String, Map<?, ?>, SimplePath<Map<?, ?>>> userSourceMap = _super.userSourceMap;

    public QDynamicUser(String variable) {
        super(DynamicUser.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses another path's type and metadata, so a DynamicUser path reached from elsewhere can be
     * queried with these fields.
     */
    public QDynamicUser(Path<? extends DynamicUser> path) {
        super(path.getType(), path.getMetadata());
    }

    public QDynamicUser(PathMetadata metadata) {
        super(DynamicUser.class, metadata);
    }

}

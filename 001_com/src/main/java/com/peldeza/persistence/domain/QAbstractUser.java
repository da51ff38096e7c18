/*
 * Exposes the properties of AbstractUser as typed Querydsl paths, so queries can name fields such
 * as userName or a fragment entry without using strings. QUser and QNestedUser each build one of
 * these on their own root as _super, and they take their inherited paths from it.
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
 * QAbstractUser is a Querydsl query type for AbstractUser
 */
public class QAbstractUser extends BeanPath<AbstractUser> {

    /**
     * Fixed identifier for Java serialization of this path object.
     */
    private static final long serialVersionUID = -1150061839L;

    /**
     * Default root, whose variable name "abstractUser" is the name that query expressions built
     * from it refer to.
     */
    public static final QAbstractUser abstractUser = new QAbstractUser("abstractUser");

    public final DateTimePath<DateTime> createdAt = createDateTime("createdAt", DateTime.class);

    public final StringPath createdBy = createString("createdBy");

    public final MapPath<String, String, StringPath> dynAttr = this.<String, String, StringPath>createMap("dynAttr", String.class, String.class, StringPath.class);

    public final StringPath email = createString("email");

    public final StringPath firstname = createString("firstname");

    /**
     * Values are typed by QUserFragment, so fragment.get("x") yields a path whose own fragment
     * properties can be queried in turn.
     */
    public final MapPath<String, UserFragment, QUserFragment> fragment = this.<String, UserFragment, QUserFragment>createMap("fragment", String.class, UserFragment.class, QUserFragment.class);

    public final StringPath id = createString("id");

    public final StringPath lastModifedBy = createString("lastModifedBy");

    public final DateTimePath<DateTime> lastModifiedDate = createDateTime("lastModifiedDate", DateTime.class);

    public final StringPath lastname = createString("lastname");

    public final StringPath uid = createString("uid");

    public final StringPath userName = createString("userName");

    /**
     * Map values are raw Maps, so each entry is only a SimplePath and its inner keys have no typed
     * paths.
     */
    public final MapPath<String, Map<?, ?>, SimplePath<Map<?, ?>>> userSourceMap = this.<String, Map<?, ?>, SimplePath<Map<?, ?>>>createMap("userSourceMap", String.class, Map.class, SimplePath.class);

    public QAbstractUser(String variable) {
        super(AbstractUser.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes its type and metadata from another path, which is how the subclass query types root
     * this one at their own variable.
     */
    public QAbstractUser(Path<? extends AbstractUser> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Builds the path from metadata the caller has already set up, with no variable name of its
     * own.
     */
    public QAbstractUser(PathMetadata metadata) {
        super(AbstractUser.class, metadata);
    }

}

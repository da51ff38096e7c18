/*
 * Lets Querydsl queries refer to the properties of a JaVers Change, such as the affected ids, the
 * affected object and the commit metadata. It works like the other bean paths: there is a static
 * "change" root, a constructor taking a variable name, and constructors that reuse an existing
 * path or given metadata.
 */
package org.javers.core.diff;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.SimplePath;

import java.util.Optional;

import org.javers.core.commit.CommitMetadata;
import org.javers.core.metamodel.object.GlobalId;

/**
 * QChange is a Querydsl query type for Change
 */
public class QChange extends BeanPath<Change> {

    private static final long serialVersionUID = 1998242087L;

    public static final QChange change = new QChange("change");

    public final SimplePath<GlobalId> affectedCdoId = createSimple("affectedCdoId", GlobalId.class);

    public final SimplePath<GlobalId> affectedGlobalId = createSimple("affectedGlobalId", GlobalId.class);

    public final SimplePath<Object> affectedLocalId = createSimple("affectedLocalId", Object.class);

    /**
     * The class token is the raw Optional, so the element type appears only in the declared field
     * type.
     */
    public final SimplePath<Optional<Object>> affectedObject = createSimple("affectedObject", Optional.class);

    public final SimplePath<Optional<CommitMetadata>> commitMetadata = createSimple("commitMetadata", Optional.class);

    public QChange(String variable) {
        super(Change.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Accepts paths to subtypes of Change and keeps their actual type rather than narrowing it to
     * Change.
     */
    public QChange(Path<? extends Change> path) {
        super(path.getType(), path.getMetadata());
    }

    public QChange(PathMetadata metadata) {
        super(Change.class, metadata);
    }

}

/*
 * Exposes the properties of UserFragmentChanges as Querydsl paths: a list of change records and
 * three boolean flags. It is a bean path rather than an entity path, and unlike QUserFragment it
 * has no nested paths, so its constructors take no PathInits.
 */
package com.peldeza.stepsdsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.PathInits;

/**
 * QUserFragmentChanges is a Querydsl query type for UserFragmentChanges
 */
public class QUserFragmentChanges extends BeanPath<UserFragmentChanges> {

    private static final long serialVersionUID = 622530087;

    public static final QUserFragmentChanges userFragmentChanges = new QUserFragmentChanges("userFragmentChanges");

    /**
     * Elements are typed as QChange, so each list element exposes the properties of a change
     * record instead of being only a simple value.
     */
    public final ListPath<org.javers.core.diff.Change, org.javers.core.diff.QChange> changes = this.<org.javers.core.diff.Change, org.javers.core.diff.QChange>createList("changes", org.javers.core.diff.Change.class, org.javers.core.diff.QChange.class, PathInits.DIRECT2);

    public final BooleanPath changesEvaluated = createBoolean("changesEvaluated");

    public final BooleanPath newlySeenUserFragment = createBoolean("newlySeenUserFragment");

    public final BooleanPath processedFragmentIsChanged = createBoolean("processedFragmentIsChanged");

    public QUserFragmentChanges(String variable) {
        super(UserFragmentChanges.class, PathMetadataFactory.forVariable(variable));
    }

    public QUserFragmentChanges(Path<? extends UserFragmentChanges> path) {
        super(path.getType(), path.getMetadata());
    }

    public QUserFragmentChanges(PathMetadata metadata) {
        super(UserFragmentChanges.class, metadata);
    }

}

/*
 * Querydsl query type for FragmentMatchResult: each public field is a typed path to one property,
 * used to build predicates and orderings over stored match results. Plain properties are created
 * at field initialisation through the base-class factory methods. Nested entity paths are built in
 * the full constructor only when the PathInits allow them. The static instance serves as the
 * default root variable.
 */
package com.peldeza.stepsdsl;

import com.peldeza.persistence.domain.QNestedUser;
import com.peldeza.persistence.domain.QUser;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.unboundid.scim2.common.QGenericScimResource;

import org.javers.core.diff.Change;
import org.javers.core.diff.QChange;

/**
 * QFragmentMatchResult is a Querydsl query type for FragmentMatchResult
 */
@SuppressWarnings("unused")
public class QFragmentMatchResult extends EntityPathBase<FragmentMatchResult> {

    private static final long serialVersionUID = -1101435663;

    /**
     * DIRECT2 initialises two levels of nested properties from a root, so nested paths such as
     * existingUserFragment are usable without null checks.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared root with the variable name fragmentMatchResult; a query joining this type to itself
     * needs a second instance built with another name.
     */
    public static final QFragmentMatchResult fragmentMatchResult = new QFragmentMatchResult("fragmentMatchResult");

    /**
     * Elements are JaVers Change objects queried through QChange; list paths offer operations such
     * as any(), size() and isEmpty().
     */
    public final ListPath<Change, QChange> changes = this.<Change, QChange>createList("changes", Change.class, QChange.class, PathInits.DIRECT2);

    public final BooleanPath errorFree = createBoolean("errorFree");

    /**
     * Left null unless the constructor's inits allow it; with the default inits on a root path it
     * is always set.
     */
    public final QNestedUser existingUser;

    public final QUserFragment existingUserFragment;

    public final QGenericScimResource genericScimResource;

    public final StringPath id = createString("id");

    public final QUser matchedUser;

    /**
     * Throwable is exposed only as an opaque value, so queries can compare it or test for null but
     * cannot reach into its fields.
     */
    public final SimplePath<java.lang.Throwable> matchException = createSimple("matchException", java.lang.Throwable.class);

    public final StringPath matchStackTrace = createString("matchStackTrace");

    public final QNestedUser newNestedUser;

    public final QUser newUser;

    public final StringPath outputlog = createString("outputlog");

    public final QPipelineException pipelineException;

    public final ListPath<String, StringPath> pipelineWarnings = this.<String, StringPath>createList("pipelineWarnings", String.class, StringPath.class, PathInits.DIRECT2);

    public final StringPath previewId = createString("previewId");

    public final ListPath<UserFragment, QUserFragment> provisionedUserFragments = this.<UserFragment, QUserFragment>createList("provisionedUserFragments", UserFragment.class, QUserFragment.class, PathInits.DIRECT2);

    public final ListPath<UserFragment, QUserFragment> provisionedUserFragmentsList = this.<UserFragment, QUserFragment>createList("provisionedUserFragmentsList", UserFragment.class, QUserFragment.class, PathInits.DIRECT2);

    public final BooleanPath readOnly = createBoolean("readOnly");

    public final QNestedUser resultUser;

    public final QScanIntentions scanIntentions;

    public final QUserFragment scannedUserFragment;

    public final BooleanPath skipped = createBoolean("skipped");

    public final ListPath<StepRequestResponse, QStepRequestResponse> stepRequestResponses = this.<StepRequestResponse, QStepRequestResponse>createList("stepRequestResponses", StepRequestResponse.class, QStepRequestResponse.class, PathInits.DIRECT2);

    public final ListPath<String, StringPath> tags = this.<String, StringPath>createList("tags", String.class, StringPath.class, PathInits.DIRECT2);

    public final QUser user;

    public final QUserFragmentChanges userFragmentChanges;

    public final StringPath userName = createString("userName");

    /**
     * Root constructor: a path named by the variable, using the default inits.
     */
    public QFragmentMatchResult(String variable) {
        this(FragmentMatchResult.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * Wraps an existing path, keeping its type and metadata; inits are derived from that metadata
     * with the default as the root setting.
     */
    public QFragmentMatchResult(Path<? extends FragmentMatchResult> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QFragmentMatchResult(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QFragmentMatchResult(PathMetadata metadata, PathInits inits) {
        this(FragmentMatchResult.class, metadata, inits);
    }

    /**
     * Each nested path is made with forProperty so it extends this path. The QUserFragment fields
     * also receive the sub-inits for their property. When the inits skip a property, its field
     * stays null and dereferencing it throws NullPointerException.
     */
    public QFragmentMatchResult(Class<? extends FragmentMatchResult> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.existingUser = inits.isInitialized("existingUser") ? new QNestedUser(forProperty("existingUser")) : null;
        this.existingUserFragment = inits.isInitialized("existingUserFragment") ? new QUserFragment(forProperty("existingUserFragment"), inits.get("existingUserFragment")) : null;
        this.genericScimResource = inits.isInitialized("genericScimResource") ? new QGenericScimResource(forProperty("genericScimResource")) : null;
        this.matchedUser = inits.isInitialized("matchedUser") ? new QUser(forProperty("matchedUser")) : null;
        this.newNestedUser = inits.isInitialized("newNestedUser") ? new QNestedUser(forProperty("newNestedUser")) : null;
        this.newUser = inits.isInitialized("newUser") ? new QUser(forProperty("newUser")) : null;
        this.pipelineException = inits.isInitialized("pipelineException") ? new QPipelineException(forProperty("pipelineException")) : null;
        this.resultUser = inits.isInitialized("resultUser") ? new QNestedUser(forProperty("resultUser")) : null;
        this.scanIntentions = inits.isInitialized("scanIntentions") ? new QScanIntentions(forProperty("scanIntentions")) : null;
        this.scannedUserFragment = inits.isInitialized("scannedUserFragment") ? new QUserFragment(forProperty("scannedUserFragment"), inits.get("scannedUserFragment")) : null;
        this.user = inits.isInitialized("user") ? new QUser(forProperty("user")) : null;
        this.userFragmentChanges = inits.isInitialized("userFragmentChanges") ? new QUserFragmentChanges(forProperty("userFragmentChanges")) : null;
    }

}

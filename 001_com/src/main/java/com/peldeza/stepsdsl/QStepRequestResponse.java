/*
 * Querydsl query type for StepRequestResponse, giving typed paths to its step name, status flags,
 * preview request and captured request/response list; the static instance is the default root.
 */
package com.peldeza.stepsdsl;

import com.peldeza.network.RequestResponse;
import com.peldeza.network.SimpleHttpRequest;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QStepRequestResponse is a Querydsl query type for StepRequestResponse
 */
@SuppressWarnings("unused")
public class QStepRequestResponse extends BeanPath<StepRequestResponse> {

    private static final long serialVersionUID = 434110115;

    public static final QStepRequestResponse stepRequestResponse = new QStepRequestResponse("stepRequestResponse");

    public final BooleanPath finished = createBoolean("finished");

    /**
     * The preview request is an opaque value path, so only whole-value comparisons and null checks
     * are possible.
     */
    public final SimplePath<SimpleHttpRequest> previewAction = createSimple("previewAction", SimpleHttpRequest.class);

    /**
     * Elements are typed as plain SimplePath, so a predicate can test the list's size or emptiness
     * and compare whole elements but cannot reach fields inside a RequestResponse.
     */
    public final ListPath<RequestResponse, SimplePath<RequestResponse>> requestResponses = this.<RequestResponse, SimplePath<RequestResponse>>createList("requestResponses", RequestResponse.class, SimplePath.class, PathInits.DIRECT2);

    public final BooleanPath started = createBoolean("started");

    public final StringPath stepName = createString("stepName");

    public final BooleanPath warningsGenerated = createBoolean("warningsGenerated");

    public QStepRequestResponse(String variable) {
        super(StepRequestResponse.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of the given path, letting this query type stand for a property
     * of another entity.
     */
    public QStepRequestResponse(Path<? extends StepRequestResponse> path) {
        super(path.getType(), path.getMetadata());
    }

    public QStepRequestResponse(PathMetadata metadata) {
        super(StepRequestResponse.class, metadata);
    }

}

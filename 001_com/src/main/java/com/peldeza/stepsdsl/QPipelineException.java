/*
 * Querydsl query type for PipelineException, exposing causeMessage and restPrintableStacktrace as
 * paths. As a BeanPath it has no nested-path initialisation, and the static instance is the
 * default root.
 */
package com.peldeza.stepsdsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QPipelineException is a Querydsl query type for PipelineException
 */
@SuppressWarnings("unused")
public class QPipelineException extends BeanPath<PipelineException> {

    private static final long serialVersionUID = -1927599444;

    public static final QPipelineException pipelineException = new QPipelineException("pipelineException");

    public final StringPath causeMessage = createString("causeMessage");

    /**
     * Map values are untyped SimplePath objects, so a query can look up an entry by key and
     * compare it but cannot navigate into the value.
     */
    public final MapPath<String, Object, SimplePath<Object>> restPrintableStacktrace = this.<String, Object, SimplePath<Object>>createMap("restPrintableStacktrace", String.class, Object.class, SimplePath.class);

    public QPipelineException(String variable) {
        super(PipelineException.class, PathMetadataFactory.forVariable(variable));
    }

    public QPipelineException(Path<? extends PipelineException> path) {
        super(path.getType(), path.getMetadata());
    }

    public QPipelineException(PathMetadata metadata) {
        super(PipelineException.class, metadata);
    }

}

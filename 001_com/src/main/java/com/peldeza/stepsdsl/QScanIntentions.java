/*
 * Querydsl query type for ScanIntentions, with one path per property. The static instance is the
 * default root, and the three constructors build a root, wrap an existing path, or attach to given
 * metadata.
 */
package com.peldeza.stepsdsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QScanIntentions is a Querydsl query type for ScanIntentions
 */
@SuppressWarnings("unused")
public class QScanIntentions extends BeanPath<ScanIntentions> {

    private static final long serialVersionUID = -266808859;

    public static final QScanIntentions scanIntentions = new QScanIntentions("scanIntentions");

    public final BooleanPath captureDownstreamRequestResponse = createBoolean("captureDownstreamRequestResponse");

    public final StringPath instanceName = createString("instanceName");

    public final BooleanPath interactive = createBoolean("interactive");

    /**
     * PolicyMetaData and ScanMetaData are exposed as whole values, so queries can compare them or
     * test for null but cannot filter on their inner fields such as the policy directory.
     */
    public final SimplePath<com.peldeza.stepsdsl.PolicyMetaData> policyMetaData = createSimple("policyMetaData", com.peldeza.stepsdsl.PolicyMetaData.class);

    public final BooleanPath save = createBoolean("save");

    public final SimplePath<com.peldeza.stepsdsl.ScanMetaData> scanMetaData = createSimple("scanMetaData", com.peldeza.stepsdsl.ScanMetaData.class);

    public final StringPath scriptName = createString("scriptName");

    public QScanIntentions(String variable) {
        super(ScanIntentions.class, PathMetadataFactory.forVariable(variable));
    }

    public QScanIntentions(Path<? extends ScanIntentions> path) {
        super(path.getType(), path.getMetadata());
    }

    public QScanIntentions(PathMetadata metadata) {
        super(ScanIntentions.class, metadata);
    }

}

/*
 * Exposes the single lastRefreshed timestamp of Vmeta as a Querydsl date-time path for before and
 * after comparisons. QUserFragment creates one under its vmeta property through the metadata
 * constructor.
 */
package com.peldeza.stepsdsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.DateTimePath;

/**
 * QVmeta is a Querydsl query type for Vmeta
 */
public class QVmeta extends BeanPath<Vmeta> {

    private static final long serialVersionUID = -1074458406;

    public static final QVmeta vmeta = new QVmeta("vmeta");

    /**
     * Typed on Joda DateTime, so comparisons take Joda time values.
     */
    public final DateTimePath<org.joda.time.DateTime> lastRefreshed = createDateTime("lastRefreshed", org.joda.time.DateTime.class);

    public QVmeta(String variable) {
        super(Vmeta.class, PathMetadataFactory.forVariable(variable));
    }

    public QVmeta(Path<? extends Vmeta> path) {
        super(path.getType(), path.getMetadata());
    }

    public QVmeta(PathMetadata metadata) {
        super(Vmeta.class, metadata);
    }

}

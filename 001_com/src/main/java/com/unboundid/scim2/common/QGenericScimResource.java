/*
 * Describes the properties of GenericScimResource as Querydsl paths, so queries can refer to its
 * fields by type. Each public field builds a child path named after its property, under this
 * path's metadata. The static instance is a root with the variable "genericScimResource". The
 * constructors build a root from a variable name, copy an existing path's type and metadata, or
 * attach to metadata that is passed in.
 */
package com.unboundid.scim2.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.unboundid.scim2.common.types.Meta;

/**
 * QGenericScimResource is a Querydsl query type for GenericScimResource
 */
public class QGenericScimResource extends BeanPath<GenericScimResource> {

    private static final long serialVersionUID = 2129901441L;

    public static final QGenericScimResource genericScimResource = new QGenericScimResource("genericScimResource");

    public final StringPath externalId = createString("externalId");

    public final StringPath id = createString("id");

    public final SimplePath<Meta> meta = createSimple("meta", Meta.class);

    public final SimplePath<ObjectNode> objectNode = createSimple("objectNode", ObjectNode.class);

    /**
     * The list path gives StringPath elements, and PathInits.DIRECT2 decides which nested paths
     * are set up.
     */
    public final ListPath<String, StringPath> schemaUrns = this.<String, StringPath>createList("schemaUrns", String.class, StringPath.class, PathInits.DIRECT2);

    public QGenericScimResource(String variable) {
        super(GenericScimResource.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes its type from the given path, not from the GenericScimResource class literal.
     */
    public QGenericScimResource(Path<GenericScimResource> path) {
        super(path.getType(), path.getMetadata());
    }

    public QGenericScimResource(PathMetadata metadata) {
        super(GenericScimResource.class, metadata);
    }

}

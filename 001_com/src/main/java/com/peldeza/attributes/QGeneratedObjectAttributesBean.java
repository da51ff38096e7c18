/*
 * Querydsl bean path for GeneratedObjectAttributesBean, used as an embedded value rather than a
 * top-level entity, with string paths for the name and object paths for the value.
 */
package com.peldeza.attributes;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BeanPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QGeneratedObjectAttributesBean is a Querydsl query type for GeneratedObjectAttributesBean
 */
public class QGeneratedObjectAttributesBean extends BeanPath<GeneratedObjectAttributesBean> {

    private static final long serialVersionUID = -2113329675L;

    public static final QGeneratedObjectAttributesBean generatedObjectAttributesBean = new QGeneratedObjectAttributesBean("generatedObjectAttributesBean");

    /**
     * Each field has two paths, one under the capitalised field name and one under the lower-case
     * property name, because the bean's fields and accessors differ in case; use the spelling the
     * stored documents carry.
     */
    public final StringPath AttributeName = createString("AttributeName");

    public final StringPath attributeName = createString("attributeName");

    public final SimplePath<Object> AttributeValue = createSimple("AttributeValue", Object.class);

    public final SimplePath<Object> attributeValue = createSimple("attributeValue", Object.class);

    public QGeneratedObjectAttributesBean(String variable) {
        super(GeneratedObjectAttributesBean.class, PathMetadataFactory.forVariable(variable));
    }

    public QGeneratedObjectAttributesBean(Path<? extends GeneratedObjectAttributesBean> path) {
        super(path.getType(), path.getMetadata());
    }

    public QGeneratedObjectAttributesBean(PathMetadata metadata) {
        super(GeneratedObjectAttributesBean.class, metadata);
    }

}

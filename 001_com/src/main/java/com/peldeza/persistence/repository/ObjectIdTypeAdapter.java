/*
 * JaVers type adapter that stores BSON ObjectId values as their string form and rebuilds them on
 * read.
 */
package com.peldeza.persistence.repository;

import org.bson.types.ObjectId;
import org.javers.core.json.BasicStringTypeAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The superclass is used raw, so serialize takes Object and relies on toString.
 */
public class ObjectIdTypeAdapter extends BasicStringTypeAdapter {
    private static final Logger log = LoggerFactory.getLogger(ObjectIdTypeAdapter.class);

    public ObjectIdTypeAdapter() {
        super();
    }

    @Override
    public String serialize(Object sourceValue) {
        // Every conversion is logged at info level.
        log.info("serialize oid: " + sourceValue.toString());
        return sourceValue.toString();
    }

    @Override
    public Object deserialize(String serializedValue) {
        log.info("deserialize oid: " + serializedValue);
        // The ObjectId constructor rejects text that is not a 24-character hex string with an
        // IllegalArgumentException.
        return new ObjectId(serializedValue);
    }

    @Override
    public Class getValueType() {
        return ObjectId.class;
    }
}

package com.peldeza.stepsdsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The few fields of a stored userFragment that matching needs, as Jongo reads them; every other
 * field of the document is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserFragmentNubbin {
    private static final Logger log = LoggerFactory.getLogger(UserFragmentNubbin.class);

    @MongoId
    private String id;
    private String userid;
    private String instanceName;

    public String getId() {
        return id;
    }

    public String getUserid() {
        return userid;
    }

    public String getInstanceName() {
        return instanceName;
    }

    @Override
    public String toString() {
        return "UserFragmentNubbin{" +
               "id='" + id + '\'' +
               ", userid='" + userid + '\'' +
               ", instanceName='" + instanceName + '\'' +
               '}';
    }
}

package com.peldeza;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.unboundid.scim2.common.utils.MapperFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures a JSON encoder and decoder for use with SCIM objects and a registered {@link JodaModule}.
 */
public class VisualSyncMapperFactory
        extends MapperFactory
{
    private static final Logger log = LoggerFactory.getLogger(VisualSyncMapperFactory.class);

    /**
     * Initialize an ObjectMapper for use by SCIM.
     *
     * @return An ObjectMapper configured for use by SCIM.
     */
    public static ObjectMapper createObjectMapper()
    {
        ObjectMapper objectMapper = MapperFactory.createObjectMapper();
        objectMapper.registerModule(new JodaModule());
        log.info("registered JodaModule to ObjectMapper");
        return objectMapper;
    }
}

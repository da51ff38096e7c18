/*
 * Turns a PipelineException into a MongoDB document when Spring Data writes one, once the Mongo
 * configuration has registered it.
 */
package com.peldeza.persistence.config;

import com.peldeza.stepsdsl.PipelineException;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;

@WritingConverter
public class PipelineExceptionWriteConverter implements Converter<PipelineException,DBObject> {
    private static final Logger log = LoggerFactory.getLogger(PipelineExceptionWriteConverter.class);

    @Override
    public DBObject convert(PipelineException pe) {
        BasicDBObject dbObject = new BasicDBObject();
        // Only the message and the printable stack trace map are stored, and any other state the
        // exception holds is left out of the document.
        dbObject.put("detailMessage",pe.getMessage());
        Map<String, Object> restPrintableStacktrace = pe.getRestPrintableStacktrace();

        dbObject.put("restPrintableStacktrace", restPrintableStacktrace);
        return dbObject;
    }
}

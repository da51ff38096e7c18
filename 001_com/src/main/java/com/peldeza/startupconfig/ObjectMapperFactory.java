/*
 * Builds Jackson ObjectMappers that are all set up the same way: Joda and java.time modules,
 * ISO-8601 text dates in an optional time zone, a mix-in for the Shadow type, null fields omitted
 * and indented output. Spring constructs the component, and its JacksonProperties go into a static
 * field, so the no-argument createObjectMapper uses the configured zone only after that
 * construction. Every public entry reaches the private customizeObjectMapper, which applies the
 * date setup, then the mix-in, then pretty printing.
 */
package com.peldeza.startupconfig;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.peldeza.jackson.ISO8601DateZoneFormat;
import com.peldeza.jackson.ShadowMixIn;

import java.util.TimeZone;

import org.javers.shadow.Shadow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jackson.JacksonProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@EnableConfigurationProperties(JacksonProperties.class)
public class ObjectMapperFactory {
	private static final Logger log = LoggerFactory.getLogger(ObjectMapperFactory.class);
	/**
	 * Shared by all static calls; it stays null until the Spring constructor runs, and until then
	 * mappers get no explicit zone.
	 */
	private static JacksonProperties jacksonProperties;

	@Autowired
	public ObjectMapperFactory(final JacksonProperties jacksonProperties) {
		ObjectMapperFactory.jacksonProperties = jacksonProperties;
		if (jacksonProperties.getTimeZone() != null){
			log.info("creating ObjectMapperFactory with timezone {}", jacksonProperties.getTimeZone().getDisplayName());
		} else{
			log.info("creating ObjectMapperFactory");
		}
	}

	public static ObjectMapper createObjectMapper(TimeZone timeZone) {
		ObjectMapper objectMapper = new ObjectMapper();
		customizeObjectMapper(objectMapper, timeZone);
		return objectMapper;
	}

	public static ObjectMapper createObjectMapper() {
		ObjectMapper objectMapper = new ObjectMapper();
		customizeObjectMapper(objectMapper,jacksonProperties);
		return objectMapper;
	}
	/**
	 * Falls back to no zone when either the properties or their time zone is null.
	 */
	public static void customizeObjectMapper(ObjectMapper objectMapper, JacksonProperties jacksonProperties) {
		if ((jacksonProperties != null)&&( jacksonProperties.getTimeZone() != null)){
			customizeObjectMapper(objectMapper,jacksonProperties.getTimeZone());
		} else {
			// The cast selects the TimeZone overload; a bare null would match both two-argument
			// overloads and not compile.
			customizeObjectMapper(objectMapper,(TimeZone) null);
		}
	}

	private static void customizeObjectMapper(ObjectMapper objectMapper, TimeZone timeZone) {
		log.info("setup objectmapper with zone "+(timeZone !=null?timeZone.getDisplayName():"none"));
		setupDateTimeZone(objectMapper, timeZone);

		objectMapper.addMixIn(Shadow.class, ShadowMixIn.class);

		pretty(objectMapper);
		log.info("setup objectmapper done");

	}

	private static void setupDateTimeZone(ObjectMapper objectMapper, TimeZone timeZone) {
		objectMapper.registerModule(new JodaModule());
		objectMapper.registerModule(new JavaTimeModule());

		// Dates are written as text rather than numeric timestamps, in the format set below.
		objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		// Keeps the offset read from input instead of shifting parsed dates to the mapper's zone.
		objectMapper.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
		if (timeZone != null) {
			objectMapper.setTimeZone(timeZone);
			objectMapper.setDateFormat(new ISO8601DateZoneFormat(timeZone));
		} else {
			objectMapper.setDateFormat(new ISO8601DateZoneFormat());
		}

		log.info("setup objectmapper using timezone: " + objectMapper.getSerializationConfig().getTimeZone());
	}

	private static void pretty(ObjectMapper objectMapper) {
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
		// Arrays get one element per line, as objects already do under INDENT_OUTPUT.
		printer.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
		objectMapper.setDefaultPrettyPrinter(printer);
	}
}

/*
 * Builds SCIM GenericScimResource objects from a map of attribute values, starting either from an
 * empty UserResource or from a stored UserFragment. fillResource runs three passes in order.
 * First, values holding JSON object text are merged into the top level. Next, keys starting with
 * urn: are set as extension paths after their schema URNs are added. Finally, every remaining key
 * is set or removed by path. Each pass removes the entries it handles from the caller's map, so
 * later passes see only what is left, and the map must allow removal through its key iterator.
 */
package com.peldeza.stepsdsl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.peldeza.startupconfig.ObjectMapperFactory;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.JsonUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Component
public class ProvisionServiceUtils {
	private static final Logger         log        = LoggerFactory.getLogger(ProvisionServiceUtils.class);
	/**
	 * A value such as ' {"a":1}' matches and is merged as JSON, while 'x{"a":1}' does not.
	 */
	private static final String         JSON_START = "^(?s)\\s*\\{.*"; // (?s) means DOTALL: dot will match any characters. \\s* any pre-whitespace
	private              ObjectMapper   mapper;
	private              DateTimeFormatter dateTimeFormatter;

	@Autowired
	public ProvisionServiceUtils(ObjectMapper objectMapper) {
		mapper = objectMapper;
		init();
	}
	
	/**
	 * Builds its own mapper from ObjectMapperFactory instead of taking an injected one.
	 */
	public ProvisionServiceUtils() {
		mapper = ObjectMapperFactory.createObjectMapper();
		init();
	}
	
	/**
	 * Strips everything up to and including the last underscore from the fragment's id, changing
	 * the passed fragment itself: a_b_42 becomes 42, and an id with no underscore is unchanged. A
	 * null id throws NullPointerException. The fragment then round-trips through JSON into a
	 * GenericScimResource, and clearMeta drops four fields.
	 */
	public GenericScimResource toGenericScimResource(UserFragment userFragment) throws PipelineException {
		userFragment.setId(userFragment.getId().replaceFirst(".*_",""));
		try {
			String userFragmentJson = mapper.writeValueAsString(userFragment);
			GenericScimResource genericScimResource = mapper.reader().forType(GenericScimResource.class)
					.readValue(userFragmentJson);
			clearMeta(genericScimResource);
			return genericScimResource;
		} catch (IOException e) {
			throw new PipelineException("Cannot parse UserFragment: " + userFragment.toString() + " " + e.getMessage());			
		} catch (ScimException e) {
			throw new PipelineException("Cannot clear meta values",e);
		}
	}

	/**
	 * These top-level attributes are dropped from the copy read from a fragment; an attribute map
	 * can still set them again in a later pass.
	 */
	private void clearMeta(GenericScimResource genericScimResource) throws ScimException {
		genericScimResource.removeValues("userid");
		genericScimResource.removeValues("vmeta");
		genericScimResource.removeValues("instanceName");
		genericScimResource.removeValues("externalId");
	}

	private void init() {
		log.info("constructing ProvisionServiceUtils with zone {}",
		         mapper.getSerializationConfig().getTimeZone());
		dateTimeFormatter = ISODateTimeFormat.dateTime();
	}

	/**
	 * Replaces the mapper with a new factory-built one for the given zone, discarding any mapper
	 * passed to the constructor. An unrecognised zone ID falls back to GMT through
	 * TimeZone.getTimeZone.
	 */
	public ProvisionServiceUtils withTimeZone(String timeZoneStr) {
		mapper = ObjectMapperFactory.createObjectMapper(TimeZone.getTimeZone(timeZoneStr));
		return this;
	}
	
	public ProvisionServiceUtils withTimeZone(TimeZone timeZone) {
		mapper = ObjectMapperFactory.createObjectMapper(timeZone);
		return this;
	}

	/**
	 * Builds a resource from an empty user and wraps it as a fragment for the named target; the
	 * attribute map is consumed along the way.
	 */
	UserFragment generateUserFragment(String target, Map<String, Object> attributes
	                                  ) throws PipelineException {
		GenericScimResource genericScimResource = generateScimUser(attributes);
		return ScanClassifier.buildUserFragment(genericScimResource,target);
	}

	private GenericScimResource augmentGenericScimResource(Map<String, Object> attributes,
	                                                       JsonNode ufRoot) throws PipelineException {
		replaceJsonFormattedValues(attributes,(ObjectNode)ufRoot);
		try {
			return mapper.treeToValue(ufRoot,GenericScimResource.class);
		} catch (JsonProcessingException e) {
			throw new PipelineException("Cannot parse JSON: " + e.getMessage());
		}
	}

	/**
	 * Each String value matching JSON_START is parsed, and its top-level fields are copied into
	 * the root, overwriting same-named fields; the map key itself is ignored. For example,
	 * {"displayName":"A"} under any key sets displayName to A. Parse errors become
	 * PipelineException carrying the text.
	 */
	private void replaceJsonFormattedValues(Map<String, Object> attributes, ObjectNode ufRoot)
			throws PipelineException {
		Iterator<String> iterator = attributes.keySet().iterator();
		while (iterator.hasNext()) {
			String attributeKey = iterator.next();
			Object attr = attributes.get(attributeKey);
			if (attr instanceof String) {
				if (((String)attr).matches(JSON_START)) {
					try {
						JsonNode jsonNode = mapper.readTree((String)attr);
						ufRoot.setAll((ObjectNode)jsonNode);
						iterator.remove();
					} catch (JsonProcessingException jpe) {
						throw new PipelineException("cannot parse JSON resource:\n===BEGIN JSON\n" + attr +
								                            "\n===END JSON\n" + jpe.toString());
					} catch (IOException e) {
						throw new PipelineException("IOException: " + e.getMessage());
					}
				}
			}
		}
	}

	public GenericScimResource generateScimUser(UserFragment userFragment, Map<String, Object> attributes) throws
	                                                                                                                PipelineException {
		GenericScimResource genericScimResource = toGenericScimResource(userFragment);
		return generateScimUser(genericScimResource,attributes);
	}

	/**
	 * The JSON merge pass writes into this resource's own object node, so the passed resource can
	 * change as well as the returned one.
	 */
	GenericScimResource generateScimUser(GenericScimResource genericScimResource, Map<String, Object> attributes) throws
	                                                                                                                PipelineException {
		
		return fillResource(attributes,genericScimResource.getObjectNode());
	}

	GenericScimResource generateScimUser(Map<String, Object> attributes) throws PipelineException {
		
		UserResource userResource = new UserResource();
		JsonNode     ufRoot       = mapper.valueToTree(userResource);
		return fillResource(attributes,(ObjectNode)ufRoot);
	}

	/**
	 * JSON merging runs first so later path-based values overwrite merged fields, then urn: paths,
	 * then the rest. A ScimException from a bad path or value becomes PipelineException.
	 */
	private GenericScimResource fillResource(Map<String, Object> attributes,
	                                         ObjectNode objectNode) throws PipelineException {
		try {
			GenericScimResource genericScimResource = augmentGenericScimResource(attributes,objectNode);
			genericScimResource = addExtendedValues(genericScimResource,attributes);
			genericScimResource = mapPathToValue(genericScimResource,attributes);
			
			return genericScimResource;
		} catch (ScimException e) {
			throw new PipelineException("Cannot parse attribute value: " + e.getMessage());
		}
	}

	/**
	 * Handles whatever the earlier passes left. Strings and Integers are set directly. A null
	 * value removes the value at that path and keeps its key in the map. Other objects such as
	 * lists or maps are converted with this class's mapper; for example, name.givenName="Ann" sets
	 * that sub-attribute.
	 */
	private GenericScimResource mapPathToValue(GenericScimResource genericScimResource,
	                                           Map<String, Object> attributes) throws ScimException {
		StopWatch stopWatch = new StopWatch();
		
		Iterator<String> iterator = attributes.keySet().iterator();
		while (iterator.hasNext()) {
			stopWatch.start();
			String keyName = iterator.next();
			Object attrVal = attributes.get(keyName);
			if (attrVal instanceof String) {
				String value = String.valueOf(attrVal);
				genericScimResource.replaceValue(keyName,value);
				iterator.remove();
			} else if (attrVal instanceof Integer) {
				Integer value = (Integer)attrVal;
				genericScimResource.replaceValue(keyName,value);
				iterator.remove();
			} else if (attrVal == null) {
				genericScimResource.removeValues(keyName);
			} else {
				JsonNode jsonVal = mapper.valueToTree(attrVal);
				genericScimResource.replaceValue(keyName,jsonVal);
				iterator.remove();
			}
			stopWatch.stop();
			log.debug("mapped key {} in {} ms",keyName,stopWatch.getLastTaskTimeMillis());
		}
		return genericScimResource;
	}

	/**
	 * Schema URNs are collected from all keys before any value is set, including keys whose value
	 * is null. Non-null urn: values are converted with the SCIM library's JsonUtils and removed
	 * from the map. Null ones stay for mapPathToValue, which then removes that path.
	 */
	GenericScimResource addExtendedValues(GenericScimResource genericScimResource,
	                                      Map<String, Object> attributes) throws ScimException {
		genericScimResource = addSchemaUrns(genericScimResource,attributes);
		Iterator<String> iterator = attributes.keySet().iterator();
		while (iterator.hasNext()) {
			String path = iterator.next();
			if (path.startsWith("urn:")) {
				log.debug("adding dynamic attribute: {} = {}",path,attributes.get(path));
				if (attributes.get(path)!=null) {
					genericScimResource.replaceValue(path,JsonUtils.valueToNode(attributes.get(path)));
					iterator.remove();
				} else {
					log.warn("cannot replace attribute with null value: {}",path);
				}
			}
		}
		return genericScimResource;
	}

	private GenericScimResource addSchemaUrns(GenericScimResource genericScimUserResource, Map<String, Object> attributes
	) {
		Set<String> schemaUrnsSet = new HashSet<>(genericScimUserResource
				                                          .getSchemaUrns());
		schemaUrnsSet.addAll(collectUrns(attributes));
		genericScimUserResource.setSchemaUrns(schemaUrnsSet);
		return genericScimUserResource;
	}

	/**
	 * The greedy group takes everything before the last colon, so
	 * urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:employeeNumber yields
	 * urn:ietf:params:scim:schemas:extension:enterprise:2.0:User. A key with a single colon, such
	 * as urn:x, does not match, and duplicates collapse in the set.
	 */
	Set<String> collectUrns(Map<String, Object> attributes) {
		return attributes.keySet()
				.stream()
				.filter((line) -> line.matches("(urn:.*):.*"))
				.map((line) -> {
					Pattern p      = Pattern.compile("(urn:.*):.*");
					String  urn    = null;
					Matcher matcher = p.matcher(line);
					if (matcher.find()) {
						urn = matcher.group(1);
					}
					return urn;
				})
				.collect(Collectors.toSet());
	}
}

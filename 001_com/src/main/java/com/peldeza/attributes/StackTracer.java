/*
 * Formats script errors and their stack traces as readable text and as maps for REST and SCIM
 * responses. trimStackTrace renders one throwable, wraps its first message line at 100 columns and
 * cuts the trace at the first frame from known engine or test runner entry points. trimMessage and
 * the map-based REST builder apply it to each entry of a script-name-to-throwable map. The maps
 * are LinkedHashMaps, so detail and status come before the stack traces when serialized.
 */
package com.peldeza.attributes;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackTracer {
	private static final Logger log = LoggerFactory.getLogger(StackTracer.class);
	private static final String LONG_STACKTRACE_OMITTED = "\n...long stacktrace omitted...";
	/**
	 * Skips leading whitespace, takes the first line as the message and everything from the next
	 * newline on as the trace; without a newline after the first line there is no match.
	 */
	private static final Pattern MESSAGE_STACKTRACE_PATTERN = Pattern.compile("(?s)^\\s*([\\S \\t]*)(\\n.*)$");

	public static String trimMessage(String message,Map<String,Throwable> scriptErrorList) {
		String retmessage = "none";
		if (!(scriptErrorList == null || scriptErrorList.size()<=0)) {
			StringBuilder messageBuilder = new StringBuilder(lineWrap(message)).append("\n");
			for (String errorKey : scriptErrorList.keySet()) {
				Throwable throwable = scriptErrorList.get(errorKey);
				String stackTraceStr = trimStackTrace(throwable);
				messageBuilder.append(stackTraceStr).append("\n");
			}
			retmessage = messageBuilder.toString();
		}
		return retmessage;
	}

	public static String trimStackTrace(Throwable throwable) {
		if (throwable!=null) {
			// ExceptionUtils returns the throwable's first line and then one line per frame; tabs
			// become four spaces, and the reduce puts a newline before each line, so the result
			// starts with a newline.
			String stackTraceStr = Arrays.stream(ExceptionUtils.getStackFrames(throwable))
					.map(frame->frame.replaceAll("^\\t","    "))
					.reduce("",(s1,s2)->s1+"\n"+s2)
			;
			stackTraceStr = wrap(stackTraceStr);
			String trimmed;
			// Each replaceFirst removes everything from the first matching frame to the end,
			// including the whitespace before it, and appends the omission marker: for frames a,
			// b, AttributeService.x, c, only a and b remain.
			trimmed = stackTraceStr.replaceFirst("(?s:\\s*at com.peldeza.attributes.AttributeService.*)",LONG_STACKTRACE_OMITTED);

			trimmed = trimmed.replaceFirst("(?s:\\s*at groovy.lang.GroovyClassLoader.doParseClass.*)",LONG_STACKTRACE_OMITTED);
			trimmed = trimmed.replaceFirst("(?s:\\s*at com.peldeza.stepsdsl.StepsBaseClass.run.*)",LONG_STACKTRACE_OMITTED);

			trimmed = trimmed.replaceFirst("(?s:\\s*at org.junit.runners.model.FrameworkMethod.*)",LONG_STACKTRACE_OMITTED);
			trimmed = trimmed.replaceFirst("(?s:\\s*at org.spockframework.util.ReflectionUtil.invokeMethod.*)",LONG_STACKTRACE_OMITTED);
			return trimmed;
		}
		return "";
	}

	private static String wrap(String stackTraceStr) {
		Matcher matcher = MESSAGE_STACKTRACE_PATTERN.matcher(stackTraceStr);
		if (matcher.find()) {
			String message = matcher.group(1);
			String stacktrace = matcher.group(2);
			message = lineWrap(message);
			return "\n"+message+stacktrace;
		}
		// Reached when the text has no line after the first one; the input is returned unwrapped.
		log.warn("could not trim stacktrace: "+stackTraceStr);
		return stackTraceStr;
	}

	public static Map<String,Object> getSCIMErrorPrintableMessage(String message,int httpStatus,Map<String,Throwable> scriptErrorList) {
		Map<String,Object> errorSummary = new LinkedHashMap<>();
		errorSummary.put("schemas",Collections.singletonList("urn:ietf:params:scim:api:messages:2.0:Error"));
		errorSummary.put("detail",message+inferGroovyErrorHint(scriptErrorList));
		errorSummary.put("status",httpStatus);
		return errorSummary;
	}

	private static String inferGroovyErrorHint(Map<String,Throwable> scriptErrorList) {
		return "";
	}

	/**
	 * formats a nice length stacktrace suitable for rest log/message
	 */
	public static Map<String,Object> getRESTprintableMessage(String message,int httpStatus,Throwable throwable) {
		Map<String,Object> errorSummary = new LinkedHashMap<>();
		errorSummary.put("detail",arrayWrap(lineWrap(message)));
		errorSummary.put("status",httpStatus);
		// The trimmed trace starts with a newline, so the split array begins with an empty
		// element.
		errorSummary.put("stacktrace",trimStackTrace(throwable).split("\\n"));
		return errorSummary;
	}

	public static Map<String,Object> getRESTprintableMessage(String message,int httpStatus,Map<String,Throwable> scriptErrorList) {
		Map<String,Object> errorSummary = new LinkedHashMap<>();
		errorSummary.put("detail",arrayWrap(lineWrap(message)));
		errorSummary.put("status",httpStatus);
		for (String errorkey : scriptErrorList.keySet()) {
			// Dots become underscores so that script names can serve as MongoDB field names; for
			// example, a.groovy becomes a_groovy.
			errorSummary.put(mongoCleanMapKey(errorkey),trimStackTrace(scriptErrorList.get(errorkey)).split("\\n"));
		}
		return errorSummary;
	}

	public static Map<String,Object> replaceDetail(Map<String,Object> nestedRestPrintableStacktrace,String message) {
		// Changes the passed map in place, and only when it already has a detail entry.
		nestedRestPrintableStacktrace.replace("detail",arrayWrap(lineWrap(message)));
		return nestedRestPrintableStacktrace;
	}

	private static String mongoCleanMapKey(String scriptName) {
		if (scriptName!=null) {
			scriptName = scriptName.replaceAll("\\.","_");
		}
		return scriptName;
	}

	public static Object[] arrayWrap(String exceptionMessage) {
		if (exceptionMessage!=null) {
			return Arrays.stream(exceptionMessage.split("\n")).toArray();
		}
		// Null input, including a null that lineWrap passes through, gives an empty array.
		return new Object[0];
	}

	static String lineWrap(String message) {
		return WordUtils.wrap(message,100);
	}
}

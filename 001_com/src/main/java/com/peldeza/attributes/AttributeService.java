package com.peldeza.attributes;

import com.peldeza.persistence.domain.User;
import com.peldeza.stepsdsl.PipelineTerminateException;
import com.peldeza.stepsdsl.StepsBaseClass;
import com.peldeza.stepsdsl.UserFragment;
import com.querydsl.core.types.dsl.BooleanExpression;

import groovy.lang.Closure;
import groovy.lang.Script;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The policy engine. It loads the classes ScriptRunner compiles from the policy files and sorts
 * them:
 * <ul>
 * <li>steps scripts: classes extending StepsBaseClass, named by their class name; one instance each
 * per load
 * <li>match classes: annotated {@link ConnectedMatchClass}; their {@link ConnectedMatcher} methods
 * take the UserFragment and return a QUser predicate or a Jongo query string
 * <li>attribute classes: classes with {@link TargetClosureAttribute} fields, each holding a Closure
 * that is called with the User and gives the attribute's value
 * <li>{@link NewUser} methods of any policy class: take the UserFragment and return a new User, or
 * null for none
 * </ul>
 * On matchers and NewUser methods, target "" means every instance. Classes with members to call are
 * instantiated once per load. {@link #reload()} compiles everything anew and then swaps the whole
 * policy in at once.
 */
@Service("attributeService")
public class AttributeService {
	private static final Logger log = LoggerFactory.getLogger(AttributeService.class);
	private final ScriptRunner scriptRunner;
	private volatile Policy policy;

	@Autowired
	public AttributeService(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
		reload();
	}

	/**
	 * Compiles and loads the policy files anew in a fresh class loader, then replaces the current
	 * policy. Files that do not compile, and classes that cannot be instantiated, are left out and
	 * kept in {@link #getCompileTimeErrors()}.
	 */
	public void reload() {
		Policy loaded = new Policy();
		List<Class<?>> classes = scriptRunner.loadClasses(loaded.compileTimeErrors);
		classes.sort(Comparator.comparing(Class::getName));
		for (Class<?> policyClass : classes) {
			try {
				loaded.add(policyClass);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				log.warn("cannot load policy class {}: {}", policyClass.getName(), e.toString());
				loaded.compileTimeErrors.put(policyClass.getName(), e instanceof InvocationTargetException ? e.getCause() : e);
			}
		}
		policy = loaded;
		log.info("policy loaded: steps scripts {}, match classes {}, attribute classes {}, compile errors {}",
				loaded.stepsScriptClasses.keySet(), loaded.matchClasses.keySet(), loaded.attributeClasses.keySet(),
				loaded.compileTimeErrors.keySet());
	}

	/**
	 * The attributes with this target ("" when null), by attribute name, in a new mutable map. A
	 * closure that throws goes into errors under "Class.field" and is left out.
	 */
	public Map<String, Object> generateObjectAttributes(User user, String target, Map<String, Throwable> errors) {
		String wanted = target != null ? target : "";
		Map<String, Object> attributes = new LinkedHashMap<>();
		for (ClosureAttribute attribute : policy.attributes) {
			if (attribute.target.equals(wanted)) {
				try {
					attributes.put(attribute.name, attribute.call(user));
				} catch (Exception e) {
					errors.put(attribute.key, e);
				}
			}
		}
		return attributes;
	}

	/**
	 * The attributes with target "", errors ignored.
	 */
	public Map<String, Object> getGeneratedObjectAttributes(User user) {
		return generateObjectAttributes(user, "", new HashMap<>());
	}

	public Map<String, Object> getGeneratedObjectAttributesWithExceptions(User user) throws PolicyExecutionException {
		return getGeneratedObjectAttributesWithExceptions(user, "");
	}

	/**
	 * Like {@link #generateObjectAttributes}, but throws when any closure threw.
	 */
	public Map<String, Object> getGeneratedObjectAttributesWithExceptions(User user, String target) throws PolicyExecutionException {
		Map<String, Throwable> errors = new LinkedHashMap<>();
		Map<String, Object> attributes = generateObjectAttributes(user, target, errors);
		if (!errors.isEmpty()) {
			throw new PolicyExecutionException(
					"attribute policy for target '" + target + "' failed for " + user.toStringShort() + ": "
							+ errors.size() + " policy error(s)", errors);
		}
		return attributes;
	}

	/**
	 * The targets for which at least one attribute closure gives the user a non-null value. Closures
	 * that throw go into errors under "Class.field".
	 */
	public Set<String> getEntitledTargets(User user, Map<String, Throwable> errors) {
		Set<String> targets = new TreeSet<>();
		for (ClosureAttribute attribute : policy.attributes) {
			try {
				if (attribute.call(user) != null) {
					targets.add(attribute.target);
				}
			} catch (Exception e) {
				errors.put(attribute.key, e);
			}
		}
		return targets;
	}

	/**
	 * The first non-null predicate the matchers for the fragment's instance return; null when none.
	 *
	 * @throws PolicyCompileException when the policy has compile errors
	 * @throws PipelineTerminateException when a matcher throws
	 */
	public BooleanExpression getQdslMatchExpression(UserFragment userFragment) throws PipelineTerminateException {
		return firstResult(checkedPolicy().matchers, userFragment, BooleanExpression.class);
	}

	/**
	 * The first non-null Jongo query string the matchers for the fragment's instance return; null
	 * when none.
	 *
	 * @throws PolicyCompileException when the policy has compile errors
	 * @throws PipelineTerminateException when a matcher throws
	 */
	public String getJongoMatchExpression(UserFragment userFragment) throws PipelineTerminateException {
		return firstResult(checkedPolicy().matchers, userFragment, String.class);
	}

	/**
	 * The first non-null User the NewUser methods for the fragment's instance return; null when none.
	 *
	 * @throws PolicyCompileException when the policy has compile errors
	 * @throws PipelineTerminateException when a NewUser method throws
	 */
	public User getNewUser(UserFragment userFragment) throws PipelineTerminateException {
		return firstResult(checkedPolicy().newUserMethods, userFragment, User.class);
	}

	public List<String> getGroovyStepsScriptNames() {
		return new ArrayList<>(policy.stepsScriptClasses.keySet());
	}

	public Map<String, Class<?>> getGroovyStepsScriptMap() {
		return policy.stepsScriptClasses;
	}

	public Map<String, Class<?>> getGroovyMatchClassMap() {
		return policy.matchClasses;
	}

	/**
	 * The attribute classes.
	 */
	public Map<String, Class<?>> getGroovyClassMap() {
		return policy.attributeClasses;
	}

	/**
	 * The steps script's instance, the same one for every run until the next reload; null when no
	 * steps script has this name.
	 */
	public Script getStepsScript(String name) {
		return policy.stepsScripts.get(name);
	}

	/**
	 * ScriptRunner's root as a string, null when groovyHome is not set.
	 */
	public String getScriptRunnerRoot() {
		Path[] roots = scriptRunner.getRoots();
		return roots != null ? roots[0].toString() : null;
	}

	/**
	 * Compile errors of the current load, keyed by file path (or class name when a class could not
	 * be instantiated); empty when there are none.
	 */
	public Map<String, Throwable> getCompileTimeErrors() {
		return policy.compileTimeErrors;
	}

	public void checkCompileTimeErrors() throws PolicyCompileException {
		checkedPolicy();
	}

	private Policy checkedPolicy() throws PolicyCompileException {
		Policy current = policy;
		if (!current.compileTimeErrors.isEmpty()) {
			throw new PolicyCompileException("policy does not compile: " + current.compileTimeErrors.keySet(),
					current.compileTimeErrors);
		}
		return current;
	}

	private static <T> T firstResult(List<PolicyMethod> methods, UserFragment userFragment, Class<T> type)
			throws PipelineTerminateException {
		for (PolicyMethod method : methods) {
			if (method.target.isEmpty() || method.target.equals(userFragment.getInstanceName())) {
				Object result = method.invoke(userFragment);
				if (type.isInstance(result)) {
					return type.cast(result);
				}
			}
		}
		return null;
	}

	/**
	 * One load of the policy; the maps are not changed once the load is swapped in.
	 */
	private static class Policy {
		final Map<String, Class<?>> stepsScriptClasses = new TreeMap<>();
		final Map<String, Script> stepsScripts = new HashMap<>();
		final Map<String, Class<?>> matchClasses = new TreeMap<>();
		final Map<String, Class<?>> attributeClasses = new TreeMap<>();
		final List<ClosureAttribute> attributes = new ArrayList<>();
		final List<PolicyMethod> matchers = new ArrayList<>();
		final List<PolicyMethod> newUserMethods = new ArrayList<>();
		final Map<String, Throwable> compileTimeErrors = new TreeMap<>();

		/**
		 * Registers the class by what it is, instantiating it first when it has anything to call, so
		 * a class that cannot be instantiated registers nothing.
		 */
		void add(Class<?> policyClass) throws ReflectiveOperationException {
			boolean stepsScript = StepsBaseClass.class.isAssignableFrom(policyClass) && !Modifier.isAbstract(policyClass.getModifiers());
			boolean matchClass = policyClass.isAnnotationPresent(ConnectedMatchClass.class);
			List<Field> attributeFields = annotated(policyClass.getDeclaredFields(), TargetClosureAttribute.class);
			Method[] methods = policyClass.getDeclaredMethods();
			Arrays.sort(methods, Comparator.comparing(Method::getName));
			List<Method> matcherMethods = matchClass ? annotated(methods, ConnectedMatcher.class) : Collections.emptyList();
			List<Method> newUserMethods = annotated(methods, NewUser.class);
			if (!stepsScript && !matchClass && attributeFields.isEmpty() && newUserMethods.isEmpty()) {
				return;
			}
			Object instance = policyClass.getDeclaredConstructor().newInstance();
			if (stepsScript) {
				stepsScriptClasses.put(policyClass.getName(), policyClass);
				stepsScripts.put(policyClass.getName(), (Script) instance);
			}
			if (matchClass) {
				matchClasses.put(policyClass.getName(), policyClass);
				for (Method method : matcherMethods) {
					matchers.add(new PolicyMethod(method, instance, method.getAnnotation(ConnectedMatcher.class).target()));
				}
			}
			if (!attributeFields.isEmpty()) {
				attributeClasses.put(policyClass.getName(), policyClass);
				for (Field field : attributeFields) {
					attributes.add(new ClosureAttribute(field, instance));
				}
			}
			for (Method method : newUserMethods) {
				this.newUserMethods.add(new PolicyMethod(method, instance, method.getAnnotation(NewUser.class).target()));
			}
		}

		private static <T extends AccessibleObject> List<T> annotated(T[] members, Class<? extends Annotation> annotation) {
			List<T> found = Arrays.stream(members).filter(m -> m.isAnnotationPresent(annotation)).collect(Collectors.toList());
			found.forEach(m -> m.setAccessible(true));
			return found;
		}
	}

	/**
	 * A TargetClosureAttribute field: its Closure is read from the instance on each call.
	 */
	private static class ClosureAttribute {
		final String target;
		final String name;
		final String key;
		private final Field field;
		private final Object instance;

		ClosureAttribute(Field field, Object instance) {
			TargetClosureAttribute annotation = field.getAnnotation(TargetClosureAttribute.class);
			this.target = annotation.target();
			this.name = annotation.attributeName().isEmpty() ? field.getName() : annotation.attributeName();
			this.key = field.getDeclaringClass().getName() + "." + field.getName();
			this.field = field;
			this.instance = instance;
		}

		Object call(User user) throws IllegalAccessException {
			return ((Closure<?>) field.get(instance)).call(user);
		}
	}

	/**
	 * A ConnectedMatcher or NewUser method with the instance it is called on.
	 */
	private static class PolicyMethod {
		final String target;
		private final Method method;
		private final Object instance;

		PolicyMethod(Method method, Object instance, String target) {
			this.method = method;
			this.instance = instance;
			this.target = target;
		}

		/**
		 * @throws PipelineTerminateException naming the method when it throws or cannot be called
		 */
		Object invoke(UserFragment userFragment) throws PipelineTerminateException {
			try {
				return method.invoke(instance, userFragment);
			} catch (ReflectiveOperationException | RuntimeException e) {
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				String name = method.getDeclaringClass().getName() + "." + method.getName();
				throw new PipelineTerminateException("policy method " + name + " failed: " + cause, cause);
			}
		}
	}
}

package com.peldeza.attributes;

import com.peldeza.settings.ApplicationSettings;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.tools.GroovyClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Compiles and loads the Groovy policy files: every *.groovy file under the roots (policy.groovyHome)
 * whose name does not match policy.ignoreFileRegex.
 */
@Component
public class ScriptRunner {
	private static final Logger log = LoggerFactory.getLogger(ScriptRunner.class);
	private final ApplicationSettings applicationSettings;

	@Autowired
	public ScriptRunner(ApplicationSettings applicationSettings) {
		this.applicationSettings = applicationSettings;
	}

	/**
	 * groovyHome as an absolute path, read from the settings on each call; null when groovyHome is
	 * blank. The folder need not exist.
	 */
	public Path[] getRoots() {
		String groovyHome = applicationSettings.getGroovyHome();
		if (StringUtils.isBlank(groovyHome)) {
			return null;
		}
		return new Path[]{Paths.get(groovyHome.trim()).toAbsolutePath().normalize()};
	}

	/**
	 * True when the file's name (not its folder) matches policy.ignoreFileRegex, e.g. an editor's swap
	 * or backup file.
	 */
	public boolean isIgnored(Path file) {
		return file.getFileName().toString().matches(applicationSettings.getIgnoreFileRegex());
	}

	/**
	 * Compiles all policy files together in a fresh class loader, so they can use each other's
	 * classes, and loads every generated class (closures and inner classes too).
	 * <p>
	 * A file that does not compile goes into errors under its path and the rest are compiled again
	 * without it; a file that uses it then fails in turn. A root that cannot be read, or an error the
	 * compiler does not tie to a file, goes in under the root's path, and then nothing loads.
	 *
	 * @param errors receives the compile errors, keyed by file path
	 * @return the loaded classes, empty when there are no roots
	 */
	public List<Class<?>> loadClasses(Map<String, Throwable> errors) {
		Path[] roots = getRoots();
		List<Class<?>> classes = new ArrayList<>();
		if (roots == null) {
			return classes;
		}
		List<File> files = new ArrayList<>();
		for (Path root : roots) {
			try (Stream<Path> walk = Files.walk(root)) {
				walk.filter(p -> p.toString().endsWith(".groovy") && Files.isRegularFile(p) && !isIgnored(p))
						.sorted()
						.forEach(p -> files.add(p.toFile()));
			} catch (IOException | UncheckedIOException e) {
				log.warn("cannot read policy folder {}: {}", root, e.toString());
				errors.put(root.toString(), e);
				return classes;
			}
		}
		CompilerConfiguration config = new CompilerConfiguration();
		config.setSourceEncoding("UTF-8");
		Map<String, byte[]> classBytes = new HashMap<>();
		PolicyClassLoader loader = new PolicyClassLoader(getClass().getClassLoader(), config, classBytes);
		while (!files.isEmpty()) {
			CompilationUnit unit = new CompilationUnit(config, null, loader);
			files.forEach(unit::addSource);
			try {
				unit.compile(Phases.CLASS_GENERATION);
				for (Object generated : unit.getClasses()) {
					GroovyClass groovyClass = (GroovyClass) generated;
					classBytes.put(groovyClass.getName(), groovyClass.getBytes());
				}
				break;
			} catch (MultipleCompilationErrorsException e) {
				Map<String, ErrorCollector> errorsByPath = new LinkedHashMap<>();
				for (Object error : e.getErrorCollector().getErrors()) {
					String path = error instanceof SyntaxErrorMessage ? ((SyntaxErrorMessage) error).getCause().getSourceLocator() : null;
					errorsByPath.computeIfAbsent(path != null ? path : roots[0].toString(), k -> new ErrorCollector(config))
							.addErrorAndContinue((Message) error);
				}
				errorsByPath.forEach((path, collector) -> errors.put(path, new MultipleCompilationErrorsException(collector)));
				log.warn("policy files that do not compile: {}", errorsByPath.keySet());
				if (!files.removeIf(f -> errorsByPath.containsKey(f.getPath()))) {
					return classes;
				}
			}
		}
		for (String name : classBytes.keySet()) {
			try {
				classes.add(loader.loadClass(name));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("compiled policy class not found: " + name, e);
			}
		}
		log.info("loaded {} policy classes from {} files under {}", classes.size(), files.size(), roots[0]);
		return classes;
	}

	/**
	 * Defines a compiled policy class when it is first asked for, so a superclass from another policy
	 * file is always defined before its subclass.
	 */
	private static class PolicyClassLoader extends GroovyClassLoader {
		private final Map<String, byte[]> classBytes;

		PolicyClassLoader(ClassLoader parent, CompilerConfiguration config, Map<String, byte[]> classBytes) {
			super(parent, config);
			this.classBytes = classBytes;
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			byte[] bytes = classBytes.get(name);
			return bytes != null ? defineClass(name, bytes) : super.findClass(name);
		}
	}
}

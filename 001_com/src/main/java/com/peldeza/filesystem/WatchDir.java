package com.peldeza.filesystem;

import com.peldeza.attributes.ScriptRunner;
import com.peldeza.policy.PolicyChangeController;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Watches every folder under ScriptRunner's roots, including folders created later, on a daemon
 * thread started with the bean. Each created, changed or deleted file or folder whose name does not
 * match policy.ignoreFileRegex is handed to PolicyChangeController, one change at a time.
 */
@Component
public class WatchDir {
	private static final Logger log = LoggerFactory.getLogger(WatchDir.class);
	private final ScriptRunner scriptRunner;
	private final PolicyChangeController policyChangeController;
	/**
	 * The folder each key watches; only the watching thread uses it once that thread has started.
	 */
	private final Map<WatchKey, Path> watchedFolders = new HashMap<>();
	private WatchService watchService;
	private volatile String status;

	@Autowired
	public WatchDir(ScriptRunner scriptRunner, PolicyChangeController policyChangeController) {
		this.scriptRunner = scriptRunner;
		this.policyChangeController = policyChangeController;
		Path[] roots = scriptRunner.getRoots();
		if (roots == null) {
			status = "Not watching: policy.groovyHome is not set.";
			log.info(status);
			return;
		}
		try {
			watchService = FileSystems.getDefault().newWatchService();
			for (Path root : roots) {
				watchTree(root);
			}
		} catch (IOException e) {
			status = "Not watching: cannot watch policy folder " + roots[0] + " (" + e + ").";
			log.warn(status);
			stop();
			return;
		}
		status = "UP";
		Thread watcher = new Thread(this::watch, "policy-watchdir");
		watcher.setDaemon(true);
		watcher.start();
		log.info("watching policy folders under {}", roots[0]);
	}

	/**
	 * "UP" while watching, otherwise a sentence saying why not.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Closes the watch service, which ends the watching thread.
	 */
	@PreDestroy
	public void stop() {
		if (watchService != null) {
			try {
				watchService.close();
			} catch (IOException e) {
				log.warn("cannot close policy watch service", e);
			}
		}
	}

	private void watch() {
		try {
			while (true) {
				WatchKey key = watchService.take();
				Path folder = watchedFolders.get(key);
				for (WatchEvent<?> event : key.pollEvents()) {
					// An overflow lost events; its context is null, so the folder is reported.
					Path changed = event.kind() == StandardWatchEventKinds.OVERFLOW ? folder : folder.resolve((Path) event.context());
					handle(changed, event.kind());
				}
				if (!key.reset()) {
					watchedFolders.remove(key);
					if (watchedFolders.isEmpty()) {
						status = "Not watching: the policy folder " + folder + " is gone.";
						log.warn(status);
						stop();
						return;
					}
				}
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			status = "Not watching: the watch service was closed.";
		} catch (RuntimeException e) {
			status = "Not watching: the watching thread failed (" + e + ").";
			log.error(status, e);
		}
	}

	/**
	 * A failure here is logged and watching goes on.
	 */
	private void handle(Path changed, WatchEvent.Kind<?> kind) {
		try {
			if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(changed, LinkOption.NOFOLLOW_LINKS)) {
				watchTree(changed);
			}
			if (!scriptRunner.isIgnored(changed)) {
				log.debug("{} {}", kind, changed);
				policyChangeController.runPolicyChange(changed);
			}
		} catch (IOException | RuntimeException e) {
			log.error("cannot handle policy change {} {}", kind, changed, e);
		}
	}

	private void watchTree(Path top) throws IOException {
		Files.walkFileTree(top, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path folder, BasicFileAttributes attrs) throws IOException {
				WatchKey key = folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
				watchedFolders.put(key, folder);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}

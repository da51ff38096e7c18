package com.peldeza;

import com.example.stepsapi.StepsapiApplication;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The whole program, as the jar starts it, on an in-process mongo-java-server and a copy of the
 * shipped groovyHome. The fragment instances hr and ad are served by this same program, at its
 * own /api/v1/fragment/hrsrc and /api/v1/fragment/adsrc, so that the fragments a scan stores
 * under hr and ad stay apart from the ones it reads. Every subclass shares the one context.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = StepsapiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class GatewayContextTest {
    protected static final int PORT = freePort();
    protected static final Path GROOVY_HOME = copyOfShippedPolicy();

    static {
        MongoServer mongoServer = new MongoServer(new MemoryBackend());
        InetSocketAddress mongoAddress = mongoServer.bind();
        System.setProperty("spring.data.mongodb.host", "127.0.0.1");
        System.setProperty("spring.data.mongodb.port", String.valueOf(mongoAddress.getPort()));
        System.setProperty("server.port", String.valueOf(PORT));
        System.setProperty("policy.groovyHome", GROOVY_HOME.toString());
        for (String instance : new String[]{"hr", "ad"}) {
            System.setProperty("policy.fragments." + instance + ".port", String.valueOf(PORT));
            System.setProperty("policy.fragments." + instance + ".uri", "/api/v1/fragment/" + instance + "src");
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    /** A port nothing listens on at the time of the call. */
    protected static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path copyOfShippedPolicy() {
        try {
            Path target = Files.createTempDirectory("groovyHome");
            Path source = Paths.get("groovyHome");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = target.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(file, copy);
                    }
                }
            }
            return target;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

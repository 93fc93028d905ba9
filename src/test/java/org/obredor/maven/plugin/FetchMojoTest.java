/*
 * Runs the fetch goal end to end against a small Maven-layout repository written into a temporary
 * folder before each test. Each test builds a FetchMojo by setting its private fields through
 * reflection, calls execute, then reads what landed under the work directory. Repositories are
 * given as file: URLs pointing at that folder, through an in-process HTTP server serving the same
 * files, or as a project repository list. Because repo and workDir are reassigned per test, the
 * helpers only work after writeRepository has run.
 */
package org.obredor.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.aether.repository.RemoteRepository;

/**
 * Runs the fetch goal against a small repository written into a temporary folder.
 */
public class FetchMojoTest {

    /**
     * TemporaryFolder gives each test a fresh root, so fetched files and results.txt do not carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Paths under it follow group/artifact/version/artifact-version.ext, e.g.
     * t/lib/1.0/lib-1.0.jar.
     */
    private File repo;

    /**
     * Set only as a path here; mojo() passes it to the goal and fetched() resolves against it.
     */
    private File workDir;

    /**
     * Writes versions 1.0, 1.1 and 2.0 of t:lib (a jar and a pom each, and a sources jar
     * for 1.0) and the maven-metadata.xml that lists them.
     */
    @Before
    public void writeRepository() throws Exception {
        repo = tmp.newFolder("repo");
        workDir = new File(tmp.getRoot(), "fetched");
        for (String version : Arrays.asList("1.0", "1.1", "2.0")) {
            write("t/lib/" + version + "/lib-" + version + ".jar", "jar " + version);
            write("t/lib/" + version + "/lib-" + version + ".pom", "<project/>");
        }
        // Only 1.0 gets a sources jar, which fetchesExtensionAndClassifier requests.
        write("t/lib/1.0/lib-1.0-sources.jar", "sources 1.0");
        // Lists all three versions, the set that the range test's [1.0,2.0) selects 1.0 and 1.1
        // from.
        write("t/lib/maven-metadata.xml", "<metadata><groupId>t</groupId><artifactId>lib</artifactId><versioning>"
            + "<versions><version>1.0</version><version>1.1</version><version>2.0</version></versions>"
            + "</versioning></metadata>");
    }

    @Test
    public void fetchesOverHttp() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort();
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path maps straight under repo, so /t/lib/1.0/lib-1.0.jar serves the file
            // written in setup.
            File file = new File(repo, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 sends a 404 with no body; found files send their exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            mojo("full", repository(url), "t:lib:1.0").execute();
        } finally {
            // Stopping in finally frees the port even when execute throws.
            server.stop(0);
        }
        assertEquals("jar 1.0", fetched("t/lib/1.0/lib-1.0.jar"));
    }

    @Test
    public void fetchesExtensionAndClassifier() throws Exception {
        mojo("full", repository(repo.toURI().toString()), "t:lib:jar:sources:1.0", "t:lib:pom:1.1").execute();
        assertEquals("sources 1.0", fetched("t/lib/1.0/lib-1.0-sources.jar"));
        assertEquals("<project/>", fetched("t/lib/1.1/lib-1.1.pom"));
        // Requesting only the sources classifier must not also download the plain jar.
        assertFalse(new File(workDir, "t/lib/1.0/lib-1.0.jar").exists());
    }

    @Test
    public void fetchesEveryVersionInRange() throws Exception {
        // Half-open range: the closing parenthesis excludes 2.0.
        mojo("full", repository(repo.toURI().toString()), "t:lib:[1.0,2.0)").execute();
        assertEquals("jar 1.0", fetched("t/lib/1.0/lib-1.0.jar"));
        assertEquals("jar 1.1", fetched("t/lib/1.1/lib-1.1.jar"));
        assertFalse(new File(workDir, "t/lib/2.0").exists());
    }

    @Test
    public void usesProjectRepositoriesWhenNoneConfigured() throws Exception {
        // A null repository list makes the goal use defaultRepos, set next to a single
        // RemoteRepository pointing at the same folder.
        FetchMojo mojo = mojo("full", null, "t:lib:2.0");
        set(mojo, "defaultRepos", Collections.singletonList(
            new RemoteRepository("project", "default", repo.toURI().toString())));
        mojo.execute();
        assertEquals("jar 2.0", fetched("t/lib/2.0/lib-2.0.jar"));
    }

    @Test
    public void writesResultsLogOfItsType() throws Exception {
        List<Repository> repositories = repository(repo.toURI().toString());
        String[] artifacts = { "t:lib:1.0", "t:lib:pom:1.1", "t:lib:jar:sources:1.0" };
        // Of the three coordinates, only t:lib:1.0 is logged for this type, with a trailing
        // newline.
        mojo("artifact", repositories, artifacts).execute();
        assertEquals("t:lib:1.0\n", fetched("results.txt"));

        mojo("full", repositories, artifacts).execute();
        String[] lines = fetched("results.txt").split("\n");
        assertEquals(3, lines.length);
        // The text after the coordinate includes the id test given by repository().
        assertTrue(lines[1], lines[1].startsWith("t:lib:pom:1.1 < test ("));

        mojo("other", repositories, artifacts).execute();
        // An unrecognised type still rewrites the log, leaving it empty.
        assertEquals("", fetched("results.txt"));

        // The pre-seeded text checks that a run with no artifacts replaces the log rather than
        // appending to it.
        FileUtils.writeStringToFile(new File(workDir, "results.txt"), "earlier", "UTF-8");
        mojo("full", repositories).execute();
        assertEquals("", fetched("results.txt"));
    }

    @Test
    public void failsWithItsOwnMessage() throws Exception {
        List<Repository> repositories = repository(repo.toURI().toString());
        assertFails(mojo("full", repositories, "t:lib"), "Bad artifact coordinates t:lib, expected format");
        assertFails(mojo("full", repositories, "t:lib:[1.0"), "Artifact version is not configured correctly");
        assertFails(mojo("full", repositories, "t:none:1.0"), "Could not find artifact t:none:jar:1.0");

        // workDir becomes a regular file, so results.txt beneath it cannot be created.
        workDir = tmp.newFile("plain");
        assertFails(mojo("full", repositories), "Could not write to fetch results log file "
            + new File(workDir, "results.txt") + ". ");

        // Maven itself refuses a run that lacks a required parameter.
        try (InputStream in = getClass().getResourceAsStream("/META-INF/maven/plugin.xml")) {
            // Removing all whitespace lets the regex require the name, type and required elements
            // to sit directly next to each other.
            String descriptor = IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("\\s", "");
            for (String name : Arrays.asList("artifacts", "workDir", "fetchResultsLogFile")) {
                assertTrue(name, descriptor.matches(
                    "(?s).*<name>" + name + "</name><type>[^<]*</type><required>true</required>.*"));
            }
        }
    }

    /**
     * The log file name is fixed to results.txt, which the tests read back under workDir.
     */
    private FetchMojo mojo(String logType, List<Repository> repositories, String... artifacts) throws Exception {
        FetchMojo mojo = new FetchMojo();
        set(mojo, "artifacts", Arrays.asList(artifacts));
        set(mojo, "workDir", workDir);
        set(mojo, "fetchResultsLogFile", "results.txt");
        set(mojo, "fetchResultsLogType", logType);
        set(mojo, "repositories", repositories);
        return mojo;
    }

    /**
     * Type keeps its field default, default.
     */
    private static List<Repository> repository(String url) throws Exception {
        Repository repository = new Repository();
        set(repository, "id", "test");
        set(repository, "url", url);
        return Collections.singletonList(repository);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on the target's own class, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * A prefix match lets the message carry further detail; fail's AssertionError is not caught by
     * the MojoExecutionException handler.
     */
    private static void assertFails(FetchMojo mojo, String message) {
        try {
            mojo.execute();
            fail("no error for " + message);
        } catch (MojoExecutionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    private void write(String path, String content) throws Exception {
        FileUtils.writeStringToFile(new File(repo, path), content, "UTF-8");
    }

    private String fetched(String path) throws Exception {
        return FileUtils.readFileToString(new File(workDir, path), "UTF-8");
    }
}

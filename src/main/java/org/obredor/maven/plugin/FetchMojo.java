/*
 * Resolves a configured list of Maven coordinates through Aether and records what was resolved.
 * The resolved files land in a local repository rooted at workDir. execute picks the remote
 * repositories, then getArtifactsRequests parses each coordinate into one or more ArtifactRequest
 * objects, calling readVersions to expand version ranges. It then builds a repository system and
 * session, resolves every request in one call and writes a results file inside workDir. workDir is
 * shared state: every session, including the separate one readVersions builds for each range, uses
 * it as the local repository, so downloads and the log end up under the same directory.
 */
package org.obredor.maven.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.repository.internal.DefaultArtifactDescriptorReader;
import org.apache.maven.repository.internal.DefaultVersionRangeResolver;
import org.apache.maven.repository.internal.DefaultVersionResolver;
import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.connector.async.AsyncRepositoryConnectorFactory;
import org.sonatype.aether.connector.file.FileRepositoryConnectorFactory;
import org.sonatype.aether.impl.ArtifactDescriptorReader;
import org.sonatype.aether.impl.VersionRangeResolver;
import org.sonatype.aether.impl.VersionResolver;
import org.sonatype.aether.impl.internal.DefaultServiceLocator;
import org.sonatype.aether.repository.LocalRepository;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.resolution.ArtifactRequest;
import org.sonatype.aether.resolution.ArtifactResolutionException;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.resolution.VersionRangeRequest;
import org.sonatype.aether.resolution.VersionRangeResolutionException;
import org.sonatype.aether.resolution.VersionRangeResult;
import org.sonatype.aether.spi.connector.RepositoryConnectorFactory;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.aether.version.Version;

/**
 * Fetches a set of artifacts and copies them into a directory.
 */
@Mojo(name = "fetch")
public class FetchMojo extends AbstractMojo {

    /** The list of artifact coordinates to resolve. */
    @Parameter(required = true)
    private List<String> artifacts;

    /** The folder to copy the fetched artifacts to. */
    @Parameter(required = true)
    private File workDir;

    /** The file to copy the fetch results to. */
    @Parameter(required = true)
    private String fetchResultsLogFile;

    /** The contents of the log file, full output of fetched artifacts or only maven artifact string. */
    @Parameter
    private String fetchResultsLogType;

    /** The repositories to get artifacts from. */
    @Parameter
    private List<Repository> repositories;

    /** The default repositories to get artifacts from. */
    @Parameter(defaultValue = "${project.remoteProjectRepositories}", readonly = true)
    private List<RemoteRepository> defaultRepos;


    /**
     * {@inheritDoc}
     */
    public void execute() throws MojoExecutionException {

        // Starts as an empty list, but when no repositories are configured the whole variable is
        // replaced by the project's own remote repositories.
        List<RemoteRepository> projectRepos = new ArrayList<>();

        // Configured repositories replace the project defaults entirely; they are not added
        // alongside them.
        if (repositories == null || repositories.size() == 0) {
            projectRepos = defaultRepos;
        } else {
            // Each configured Repository becomes an Aether RemoteRepository built from its id,
            // type and url, in configuration order.
            for (Repository repository : repositories)
                projectRepos.add(new RemoteRepository(repository.getId(), repository.getType(), repository.getUrl()));
        }

        // Read requested artifacts.
        List<ArtifactRequest> artifactRequests = getArtifactsRequests(projectRepos);


        // Create a repository system
        RepositorySystem repoSystem;
        // Any failure while assembling the locator services is reported as a
        // MojoExecutionException, which fails the build.
        try {
            repoSystem = getRepositorySystem();
        } catch (Exception e) {
            throw new MojoExecutionException("Could not resolve any Maven repositories, check your local Maven configuration.");
        }

        // Get a session object for the repository system.
        RepositorySystemSession session = newRepositorySession(repoSystem);

        // Download the artifacts to the working directory.
        List<ArtifactResult> artifactResults = resolveArtifactsRequests(artifactRequests, repoSystem, session);

        // Write the fetch results out to a log file.
        StringBuilder fetchResultsLog = new StringBuilder();
        // With a null or empty result list nothing is appended, yet the results file below is
        // still written, holding an empty string.
        if (artifactResults != null && artifactResults.size() > 0) {

            getLog().info("Fetched the following Maven Artifacts to " + workDir + ":");
            for (ArtifactResult artifactResult : artifactResults) {

                // The log type is matched case-insensitively; a null or unrecognised value writes
                // nothing to the file, but every result is still logged to the Maven console.
                if ("artifact".equalsIgnoreCase(fetchResultsLogType)) {

                    // Only plain jars without a classifier are listed; for example a resolved
                    // org.x:lib:jar:sources:1.0 is skipped, while org.x:lib:1.2 adds the line
                    // "org.x:lib:1.2".
                    if ("".equalsIgnoreCase(artifactResult.getArtifact().getClassifier()) &&
                        "jar".equalsIgnoreCase(artifactResult.getArtifact().getExtension()))
                    {
                        fetchResultsLog.append(artifactResult.getArtifact().getGroupId()).append(":");
                        fetchResultsLog.append(artifactResult.getArtifact().getArtifactId());
                        fetchResultsLog.append(":").append(artifactResult.getArtifact().getVersion()).append("\n");
                    }
                }
                else if ("full".equalsIgnoreCase(fetchResultsLogType)) {
                    fetchResultsLog.append(artifactResult.toString()).append("\n");
                }

                getLog().info(artifactResult.toString());
            }
        }

        // fetchResultsLogFile is resolved against workDir, so a relative path such as
        // logs/fetch.txt lands in workDir/logs/fetch.txt.
        File resultsFile = new File(workDir, fetchResultsLogFile);
        try
        {
            // Commons IO creates missing parent directories and overwrites any existing file.
            FileUtils.writeStringToFile(resultsFile, fetchResultsLog.toString(), "UTF-8");
        } catch (IOException e) {
            throw new MojoExecutionException("Could not write to fetch results log file " +
                                             resultsFile + ". Check if path and permission settings.");
        }
    }

    /**
     * Resolves every request in one call; if any request cannot be resolved Aether throws
     * ArtifactResolutionException, so one bad coordinate fails the whole goal.
     */
    private List<ArtifactResult> resolveArtifactsRequests(List<ArtifactRequest> artifactRequests, RepositorySystem repoSystem, RepositorySystemSession session) throws MojoExecutionException {
        try {
            return repoSystem.resolveArtifacts(session, artifactRequests);
        } catch (ArtifactResolutionException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
        catch (NullPointerException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    private List<ArtifactRequest> getArtifactsRequests(List<RemoteRepository> projectRepos) throws MojoExecutionException {

        List<ArtifactRequest> artifactRequests = new ArrayList<>();

        for (String coords : artifacts)
        {

            String groupId;
            String artifactId;
            String extension;
            String classifier;
            String version;

            try {
                // Groups used: 1 groupId, 2 artifactId, 4 extension, 6 classifier, 7 version. For
                // "org.x:lib:zip:bin:[1.0,2.0)" this gives org.x, lib, zip, bin and "[1.0,2.0)";
                // for "org.x:lib:1.0" groups 4 and 6 are null.
                Pattern p = Pattern.compile("([^: ]+):([^: ]+)(:([^: ]*)(:([^: ]+))?)?:([^: ]+)");
                Matcher m = p.matcher(coords);
                if (!m.matches()) {
                    throw new MojoExecutionException("Bad artifact coordinates " + coords
                        + ", expected format is <groupId>:<artifactId>[:<extension>[:<classifier>]]:<version>");
                }
                groupId = m.group(1);
                artifactId = m.group(2);
                // Null or empty parts fall back: "org.x:lib::1.0" matches with an empty group 4,
                // so its extension becomes jar.
                extension = get(m.group(4), "jar");
                classifier = get(m.group(6), "");
                version = m.group(7);
            }
            catch (Exception e) {
                throw new MojoExecutionException("Bad artifact coordinates " + coords
                    + ", expected format is <groupId>:<artifactId>[:<extension>[:<classifier>]]:<version>");
            }

            // Not a maven version range.
            if (!version.contains("[")
                    && !version.contains("]")
                    && !version.contains("(")
                    && !version.contains(")"))
            {
                // Aether parses the original coordinate string itself here, so the groups
                // extracted above are unused on this path.
                Artifact artifact = new DefaultArtifact(coords, null);
                addArtifact(artifactRequests, artifact, projectRepos);
            }
            // Maven version range.
            else {
                try {
                    // A range expands into one request per version found in the repositories; if
                    // [1.0,2.0) matches 1.0, 1.1 and 1.5, three requests are added with the parsed
                    // extension and classifier.
                    List<String> versionRange = readVersions(groupId, artifactId, version, projectRepos);
                    for (String singleVersion : versionRange) {
                        Artifact artifact = new DefaultArtifact(groupId, artifactId, classifier, extension, singleVersion);
                        addArtifact(artifactRequests, artifact, projectRepos);
                    }
                } catch (Exception e) {
                    // Any failure during range lookup, including the RuntimeException that
                    // readVersions throws, is reported with this generic message.
                    throw new MojoExecutionException("Artifact version is not configured correctly, must either be in form x.y or [x,).");
                }
            }
        }
        return artifactRequests;
    }

    private static String get(String value, String defaultValue)
    {
        // Treats both null and empty as absent, for example get("", "jar") returns "jar".
        return (value != null && value.length() > 0) ? value : defaultValue;
    }

    private void addArtifact(List<ArtifactRequest> artifactRequests, Artifact artifact, List<RemoteRepository> projectRepos) {
        ArtifactRequest artifactRequest = new ArtifactRequest();
        artifactRequest.setArtifact(artifact);
        // Every request shares the same repository list instance.
        artifactRequest.setRepositories(projectRepos);
        artifactRequests.add(artifactRequest);
    }

    /**
     * Builds its own repository system and session on each call, both using workDir as the local
     * repository. The range is looked up for groupId:artifactId only, so the extension and
     * classifier play no part in which versions are found.
     */
    public List<String> readVersions(String groupId, String artifactId, String versionRange, List<RemoteRepository> projectRepos)
    {
        RepositorySystem rs = getRepositorySystem();
        RepositorySystemSession session = newRepositorySession(rs);
        Artifact artifact = new DefaultArtifact( groupId+ ":" + artifactId + ":"+versionRange );

        VersionRangeRequest rangeRequest = new VersionRangeRequest();
        rangeRequest.setArtifact( artifact );
        rangeRequest.setRepositories(projectRepos);

        try
        {
            VersionRangeResult rangeResult = rs.resolveVersionRange( session, rangeRequest );
            List<String> versionStrings = new ArrayList<>();
            for (Version version : rangeResult.getVersions()) {
                // Versions are returned as their string form, ready to be used as single versions
                // in new artifacts.
                versionStrings.add(version.toString());
            }
            return versionStrings;
        }
        catch ( VersionRangeResolutionException e )
        {
            // Wrapped unchecked so the caller's catch-all can turn it into a build failure.
            throw new RuntimeException( e );
        }
    }

    /**
     * Add more services to default service locator before actual
     * repository system is instantiated. Do nothing by default
     * 
     * @param locator locator to register additional services with
     */
    private void customizeRepositorySystemServiceLocator(DefaultServiceLocator locator) {

    }

    /**
     * Configure Maven session. Do nothing by default.
     */
    protected void customizeMavenSession(MavenRepositorySystemSession session) {

    }

    private RepositorySystem getRepositorySystem()
    {
        DefaultServiceLocator locator = new DefaultServiceLocator();
        // addService registers both connector factories side by side, the async one for remote
        // transports and the file one for file-based repositories, while setService below makes
        // each resolver the sole implementation.
        locator.addService( RepositoryConnectorFactory.class, AsyncRepositoryConnectorFactory.class );
        locator.addService(RepositoryConnectorFactory.class, FileRepositoryConnectorFactory.class);
        locator.setService(VersionResolver.class, DefaultVersionResolver.class);
        locator.setService(VersionRangeResolver.class, DefaultVersionRangeResolver.class);
        locator.setService(ArtifactDescriptorReader.class, DefaultArtifactDescriptorReader.class);

        // Runs after the defaults are registered, so a setService call here would replace them
        // before the system is built.
        customizeRepositorySystemServiceLocator(locator);

        // The locator builds the RepositorySystem from the services registered above, so they must
        // all be in place before this call.
        return locator.getService(RepositorySystem.class);
    }

    private RepositorySystemSession newRepositorySession(RepositorySystem rs) {
        MavenRepositorySystemSession session = new MavenRepositorySystemSession();
        // Each call creates an independent session, but all of them point at workDir as their
        // local repository.
        session.setLocalRepositoryManager(rs.newLocalRepositoryManager(new LocalRepository(workDir)));
        // Runs after the local repository is set, so an override can adjust the session but sees
        // workDir already in place.
        customizeMavenSession(session);

        return session;
    }
}

package org.obredor.maven.plugin;

/**
 * A remote repository to fetch artifacts from, as configured under the goal's
 * {@code <repositories>}.
 */
public class Repository {

    /** The repository's id. */
    private String id;

    /** The repository's URL, {@code http://} or {@code file:}. */
    private String url;

    /** The repository's content type; {@code default} is the Maven 2 layout. */
    private String type = "default";

    /**
     * @return the repository's id
     */
    public String getId() {
        // There are no setters; the fields are filled by name through reflection, so renaming a
        // field changes its configuration element.
        return id;
    }

    /**
     * @return the repository's URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the repository's content type
     */
    public String getType() {
        return type;
    }
}

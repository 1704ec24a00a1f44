/*
 * Wraps a URL string together with its JGit URIish parse, giving access to the protocol, host,
 * path and a numeric ID held in the host part. Parsing happens once in parse, which every factory
 * goes through, and a syntax error becomes a GxException. Equality and hashing use only the
 * original string, so two spellings of the same location are different values. A scheme of "file",
 * or no scheme at all, marks the URL as a local path.
 */
package org.tmatesoft.git.util;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.transport.URIish;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public class GxUrl implements Serializable {

    /**
     * Compared by identity in isSelfUrl, so a separately parsed "." is not the self URL.
     */
    public static final GxUrl SELF_URL = parse(".");

    public static final String PROTOCOL_SEPARATOR = "://";
    public static final String FILE_PROTOCOL = "file";

    @NotNull private final String url;
    @NotNull private final URIish uri;

    @NotNull
    public static GxUrl fromPath(@NotNull Path path) {
        return GxUrl.parse(path.toAbsolutePath().toString());
    }

    @NotNull
    public static GxUrl fromId(@NotNull String protocol, int id) throws GxException {
        return parse(protocol + PROTOCOL_SEPARATOR + id);
    }

    @NotNull
    public static GxUrl parse(@NotNull String url) throws GxException {
        return new GxUrl(url, parseUri(url));
    }

    @NotNull
    private static URIish parseUri(@NotNull String url) {
        try {
            return new URIish(url);
        } catch (URISyntaxException e) {
            throw new GxException(e, "Malformed URL: %s", url);
        }
    }

    public boolean isSelfUrl() {
        return this == SELF_URL;
    }

    private GxUrl(@NotNull String url, @NotNull URIish uri) {
        this.url = url;
        this.uri = uri;
    }

    @Nullable
    public String getProtocol() {
        return uri.getScheme();
    }

    public boolean matchesProtocol(@NotNull String expectedProtocol) {
        final String actualProtocol = getProtocol();
        // equalsIgnoreCase returns false for a null scheme, so a URL without a protocol never
        // matches.
        if (!expectedProtocol.equalsIgnoreCase(actualProtocol)) {
            return false;
        }

        return true;
    }

    @NotNull
    public GxUrl assertProtocol(@NotNull String expectedProtocol) {
        if (matchesProtocol(expectedProtocol)) {
            return this;
        }
        throw new GxException("'%s' has unexpected protocol, expected protocol: %s", toString(), expectedProtocol);
    }

    @Nullable
    public String getHost() {
        return uri.getHost();
    }

    /**
     * Returns -1 when there is no host or the host is not an int; a host of "-1" therefore cannot
     * be told apart from having no ID.
     */
    public int getId() {
        return parseId(uri.getHost());
    }

    public int getValidId() {
        final int id = getId();
        if (id == -1) {
            throw new GxException("Failed to extract valid ID from '%s'", toString());
        }

        return id;
    }

    public boolean isId() {
        return getId() != -1;
    }

    private static int parseId(@Nullable String string) {
        if (string == null) {
            return -1;
        }

        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Nullable
    public String getPath() {
        return uri.getPath();
    }

    @Nullable
    protected String getEncodedPath() {
        // Unlike getPath, returns the path with its percent-escapes still in place, as URIish
        // keeps them.
        return uri.getRawPath();
    }

    @Nullable
    protected Path getLocalPathOrNull() {
        // a URL without protocol is treated as a local path
        final String protocol = getProtocol();
        // A "FILE" scheme is accepted too, since the comparison ignores case.
        if (protocol != null && !FILE_PROTOCOL.equalsIgnoreCase(protocol)) {
            return null;
        }

        final String path = getPath();
        if (path != null) {
            return Paths.get(path);
        }

        return null;
    }

    /**
     * Prefer using {@link GxUrl#getLocalPathOrNull()} that doesn't throw exceptions.
     */
    @Deprecated
    @NotNull
    public Path getLocalPath() {
        final Path localPath = getLocalPathOrNull();
        if (localPath == null) {
            throw new GxException("Failed to extract local path from '%s'", toString());
        }

        return localPath;
    }

    public boolean isLocalPath() {
        return getLocalPathOrNull() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxUrl)) return false;
        GxUrl other = (GxUrl) o;
        // Only the original text is compared; the URIish is derived from it.
        return url.equals(other.url);
    }

    @Override
    public String toString() {
        return url;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

}

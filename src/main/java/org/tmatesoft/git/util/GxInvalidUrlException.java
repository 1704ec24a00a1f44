/*
 * Signals a URL that could not be accepted, keeping the rejected URL available to callers along
 * with an optional cause.
 */
package org.tmatesoft.git.util;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

public class GxInvalidUrlException extends GxException {

    @NotNull
    private final String url;

    public GxInvalidUrlException(@NotNull String url){
        super("Invalid URL: %s", url);
        this.url = url;
    }

    public GxInvalidUrlException(@NotNull Throwable cause, @NotNull String url) {
        super(cause, "Invalid URL: %s", url);
        this.url = url;
    }

    @NotNull
    public String getUrl() {
        // Returns the URL exactly as given to the constructor.
        return url;
    }
}

package org.tmatesoft.git.event;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.util.GxUrl;

/**
 * Published to the caller's progress monitor once a batch of refs is updated; it carries the deltas
 * that succeeded.
 */
public class GxRefsUpdatedEvent {
    @NotNull
    private final GxUrl url;
    @NotNull
    private final String displayName;
    @NotNull
    private final List<GxRefDelta> refDeltas;

    public GxRefsUpdatedEvent(@NotNull GxUrl url, @NotNull String displayName, @NotNull List<GxRefDelta> refDeltas) {
        this.url = url;
        this.displayName = displayName;
        this.refDeltas = refDeltas;
    }

    @NotNull
    public GxUrl getUrl() {
        return url;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public List<GxRefDelta> getRefDeltas() {
        return refDeltas;
    }
}

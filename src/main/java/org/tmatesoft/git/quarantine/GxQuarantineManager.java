package org.tmatesoft.git.quarantine;

import java.nio.file.Path;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefDelta;

/**
 * Brings objects received into a quarantine (an object directory such as git's receive-pack hands
 * a pre-receive hook in GIT_QUARANTINE_PATH) or a pack file into the repository, so the refs of
 * the deltas can be moved to their new ids.
 */
public interface GxQuarantineManager {

    void moveQuarantineObjects(@NotNull Collection<GxRefDelta> refDeltas, @NotNull String quarantinePath);

    void moveQuarantineObjectsFromPackFile(@NotNull Collection<GxRefDelta> refDeltas, @NotNull Path packFile);
}

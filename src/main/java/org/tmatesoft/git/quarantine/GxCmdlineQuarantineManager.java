/*
 * Brings quarantined objects into a repository by running git commands built from the repository's
 * createCommand. For a quarantine directory, revision lines built from the deltas go to the stdin
 * of pack-objects, which runs with the quarantine as an alternate object directory. Its pack is
 * piped through pipe(url) into index-pack. For a pack file, the file is fed straight to index-pack
 * with --fix-thin. Any IOException is rethrown as GxException.
 */
package org.tmatesoft.git.quarantine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.cmdline.GxCmdlineRepository;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

/**
 * Moves quarantined objects through the git executable: the objects the deltas need are packed
 * with the quarantine as an alternate and indexed into the repository.
 */
public class GxCmdlineQuarantineManager implements GxQuarantineManager {
    @NotNull
    private final GxCmdlineRepository repository;
    @NotNull
    private final GxUrl url;

    public GxCmdlineQuarantineManager(@NotNull GxCmdlineRepository repository, @NotNull GxUrl url) {
        this.repository = repository;
        this.url = url;
    }

    @Override
    public void moveQuarantineObjects(@NotNull Collection<GxRefDelta> refDeltas, @NotNull String quarantinePath) {
        final Path quarantine = Paths.get(quarantinePath);
        // The directory check fails fast with GxException before any git command starts.
        if (!Files.isDirectory(quarantine)) {
            throw new GxException("Quarantine path does not exist: %s", quarantinePath);
        }
        // pack-objects --revs reads the new ids to include and the old ids (^id) to exclude.
        final StringBuilder revisions = new StringBuilder();
        // Exclusions alone select nothing to pack, so this flag records whether at least one new
        // id was written.
        boolean hasNewObjects = false;
        for (GxRefDelta refDelta : refDeltas) {
            // A zero new id is a deletion and adds no objects. For a delta from A to B the input
            // is "B\n^A\n", so only objects reachable from B but not from A are packed.
            if (!ObjectId.zeroId().equals(refDelta.getNewObjectId())) {
                revisions.append(refDelta.getNewObjectId().name()).append('\n');
                hasNewObjects = true;
            }
            if (!ObjectId.zeroId().equals(refDelta.getOldObjectId())) {
                revisions.append('^').append(refDelta.getOldObjectId().name()).append('\n');
            }
        }
        // When every delta is a deletion, no git process runs.
        if (!hasNewObjects) {
            return;
        }
        repository.createCommand()
                .alternate(quarantine)
                .command("pack-objects", "--revs", "--stdout")
                .pipe(url)
                .command("index-pack", "--stdin")
                .call(new ByteArrayInputStream(GxUtil.encode(revisions.toString())), GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
    }

    @Override
    public void moveQuarantineObjectsFromPackFile(@NotNull Collection<GxRefDelta> refDeltas, @NotNull Path packFile) {
        try (InputStream in = Files.newInputStream(packFile)) {
            // --fix-thin lets index-pack complete a thin pack with base objects already in the
            // repository.
            repository.createCommand()
                    .command("index-pack", "--stdin", "--fix-thin")
                    .call(in, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
        } catch (IOException e) {
            // This catches the IOException from opening or closing the pack file stream.
            throw GxException.wrap(e);
        }
    }
}

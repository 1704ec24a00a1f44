/*
 * Ties together a URL, a display name, an open JGit Repository and a quarantine manager, and adds
 * ref reading and writing on top of them. Writes go through GxRefUpdate: newRefUpdate() builds one
 * from a ref name or a GxRefDelta, and updateRef() or deleteRef() run it with failOnError set, so
 * failures throw. Reads go through Repository.resolve() or the ref database. checkExpectedRefs()
 * compares live refs against an earlier snapshot. The instance owns the Repository and releases it
 * in close(). Walkers, readers and inserters are created fresh on every call.
 */
package org.tmatesoft.git.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.quarantine.GxQuarantineManager;
import org.tmatesoft.git.ref.GxBatchRefUpdate;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;

public class GxGitRepository implements AutoCloseable {
    @NotNull private final GxUrl url;
    @NotNull private final String displayName;
    @NotNull private final Repository repository;
    @NotNull private final GxQuarantineManager quarantineManager;

    public GxGitRepository(
            @NotNull GxUrl url,
            @NotNull String displayName,
            @NotNull Repository repository,
            @NotNull GxQuarantineManager quarantineManager
    ) {
        this.url = url;
        this.displayName = displayName;
        this.repository = repository;
        this.quarantineManager = quarantineManager;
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
    public Repository getRepository() {
        return repository;
    }

    public void moveQuarantineObjects(
            @NotNull Collection<GxRefDelta> refDeltas,
            @Nullable String quarantinePath
    ) {
        // A null quarantine path means nothing was quarantined, so the call does nothing.
        if (null != quarantinePath) {
            quarantineManager.moveQuarantineObjects(refDeltas, quarantinePath);
        }
    }

    public void moveQuarantineObjectsFromPackFile(@NotNull Collection<GxRefDelta> refDeltas, @NotNull Path packFile) {
        quarantineManager.moveQuarantineObjectsFromPackFile(refDeltas, packFile);
    }

    public void createOnFileSystem(final boolean bare) {
        try {
            repository.create(bare);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists() {
        // Checks only that the object database exists, not the refs or the config.
        return getRepository().getObjectDatabase().exists();
    }

    @NotNull
    public GxBatchRefUpdate newBatchRefUpdate(@NotNull List<GxRefDelta> refUpdates) {
        return new GxBatchRefUpdate(this, refUpdates);
    }

    @NotNull
    public GxRefUpdate newRefUpdate(@NotNull final GxRefDelta delta) throws GxException {
        final GxRefUpdate update = newRefUpdate(delta.getRefName());
        // JGit compares this id with the ref's current value before applying the change.
        update.setExpectedOldObjectId(delta.getOldObjectId());
        if (delta.isDeletion()) {
            // A null target makes GxRefUpdate.run() take its delete branch.
            update.setNewObjectId(null);
        } else {
            update.setNewObjectId(delta.getNewObjectId());
        }
        return update;
    }

    @NotNull
    public GxRefUpdate newRefUpdate(@NotNull String ref) throws GxException {
        try {
            // The second argument asks JGit to detach a symbolic ref, so a symbolic ref such as
            // HEAD is rewritten itself instead of the ref it points to.
            return new GxRefUpdate(repository.updateRef(ref, true));
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Runs with failOnError set, so any status outside the accepted set throws instead of
     * returning.
     */
    public GxRefUpdate.Result updateRef(@NotNull String refName, @NotNull ObjectId objectId, @Nullable ObjectId expectedObjectId) throws GxException {
        return newRefUpdate(refName)
            .setNewObjectId(objectId)
            .setExpectedOldObjectId(expectedObjectId)
            .run(true);
    }

    public GxRefUpdate.Result deleteRef(@NotNull final String refName, @Nullable final ObjectId expectedObjectId) throws GxException {
        // The name is resolved first so that deleting an absent ref is not treated as a failure.
        ObjectId currentObjectId = resolve(refName);

        if (currentObjectId == null) {
            // non-existent ref can always be deleted
            return new GxRefUpdate.Result(
                refName,
                ObjectId.zeroId(),
                ObjectId.zeroId(),
                RefUpdate.Result.NOT_ATTEMPTED,
                EnumSet.of(RefUpdate.Result.NOT_ATTEMPTED)
            );
        }

        return newRefUpdate(refName)
            .setNewObjectId(null)
            .setExpectedOldObjectId(expectedObjectId)
            .run(true);
    }

    @Nullable
    public String resolveRefName(@NotNull String ref) {
        try {
            // findRef() accepts a short name and returns the full one. For example, "master" can
            // resolve to "refs/heads/master".
            Ref resolvedRef = repository.findRef(ref);
            if (resolvedRef == null) {
                return null;
            }
            return resolvedRef.getName();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @Nullable
    public ObjectId resolve(@NotNull String ref) throws GxException {
        try {
            // Repository.resolve() also accepts revision expressions, such as "HEAD~1", not only
            // ref names.
            return repository.resolve(ref);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    public ObjectId resolveOrZero(@NotNull String ref) {
        final ObjectId objectId = resolve(ref);

        if (objectId == null) {
            return ObjectId.zeroId();
        }

        return objectId;
    }

    @NotNull
    public GxRefMap resolveAllRefs() throws GxException {
        // Only refs under "refs/" are included, so a top-level ref such as HEAD is left out.
        return resolveRefs("refs/");
    }

    @NotNull
    public GxRefMap resolveRefs(@NotNull String prefix) throws GxException {
        try {
            return GxRefMap.create(repository.getRefDatabase().getRefs(prefix));
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    public Collection<String> getRefs() throws GxException {
        return getRefs("refs/");
    }

    @NotNull
    public Collection<String> getRefs(@NotNull String prefix) throws GxException {
        try {
            return repository.getRefDatabase().getRefs(prefix).values()
                    .stream()
                    .map(Ref::getName)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Throws on the first delta whose ref no longer matches the snapshot. Refs that are absent on
     * both sides compare as zero against zero and pass. Refs not named in the deltas are never
     * checked.
     */
    public void checkExpectedRefs(@NotNull GxRefMap originalRefs, @NotNull List<GxRefDelta> refDeltas) {
        for (GxRefDelta update : refDeltas) {
            ObjectId actualObjectId = resolve(update.getRefName());
            actualObjectId = actualObjectId == null ? ObjectId.zeroId() : actualObjectId;
            final ObjectId expectedObjectId = originalRefs.getObjectIdOrZero(update.getRefName());
            if (!actualObjectId.equals(expectedObjectId)) {
                throw new GxException(
                        "Ref %s updated externally",
                        update.getRefName()
                );
            }
        }
    }

    public Git git() {
        return new Git(repository);
    }

    public RevWalk newRevWalk() {
        return new RevWalk(repository);
    }

    public TreeWalk newTreeWalk() {
        return new TreeWalk(repository);
    }

    public ObjectReader newObjectReader() {
        return repository.newObjectReader();
    }

    public ObjectInserter newObjectInserter() {
        return repository.newObjectInserter();
    }

    @Override
    public void close() {
        // Releases the wrapped Repository.
        repository.close();
    }
}

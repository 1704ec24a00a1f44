/*
 * Wraps a JGit RefUpdate so that one ref can be set to a new object or deleted, and reports the
 * outcome as a Result. The constructor turns force on. The target id is kept in this class, not in
 * the JGit update, until run() is called. run() chooses delete() when the id is null or zero and
 * forceUpdate() otherwise. It pairs the JGit status with the set of statuses that count as success
 * for that branch, and keeps the Result for getResult(). Passing failOnError makes run() throw
 * when the status falls outside that set.
 */
package org.tmatesoft.git.ref;

import java.io.IOException;
import java.io.Serializable;
import java.util.EnumSet;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.transport.PushCertificate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public class GxRefUpdate {
    @NotNull
    private final RefUpdate update;
    @Nullable
    private ObjectId newObjectId;
    /**
     * Null until run() finishes. It then holds the most recent outcome, even when run() went on to
     * throw.
     */
    private Result result;

    public GxRefUpdate(@NotNull RefUpdate update) {
        this.update = update;
        this.result = null;
        // Force starts enabled. The update branch of run() calls forceUpdate() whatever this flag
        // says.
        setForceUpdate(true);
    }

    public GxRefUpdate setDetachingSymbolicRef() {
        update.setDetachingSymbolicRef();
        return this;
    }

    public ObjectId getExpectedOldObjectId() {
        return this.update.getExpectedOldObjectId();
    }

    public GxRefUpdate setExpectedOldObjectId(AnyObjectId id) {
        this.update.setExpectedOldObjectId(id);
        return this;
    }

    public boolean isForceUpdate() {
        return this.update.isForceUpdate();
    }

    public GxRefUpdate setForceUpdate(boolean force) {
        this.update.setForceUpdate(force);
        return this;
    }

    public PersonIdent getRefLogIdent() {
        return this.update.getRefLogIdent();
    }

    public GxRefUpdate setRefLogIdent(PersonIdent pi) {
        this.update.setRefLogIdent(pi);
        return this;
    }

    public String getRefLogMessage() {
        return this.update.getRefLogMessage();
    }

    public GxRefUpdate setRefLogMessage(String msg, boolean appendStatus) {
        this.update.setRefLogMessage(msg, appendStatus);
        return this;
    }

    public GxRefUpdate disableRefLog() {
        this.update.disableRefLog();
        return this;
    }

    public ObjectId getOldObjectId() {
        return this.update.getOldObjectId();
    }

    public GxRefUpdate setPushCertificate(PushCertificate cert) {
        update.setPushCertificate(cert);
        return this;
    }

    public GxRefUpdate setCheckConflicting(boolean check) {
        update.setCheckConflicting(check);
        return this;
    }

    @Nullable
    public ObjectId getNewObjectId() {
        return this.newObjectId;
    }

    public GxRefUpdate setNewObjectId(@Nullable ObjectId id) {
        // Stores a copy, so later changes to a mutable id passed by the caller do not alter the
        // target. Null or the zero id both select deletion in run().
        this.newObjectId = id == null ? null : id.copy();
        return this;
    }

    @Nullable
    public Result getResult() {
        return this.result;
    }

    @NotNull
    public Result run(boolean failOnError) throws GxException {
        final Result result;
        // Reads the field once so that the branch test and the value passed to JGit agree.
        ObjectId newObjectId = this.newObjectId;

        // a null or zero newObjectId means delete, anything else means update
        if (newObjectId == null || ObjectId.zeroId().equals(newObjectId)) {
            try {
                final RefUpdate.Result actualResult = update.delete();
                // For a delete, only FORCED or NO_CHANGE count as success. Any other status, such
                // as a lock failure or rejection, makes the Result a failure.
                final EnumSet<RefUpdate.Result> expectedResults = EnumSet.of(
                        RefUpdate.Result.FORCED,
                        RefUpdate.Result.NO_CHANGE
                );
                // The zero id is recorded even when the field was null. This keeps
                // Result.newObjectId non-null and lets getErrorMessage() recognise a deletion.
                result = new Result(
                        update.getName(),
                        update.getOldObjectId(),
                        ObjectId.zeroId(),
                        actualResult,
                        expectedResults
                );
            } catch (IOException e) {
                throw GxException.wrap(e);
            }

        } else {
            // The target goes to JGit only here, just before forceUpdate(), because delete() does
            // not need it.
            update.setNewObjectId(newObjectId);

            try {
                final RefUpdate.Result actualResult = update.forceUpdate();
                // NEW covers a ref that did not exist before, and FAST_FORWARD and FORCED cover
                // moving an existing one.
                final EnumSet<RefUpdate.Result> expectedResults = EnumSet.of(
                        RefUpdate.Result.FAST_FORWARD,
                        RefUpdate.Result.NO_CHANGE,
                        RefUpdate.Result.NEW,
                        RefUpdate.Result.FORCED
                );
                result = new Result(
                        update.getName(),
                        update.getOldObjectId(),
                        this.newObjectId,
                        actualResult,
                        expectedResults
                );
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        }

        // Stored before the failure check, so callers that catch the exception can still inspect
        // the attempt through getResult().
        this.result = result;

        if (failOnError) {
            result.maybeThrowException();
        }

        return result;
    }

    /**
     * Immutable outcome of one ref change: the ref name, the old and new ids, the JGit status and
     * the statuses accepted as success.
     */
    public static class Result implements Serializable {
        @NotNull private final String ref;
        @Nullable private final ObjectId oldObjectId;
        @NotNull private final ObjectId newObjectId;
        private final RefUpdate.Result actualResult;
        private final EnumSet<RefUpdate.Result> expectedResults;

        public Result(
                @NotNull String ref,
                @Nullable ObjectId oldObjectId,
                @NotNull ObjectId newObjectId,
                RefUpdate.Result actualResult,
                EnumSet<RefUpdate.Result> expectedResults
        ) {
            this.ref = ref;
            this.oldObjectId = oldObjectId;
            this.newObjectId = newObjectId;
            this.actualResult = actualResult;
            this.expectedResults = expectedResults;
        }

        @NotNull
        public String getRef() {
            return ref;
        }

        @Nullable
        public ObjectId getOldObjectId() {
            return oldObjectId;
        }

        @NotNull
        public ObjectId getOldObjectIdOrZero() {
            // A null old id means the ref did not exist before, so it is reported as the zero id.
            return oldObjectId == null ? ObjectId.zeroId() : oldObjectId;
        }

        @NotNull
        public ObjectId getNewObjectId() {
            return newObjectId;
        }

        @NotNull
        public RefUpdate.Result getActualResult() {
            return actualResult;
        }

        @NotNull
        public EnumSet<RefUpdate.Result> getExpectedResults() {
            return expectedResults;
        }

        @NotNull
        public GxRefDelta toRefDelta() {
            // Builds a delta with the zero id standing for an absent ref on either side.
            return new GxRefDelta(ref, getOldObjectIdOrZero(), newObjectId);
        }

        public boolean isFailure() {
            // Success is plain set membership. For example, REJECTED after a delete is not in
            // {FORCED, NO_CHANGE}, so isFailure() is true.
            return !expectedResults.contains(actualResult);
        }

        public boolean isSuccessful() {
            return !isFailure();
        }

        @NotNull
        public String getErrorMessage() {
            // A zero new id marks a deletion. For example, deleting refs/heads/x with LOCK_FAILURE
            // gives "failed to delete ref 'refs/heads/x': LOCK_FAILURE".
            if (ObjectId.zeroId().equals(getNewObjectId())) {
                return GxUtil.format("failed to delete ref '%s': %s", ref, actualResult);
            } else {
                return GxUtil.format("failed to update ref '%s' to %s: %s", ref, getNewObjectId().name(), actualResult);
            }
        }

        public void maybeThrowException() {
            if (isFailure()) {
                // The method declares no throws clause, so GxException is unchecked here and
                // reaches the caller of run(true) directly.
                throw new GxException(getErrorMessage());
            }
        }
    }
}

/*
 * Applies JGit ref changes by running git: `update-ref` sets or deletes a ref, and `symbolic-ref`
 * links one. The reflog message is passed along when one is set. Locking does nothing, so tryLock
 * always lets JGit's update flow go ahead. A successful git run always reports FORCED, and a git
 * failure becomes an IOException.
 */
package org.tmatesoft.git.cmdline;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

class GxCmdlineRefUpdate extends RefUpdate {

    private final GxCmdlineRepository repository;
    private final boolean detach;

    protected GxCmdlineRefUpdate(GxCmdlineRepository repository, Ref ref, boolean detach) {
        super(ref);

        this.detach = detach;
        this.repository = repository;
    }

    @Override
    protected RefDatabase getRefDatabase() {
        // A new database is built on each call, sharing this update's repository.
        return new GxCmdlineRefDatabase(repository);
    }

    @Override
    protected Repository getRepository() {
        return repository;
    }

    @Override
    protected boolean tryLock(boolean deref) {
        // Locking is not implemented.
        return true;
    }

    @Override
    protected void unlock() {
        // TODO: Implement?
    }

    @Override
    protected Result doUpdate(Result desiredResult) throws IOException {
        // desiredResult is ignored; the result comes from the git run alone.
        return doUpdate(false);
    }

    @Override
    protected Result doDelete(Result desiredResult) throws IOException {
        return doUpdate(true);
    }

    @Override
    protected Result doLink(String target) throws IOException {
        GxGitCommand command = repository.createCommand().command("symbolic-ref");

        String refLogMessage = getRefLogMessage();
        if (refLogMessage != null && refLogMessage.length() > 0) {
            command.command("-m", refLogMessage);
        }

        // The named ref itself becomes symbolic, as with JGit's RefUpdate.link.
        command.command(getName(), target);

        try {
            // The input is empty and git's output and errors are discarded. Only an exception
            // tells success from failure.
            command.call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
            return Result.FORCED;
        } catch (GxException e) {
            throw new IOException(e);
        }
    }

    private Result doUpdate(boolean delete) throws IOException {
        GxGitCommand command = repository.createCommand().command("update-ref");

        String refLogMessage = getRefLogMessage();
        if (refLogMessage != null && refLogMessage.length() > 0) {
            command.command("-m", refLogMessage);
        }

        if (detach) {
            // `--no-deref` makes git change the named ref itself, even when it is symbolic.
            command.command("--no-deref");
        }

        // The command takes the form `update-ref -d <name> [old]` to delete, or `update-ref <name>
        // <new> [old]` to set.
        if (delete) {
            command.command("-d", getName());
        } else {
            command.command(getName(), getNewObjectId().name());
        }

        ObjectId expectedOldObjectId = getExpectedOldObjectId();
        if (expectedOldObjectId != null) {
            // An expected old id, given as the last argument, has git check the ref's current
            // value before changing it. A mismatch makes git fail, which is rethrown as an
            // IOException.
            command.command(expectedOldObjectId.name());
        }

        try {
            command.call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
            return Result.FORCED;
        } catch (GxException e) {
            throw new IOException(e);
        }
    }

}

/*
 * A command-line repository that writes blobs, trees and commits through three
 * GxCmdlineHashObjectCommand helpers, one per type, and uses the inherited insert for any other
 * type. The helpers are started together with the other batch commands and closed when the
 * repository closes. Symbolic-ref checks run git symbolic-ref -q, where exit code 1 counts as a
 * normal answer rather than a failure.
 */
package org.tmatesoft.git.cmdline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;

public class GxOptimizedCmdlineRepository extends GxBatchReadCmdlineRepository {

    private final GxCmdlineHashObjectCommand hashBlobCommand;
    private final GxCmdlineHashObjectCommand hashTreeCommand;
    private final GxCmdlineHashObjectCommand hashCommitCommand;

    public GxOptimizedCmdlineRepository(BaseRepositoryBuilder<?,?> repositoryBuilder, GxUrl url,
                                        Supplier<GxGitCommand> gitCommandFactory, Supplier<Path> tempFileFactory) {
        super(repositoryBuilder, url, gitCommandFactory, tempFileFactory);

        this.hashBlobCommand = new GxCmdlineHashObjectCommand(this, Constants.OBJ_BLOB, tempFileFactory);
        this.hashCommitCommand = new GxCmdlineHashObjectCommand(this, Constants.OBJ_COMMIT, tempFileFactory);
        this.hashTreeCommand = new GxCmdlineHashObjectCommand(this, Constants.OBJ_TREE, tempFileFactory);
    }

    @Override
    public void startBatchCommands()  {
        super.startBatchCommands();

        hashBlobCommand.ensureCommandRunning();
        hashCommitCommand.ensureCommandRunning();
        hashTreeCommand.ensureCommandRunning();
    }

    @Override
    public ObjectId insert(int objectType, InputStream input) throws IOException {
        // Inserting into a closed repository fails here, before any helper is used.
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");

        if (objectType == Constants.OBJ_BLOB) {
            return hashBlobCommand.call(input);
        }
        if (objectType == Constants.OBJ_TREE) {
            return hashTreeCommand.call(input);
        }
        if (objectType == Constants.OBJ_COMMIT) {
            return hashCommitCommand.call(input);
        }
        return super.insert(objectType, input);
    }

    @Override
    protected boolean isSymbolic(GxCmdlineGitRef ref) {
        // With -q, git symbolic-ref exits 1 quietly when the name is not a symbolic ref;
        // exitCodes(0, 1) keeps that from throwing, so only 0 means symbolic.
        int exitCode = createCommand()
                .command("symbolic-ref", "-q", ref.getName())
                .exitCodes(0, 1)
                .call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
        return exitCode == 0;
    }

    @Override
    protected GxCmdlineGitRef getSymbolicRefTarget(GxCmdlineGitRef ref) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int exitCode = createCommand()
                .command("symbolic-ref", "-q", ref.getName())
                .exitCodes(0, 1)
                .call(GxUtil.DUMMY_IN, buffer, GxUtil.DUMMY_OUT);
        // Exit code 1 means the ref is not symbolic, so it is its own target. Otherwise stdout
        // holds the target name, trimmed of its trailing newline, for example refs/heads/main for
        // HEAD.
        if (exitCode == 1) {
            return ref;
        }
        return new GxCmdlineGitRef(this, new String(buffer.toByteArray(), GxUtil.DEFAULT_ENCODING).trim(), ref.getCachedObjectId(), false);
    }

    @Override
    public void close() {
        // The helpers are closed in the finally block, so they are released even when the
        // superclass close throws.
        try {
            super.close();
        } finally {
            GxUtil.close(hashCommitCommand);
            GxUtil.close(hashTreeCommand);
            GxUtil.close(hashBlobCommand);
        }
    }
}

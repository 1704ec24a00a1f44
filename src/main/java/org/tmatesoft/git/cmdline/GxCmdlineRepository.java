/*
 * A JGit Repository that does every operation by starting git through the supplied command
 * factory; besides the open flag it keeps no state of its own. Reading an object runs `cat-file
 * -t` for its type and `cat-file -s` for a blob's size. It then returns either a streaming
 * GxCmdlineObjectLoader or a SmallObject holding the full content. The object, ref and config
 * databases are built anew on each getter call. After close, most methods fail their open-state
 * assertion.
 */
package org.tmatesoft.git.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.eclipse.jgit.attributes.AttributesNodeProvider;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.ReflogReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxExitCodeException;

public class GxCmdlineRepository extends Repository {

    /**
     * Used here only as the repository's identifier.
     */
    private final GxUrl url;
    /**
     * Each createCommand call takes a new command from this supplier.
     */
    private final Supplier<GxGitCommand> gitCommandFactory;
    private final AtomicBoolean isOpen;

    public GxCmdlineRepository(
            BaseRepositoryBuilder<?, ?> repositoryBuilder,
            GxUrl url,
            Supplier<GxGitCommand> gitCommandFactory,
            Supplier<Path> tempFileFactory)
    {
        super(repositoryBuilder);

        this.url = url;
        this.isOpen = new AtomicBoolean(true);
        this.gitCommandFactory = gitCommandFactory;
    }

    public GxGitCommand createCommand() {
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");
        return gitCommandFactory.get();
    }

    public int resolveObjectType(ObjectId objectId) throws IOException {
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");
        // A threshold of 0 makes any blob take the streaming path, so its content is not read.
        // Other types are still read in full by open.
        return open(objectId, ObjectReader.OBJ_ANY, 0).getType();
    }

    public ObjectLoader open(AnyObjectId objectId, int typeHint, int streamFileThreshold) throws IOException {
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");

        // This throws MissingObjectException when git cannot find the object.
        int type = resolveObjectType(objectId, typeHint);

        // A mismatched type hint fails before the size or content is requested.
        if (typeHint != ObjectReader.OBJ_ANY && typeHint != type) {
            throw new IncorrectObjectTypeException(objectId.copy(), typeHint);
        }

        // The size stays -1 for non-blobs, and the type check below keeps them off the streaming
        // path.
        long size = -1;
        if (type == Constants.OBJ_BLOB) {
            byte[] sizeBytes = createCommand()
                    .command("cat-file", "-s", objectId.name())
                    .call();
            String sizeString = new String(sizeBytes).trim();
            // Output that is not a number makes parseLong throw NumberFormatException.
            size = Long.parseLong(sizeString);
        }

        // Large blobs are streamed on demand; everything else is read fully.
        if (size >= streamFileThreshold && type == Constants.OBJ_BLOB) {
            // For example, with a 50 MiB threshold an 80 MiB blob gets a loader with no data,
            // while a 10 KiB blob is read into a SmallObject.
            GxCmdlineObjectLoader objectLoader = new GxCmdlineObjectLoader(this, objectId);
            objectLoader.setSize(size);
            objectLoader.setType(type);

            return objectLoader;
        } else {
            GxGitCommand catFileCommand = createCommand()
                    .command("cat-file", Constants.typeString(type), objectId.name());
            byte[] objectBytes = catFileCommand.call();

            return new ObjectLoader.SmallObject(type, objectBytes);
        }
    }

    public ObjectId insert(int objectType, InputStream input) throws IOException {
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");

        try {
            // `-w` stores the object read from the input stream, and git prints its id. The first
            // 40 bytes of that output are parsed as the id.
            byte[] output = createCommand()
                    .command("hash-object", "-t", Constants.typeString(objectType), "--stdin", "-w")
                    .call(input, GxUtil.DUMMY_OUT);

            return ObjectId.fromString(output, 0);
        } catch (GxException | InvalidObjectIdException e) {
            throw new IOException(e);
        }
    }

    @Override
    public RefUpdate updateRef(String ref, boolean detach) throws IOException {
        // The ref starts with no object id, the same as in GxCmdlineRefDatabase.newUpdate.
        GxCmdlineGitRef gitRef = new GxCmdlineGitRef(this, ref, null, false);
        return new GxCmdlineRefUpdate(this, gitRef, detach);
    }

    protected boolean isSymbolic(GxCmdlineGitRef ref) {
        // TODO: Implement?
        return false;
    }

    protected GxCmdlineGitRef getSymbolicRefTarget(GxCmdlineGitRef ref) {
        // TODO: Implement
        return ref;
    }

    protected boolean isOpen() {
        return isOpen.get();
    }

    @Override
    public void close() {
        try {
            // A second close fails this assertion, but the finally block still leaves the flag
            // false.
            GxUtil.assertCallState(isOpen::get, true, "Repository is closed");
            super.close();
        } finally {
            isOpen.set(false);
        }
    }

    @Override
    public void create(boolean bare) throws IOException {
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");

        // The command runs wherever the command factory's commands run. `--bare` is added only on
        // request, and output is discarded.
        GxGitCommand command = createCommand().command("init");
        if (bare) {
            command.command("--bare");
        }

        try {
            command.call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    @Override
    public ObjectDatabase getObjectDatabase() {
        // A new instance per call, holding only this repository.
        return new GxCmdlineObjectDatabase(this);
    }

    @Override
    public RefDatabase getRefDatabase() {
        // Each call gives a separate database, so closing one does not close another.
        return new GxCmdlineRefDatabase(this);
    }

    @Override
    public StoredConfig getConfig() {
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");

        // A fresh config is loaded on every call. An IOException from loading is rethrown
        // unchecked through GxException.wrap.
        GxCmdlineStoredConfig storedConfig = new GxCmdlineStoredConfig(this);
        try {
            storedConfig.load();
            return storedConfig;
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @Override
    public AttributesNodeProvider createAttributesNodeProvider() {
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");
        return new GxCmdlineAttributesNodeProvider();
    }

    @Override
    public void scanForRepoChanges() {
        // Only the open state is checked.
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");
        // TODO: Implement
    }

    @Override
    public void notifyIndexChanged(boolean internal) {
        // Only internal notifications check the open state; external ones are accepted even after
        // close.
        if (internal) {
            GxUtil.assertCallState(this::isOpen, true, "Repository is closed");
        }
        // TODO: Implement
    }

    @Override
    public String getIdentifier() {
        return url.toString();
    }

    @Override
    public ReflogReader getReflogReader(String refName) {
        GxUtil.assertCallState(this::isOpen, true, "Repository is closed");
        return new GxCmdlineRefLogReader();
    }

    @Override
    public FS getFS() {
        return FS.DETECTED;
    }

    protected int resolveObjectType(AnyObjectId objectId, int typeHint) throws IOException {
        try {
            // Maps the type name printed by `cat-file -t` to JGit's numeric constant. Any other
            // name raises an IOException.
            byte[] typeBytes = createCommand().command("cat-file", "-t", objectId.name()).call();
            String typeString = new String(typeBytes).trim();

            int type;
            if ("blob".equals(typeString)) {
                type = Constants.OBJ_BLOB;
            } else if ("commit".equals(typeString)) {
                type = Constants.OBJ_COMMIT;
            } else if ("tag".equals(typeString)) {
                type = Constants.OBJ_TAG;
            } else if ("tree".equals(typeString)) {
                type = Constants.OBJ_TREE;
            } else {
                throw new IOException("Object " + objectId.name() + " has incorrect or unsupported type: " + typeString);
            }

            return type;
        } catch (GxExitCodeException e) {
            // Only these two exact stderr texts, trailing newline included, count as a missing
            // object. Any other exit failure is rethrown unchanged.
            String stderr = e.getStderr();

            // A missing object is reported with the expected type when one was given.

            if (stderr != null && (stderr.equals("fatal: git cat-file: could not get object info\n") ||
                                   stderr.equals("fatal: git cat-file " + objectId.name() + ": bad file\n")))
            {
                if (typeHint == ObjectReader.OBJ_ANY) {
                    throw new MissingObjectException(objectId.copy(), JGitText.get().unknownObjectType2);
                } else {
                    throw new MissingObjectException(objectId.copy(), typeHint);
                }
            } else {
                throw e;
            }
        }
    }

}

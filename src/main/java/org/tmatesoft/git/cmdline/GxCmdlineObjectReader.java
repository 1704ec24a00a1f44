/*
 * A JGit ObjectReader backed by the git command line. Each query method first checks that both
 * this reader and its repository are open. Object loading is delegated to GxCmdlineRepository.open
 * with this reader's stream threshold, and abbreviation lookup runs `git rev-parse`. close only
 * marks this reader, and newReader gives an independent reader over the same repository.
 */
package org.tmatesoft.git.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.util.IO;
import org.tmatesoft.util.GxUtil;

class GxCmdlineObjectReader extends ObjectReader {

    private final GxCmdlineRepository repository;
    /**
     * Set false by close. Every query method checks it before doing any work.
     */
    private final AtomicBoolean isOpen;

    public GxCmdlineObjectReader(GxCmdlineRepository repository) {
        this.repository = repository;

        this.isOpen = new AtomicBoolean(true);

        // The threshold decides whether repository.open returns a streaming loader or the full
        // object bytes.
        setStreamFileThreshold(computeDefaultStreamThreshold());
    }

    @Override
    public ObjectReader newReader() {
        GxUtil.assertCallState(isOpen::get, true, "ObjectReader is closed");
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

        return new GxCmdlineObjectReader(repository);
    }

    @Override
    public Collection<ObjectId> resolve(AbbreviatedObjectId id) throws IOException {
        GxUtil.assertCallState(isOpen::get, true, "ObjectReader is closed");
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

        // `--disambiguate` makes git print the full id of each object whose name starts with the
        // abbreviation, one id per line.
        GxGitCommand command = repository
                .createCommand()
                .command("rev-parse", "--no-flags", "--disambiguate=" + id.name())
                .start(false, true, false);

        List<ObjectId> objectIds = new ArrayList<>();
        try (InputStream output = command.getOutput()) {
            // Holds one 40-character hex id.
            byte[] objectIdBuffer = new byte[Constants.OBJECT_ID_STRING_LENGTH];

            while (true) {
                int ch = output.read();
                if (ch < 0) {
                    break;
                } else if (ch == '\n') {
                    continue;
                }

                // The first character is already consumed, so the rest of the id is read into
                // position 1 onward.
                objectIdBuffer[0] = (byte)(ch & 0xFF);
                // Parsing stops where the output ends before the remaining 39 characters.
                int read = IO.readFully(output, objectIdBuffer, 1);
                if (read != objectIdBuffer.length - 1) {
                    break;
                }

                objectIds.add(ObjectId.fromString(objectIdBuffer, 0));
            }
        }

        try {
            // The exit status is checked only after the output is drained. Any failure here,
            // including git failing, surfaces as an IOException.
            command.awaitTermination();
        } catch (Throwable e) {
            throw new IOException(e);
        }

        return objectIds;
    }

    @Override
    public ObjectLoader open(AnyObjectId objectId, int typeHint) throws IOException {
        GxUtil.assertCallState(isOpen::get, true, "ObjectReader is closed");
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

        return repository.open(objectId, typeHint, getStreamFileThreshold());
    }

    @Override
    public Set<ObjectId> getShallowCommits() {
        GxUtil.assertCallState(isOpen::get, true, "ObjectReader is closed");
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

        // Shallow commits are never reported; the result is always empty.
        return Collections.emptySet();
    }

    @Override
    public void close() {
        isOpen.set(false);
    }

    /**
     * The threshold is a quarter of the maximum heap, capped at 2 GiB minus 1 MiB, then rounded up
     * to a whole MiB when above 5 MiB. With a maximum heap of 1,000,000,000 bytes, a quarter is
     * 250,000,000. That is 238.4 MiB, so it rounds up to 239 MiB, which is 250,609,664 bytes.
     */
    private static int computeDefaultStreamThreshold() {
        long mx = Runtime.getRuntime().maxMemory();
        int limit = (int) Math.min(mx / 4, (1L << 31) - (1 << 20));
        if (5 << 20 < limit && limit % (1 << 20) != 0) {
            limit = (limit / (1 << 20) + 1) << 20;
        }
        return limit;
    }

}

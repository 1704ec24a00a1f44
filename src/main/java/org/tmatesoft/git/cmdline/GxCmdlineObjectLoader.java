/*
 * Holds one git object's type and size, plus either its full content or no content, so a large
 * blob can be handed to JGit without loading it. GxCmdlineRepository.open creates it for blobs at
 * or above the stream threshold. That path calls setSize and setType but never readData, so
 * getCachedBytes throws and openStream runs `git cat-file` again to stream the content. setSize
 * must come before readData or skipData, because both consume exactly that many bytes from the
 * source.
 */
package org.tmatesoft.git.cmdline;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;

public class GxCmdlineObjectLoader extends ObjectLoader {

    private final GxCmdlineRepository repository;
    private final AnyObjectId objectId;

    private long size;
    private int type;

    private byte[] data;

    public GxCmdlineObjectLoader(GxCmdlineRepository repository, AnyObjectId objectId) {
        this.repository = repository;

        this.objectId = objectId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void readData(InputStream source) throws IOException {
        // The buffer is exactly size bytes long. The loop keeps reading because one read may
        // return fewer bytes than asked.
        data = new byte[(int)size];

        int offset = 0;
        while (offset < data.length) {
            int read = source.read(data, offset, data.length - offset);
            // A negative count means the input ended before size bytes arrived.
            if (read < 0) {
                throw new IOException("unexpected end of input");
            }
            offset += read;
        }
    }

    public void skipData(InputStream source) throws IOException {
        // With no data, later getCachedBytes calls throw and openStream goes back to git. The
        // bytes are skipped in chunks of at most 2048: a size of 5000 takes reads of 2048, 2048
        // and 904 when each read fills its chunk.
        data = null;

        long toSkip = size;
        byte[] skipBuffer = new byte[2048];
        while (toSkip > 0) {
            int read = source.read(skipBuffer, 0, (int)Math.min(toSkip, skipBuffer.length));
            if (read < 0) {
                throw new IOException("unexpected end of input");
            }
            toSkip -= read;
        }
    }

    public AnyObjectId getObjectId() {
        return objectId;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public byte[] getCachedBytes() throws LargeObjectException {
        // LargeObjectException is how JGit callers learn to switch to openStream.
        if (data == null) {
            throw new LargeObjectException(objectId);
        }
        return data;
    }

    @Override
    public ObjectStream openStream() {
        if (data != null) {
            return new ObjectStream.SmallStream(type, data);
        } else {
            // Every call starts a new git process, and the stream reports the stored type and
            // size.
            return new ObjectStream.Filter(type, size, repository
                    .createCommand()
                    .command("cat-file", Constants.typeString(getType()), objectId.name())
                    .start(false, true, false)
                    .getOutput());
        }
    }

}

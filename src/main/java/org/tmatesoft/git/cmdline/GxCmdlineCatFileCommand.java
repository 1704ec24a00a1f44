/*
 * Reads objects through git cat-file in batch mode, one request at a time. Each request writes an
 * object id and a newline. The reply header "<size> <type>" is parsed, then the content is either
 * read into a loader or skipped when it exceeds the threshold, and then the trailing newline is
 * checked. A missing object yields a null response, which call turns into MissingObjectException.
 */
package org.tmatesoft.git.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectLoader;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.util.GxUtil;

public class GxCmdlineCatFileCommand extends GxCmdlineBatchCommand<GxCmdlineCatFileCommand.ObjectRequest, GxCmdlineObjectLoader> {
    private static final String MISSING_TYPE_STR = "missing";

    public GxCmdlineCatFileCommand(@NotNull GxCmdlineRepository repository) {
        // The format puts the size before the type, which readResponse splits at the last space.
        // For a missing object git prints the requested name followed by "missing", and the same
        // split detects it.
        super(repository, () -> repository
                .createCommand()
                .command("cat-file", "--batch=%(objectsize) %(objecttype)"));
    }

    public ObjectLoader open(AnyObjectId objectId, int typeHint, int streamFileThreshold) throws IOException {
        return call(new ObjectRequest(getRepository(), objectId, typeHint, streamFileThreshold));
    }

    @Override
    public GxCmdlineObjectLoader call(ObjectRequest request) throws IOException {
        GxCmdlineObjectLoader loader = super.call(request);

        if (loader == null) {
            // A negative type hint is reported as "unknown".
            throw new MissingObjectException(
                    request.objectId.toObjectId(),
                    request.typeHint >= 0 ? Constants.typeString(request.typeHint) : "unknown");
        }

        return loader;
    }

    @Override
    protected void writeRequest(OutputStream output, ObjectRequest request) throws IOException {
        // copyTo writes the hex form of the id. The flush is needed so git receives the line
        // before the worker blocks reading the reply.
        request.objectId.copyTo(output);
        output.write('\n');
        output.flush();
    }

    @Override
    protected GxCmdlineObjectLoader readResponse(InputStream input, ObjectRequest request) throws IOException {
        GxCmdlineObjectLoader loader = new GxCmdlineObjectLoader(request.repository, request.objectId);
        byte[] line = readLine(input);

        // Scans from the end for the last space; "1234 blob" splits at index 4 into size "1234"
        // and type "blob". A line without any space falls through to the IOException below.
        for (int i = line.length - 1; i >= 0; i--) {
            if (line[i] != ' ') {
                continue;
            }

            String typeStr = new String(line, i + 1, line.length - (i + 1), GxUtil.DEFAULT_ENCODING);

            if (MISSING_TYPE_STR.equalsIgnoreCase(typeStr)) {
                return null;
            }

            String sizeStr = new String(line, 0, i, GxUtil.DEFAULT_ENCODING);

            loader.setType(GxObjectType.fromString(typeStr).getType());
            loader.setSize(Long.parseLong(sizeStr));

            // Content above the threshold still has to be consumed so the stream stays aligned on
            // the next header. With a threshold of 1000, a size of 1234 is skipped while 900 is
            // read.
            if (loader.getSize() > request.streamFileThreshold) {
                loader.skipData(input);
            } else {
                loader.readData(input);
            }

            // Git ends each object's content with a newline; any other byte means the stream is
            // out of step.
            int eol = input.read();

            if (eol != '\n') throw new IOException("unexpected end of input");

            return loader;
        }

        throw new IOException("unexpected input: '" + new String(line, GxUtil.DEFAULT_ENCODING) + "'");
    }

    /**
     * Carries the repository along so the loader built in readResponse is bound to it.
     */
    protected static class ObjectRequest {
        private final AnyObjectId objectId;
        private final int typeHint;
        private final int streamFileThreshold;
        private final GxCmdlineRepository repository;

        private ObjectRequest(GxCmdlineRepository repository, AnyObjectId objectId, int typeHint, int streamFileThreshold) {
            this.repository = repository;
            this.objectId = objectId;
            this.typeHint = typeHint;
            this.streamFileThreshold = streamFileThreshold;
        }
    }
}

/*
 * Stores objects through a long-running hash-object process that reads file paths from stdin. Each
 * request copies the content stream into one reused temp file, sends that file's path on a line
 * and reads back the object id line. The temp file is taken from the supplier on first use and
 * deleted on close, after the process has stopped.
 */
package org.tmatesoft.git.cmdline;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Supplier;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;

public class GxCmdlineHashObjectCommand extends GxCmdlineBatchCommand<InputStream, ObjectId> {
    private final Supplier<Path> tempFileSupplier;

    private Path tempFile;

    public GxCmdlineHashObjectCommand(@NotNull GxCmdlineRepository repository, int objectType, Supplier<Path> tempFileSupplier) {
        super(repository, () -> repository
                .createCommand()
                .command("hash-object", "-w", "-t", Constants.typeString(objectType), "--stdin-paths"));
        this.tempFileSupplier = tempFileSupplier;
    }

    @Override
    protected void writeRequest(OutputStream output, InputStream input) throws IOException {
        synchronized (this) {
            if (tempFile == null) {
                tempFile = tempFileSupplier.get();
            }
        }

        // Reusing one file works because requests run one at a time on the batch thread. Since
        // CREATE is not requested, the supplied file must already exist, and truncation removes
        // the previous request's bytes.
        try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(tempFile, StandardOpenOption.TRUNCATE_EXISTING))) {
            GxUtil.copy(input, os);
        }

        output.write(tempFile.toString().getBytes(GxUtil.DEFAULT_ENCODING));
        output.write('\n');
        output.flush();
    }

    @Override
    protected ObjectId readResponse(InputStream input, InputStream request) throws IOException {
        return ObjectId.fromString(readLine(input), 0);
    }

    @Override
    public void close() {
        try {
            // The process is stopped first so git is done with the file before it is deleted. A
            // failed deletion is ignored.
            super.close();
        } finally {
            Path file;

            synchronized (this) {
                file = tempFile;
                tempFile = null;
            }

            if (file != null) {
                try {
                    Files.delete(file);
                } catch (IOException ignored) {
                    // ignored
                }
            }
        }
    }
}

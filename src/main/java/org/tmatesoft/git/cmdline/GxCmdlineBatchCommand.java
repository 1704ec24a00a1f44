/*
 * Runs request and response exchanges against one long-lived git process. The process is created
 * lazily from the factory, and every exchange runs on a single daemon thread, so exchanges never
 * interleave on its streams. Subclasses write one request and read one response. call queues an
 * exchange and blocks for its result. A failure during an exchange closes the process so that the
 * next call starts a fresh one, and close queues the shutdown behind any pending requests.
 */
package org.tmatesoft.git.cmdline;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;

public abstract class GxCmdlineBatchCommand<T, R> implements Closeable {
    private final ExecutorService queue;
    private final GxCmdlineRepository repository;
    private final Supplier<GxGitCommand> commandFactory;
    private GxGitCommand command;

    protected GxCmdlineBatchCommand(@NotNull GxCmdlineRepository repository,  Supplier<GxGitCommand> commandFactory) {
        this.commandFactory = commandFactory;
        this.repository = repository;
        this.queue = Executors.newSingleThreadExecutor(GxUtil.newDaemonThreadFactory("git-batch"));
    }

    public R call(T input) throws IOException {
        Future<R> queueItem;
        // Shares the lock with close, so no request can be queued between close's terminate task
        // and shutdown; such a request would start a process that nothing closes.
        synchronized (queue) {
            queueItem = queue.submit(() -> {
                try {
                    GxGitCommand command = ensureCommandRunning();
                    writeRequest(command.getInput(), input);
                    return readResponse(command.getOutput(), input);
                } catch (Throwable th) {
                    // After a failure the streams may be left mid-response, so the process is
                    // dropped and ensureCommandRunning starts a new one on the next call.
                    terminateProcess();
                    throw th;
                }
            });
        }
        try {
            return queueItem.get();
        } catch (ExecutionException e) {
            // Rethrows the first IOException in the cause chain, such as MissingObjectException
            // from a subclass; any other failure is wrapped in a new IOException.
            IOException cause = (IOException) GxUtil.findCause(e, t -> t instanceof IOException);
            throw cause != null ? cause : new IOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    protected abstract void writeRequest(OutputStream output, T input) throws IOException;

    protected abstract R readResponse(InputStream input, T request) throws IOException;

    protected GxCmdlineRepository getRepository() {
        return repository;
    }

    /**
     * Reads one byte at a time, so nothing past the newline is consumed and the bytes that follow
     * stay in the stream for the caller. The newline itself is dropped: "12 blob\n" yields the
     * bytes "12 blob". End of input before a newline is an error.
     */
    protected byte[] readLine(InputStream input) throws IOException {
        ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();

        for (; ; ) {
            int ch = input.read();

            if (ch < 0) throw new IOException("unexpected end of input");
            if (ch == '\n') break;

            lineBuffer.write(ch);
        }
        return lineBuffer.toByteArray();
    }

    @Override
    public void close() {
        synchronized (queue) {
            queue.submit(this::terminateProcess);
            queue.shutdown();
        }

        try {
            // Allows up to 5 seconds for queued requests and the terminate task; after that
            // shutdownNow interrupts the worker.
            if (!queue.awaitTermination(5, TimeUnit.SECONDS))
                queue.shutdownNow();
        } catch (InterruptedException e) {
            try {
                queue.shutdownNow();
            } finally {
                // When interrupted, the process is closed from this thread, because the queued
                // terminate task may never run.
                synchronized (this) {
                    GxUtil.close(command);
                    command = null;
                }
            }
        }
    }

    private synchronized void terminateProcess() {
        if (command == null) return;
        try {
            GxUtil.close(command);
        } finally {
            command = null;
        }
    }

    /**
     * Shares the instance lock with terminateProcess, so a process is either reused or replaced,
     * never started twice at once.
     */
    public synchronized GxGitCommand ensureCommandRunning() {
        if (command != null) return command;

        command = commandFactory.get().start(true, true, false);
        return command;
    }
}

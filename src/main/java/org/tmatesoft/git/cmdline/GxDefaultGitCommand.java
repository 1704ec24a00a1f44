/*
 * Runs one git invocation as an operating-system process and connects its three streams to the
 * caller. start builds the argument list: the git binary, one -c pair per configuration entry,
 * then the command and its arguments. It launches the process in the working directory, publishes
 * the raw process streams through the inherited futures, and submits a pool task that copies each
 * stream the caller supplied. A final pool task waits for the exit, checks the code and joins the
 * copy tasks, and only then completes commandCompleted and exitCode. Piped commands link to their
 * upstream through pipe, and starting the downstream command also starts the upstream one.
 */
package org.tmatesoft.git.cmdline;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxExitCodeException;

public class GxDefaultGitCommand extends GxAbstractGitCommand {

    private static final Logger log = LoggerFactory.getLogger(GxDefaultGitCommand.class);
    private static final String INIT_COMMAND = "init";

    @NotNull
    private final String gitCommand;
    @NotNull
    private final Path workingDirectory;
    @NotNull
    private final ExecutorService pool;

    public GxDefaultGitCommand(@NotNull ExecutorService pool,
                               @NotNull String gitCommand,
                               @NotNull Path workingDirectory,
                               @Nullable GxDefaultGitCommand pipe) {
        super(pipe);
        this.gitCommand = gitCommand;
        this.workingDirectory = workingDirectory;
        this.pool = pool;
    }

    @Override
    public GxGitCommand pipe(GxUrl url) {
        // The new command runs in the other repository's directory and keeps this command as its
        // upstream, so starting the returned command also starts this one and feeds this one's
        // output in as its stdin.
        return new GxDefaultGitCommand(pool, gitCommand, url.getLocalPath(), this);
    }

    @Override
    public GxGitCommand start(InputStream stdin, OutputStream stdout, OutputStream stderr) {
        log.debug("{}{} {}\n", gitCommand, configurationAsArgumentsString(configuration), String.join(" ", commandWithArguments));

        // ProcessBuilder cannot start a process in a directory that does not exist, so for init
        // the working directory is created first; other commands get no such step.
        if (INIT_COMMAND.equals(commandWithArguments.get(0))) {
            try {
                Files.createDirectories(workingDirectory);
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        }

        Process process;
        try {
            // If launching fails, every future is failed with the same error and commandCompleted
            // is completed, so anyone waiting on a stream or the exit code is released instead of
            // blocking; then the error is rethrown.
            process = createProcess();
        } catch (Throwable th) {
            input.completeExceptionally(th);
            output.completeExceptionally(th);
            error.completeExceptionally(th);
            commandCompleted.complete(CompletableFuture.completedFuture(null));
            exitCode.completeExceptionally(th);
            throw th;
        }

        input.complete(process.getOutputStream());
        output.complete(process.getInputStream());
        error.complete(process.getErrorStream());

        List<Future<?>> gobblers = new ArrayList<>();

        InputStream commandInput;
        if (pipe != null) {
            // The upstream command gets a null stdout, so its output stays exposed and is read
            // here. It shares the caller's error stream, which only this command's copy closes.
            OutputStream sharedStderr = stderr == null ? null : new FilterOutputStream(stderr) {
                // Writes the whole slice at once; otherwise FilterOutputStream would pass it on
                // one byte at a time.
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // Only flushes, so when the upstream copy task closes its target, the caller's
                    // stderr stays open for this command's own copy.
                    flush();
                }
            };
            // The caller's stdin goes to the upstream command, and this process reads what
            // upstream writes: with two commands, caller stdin feeds the first, and the first's
            // stdout feeds the second.
            commandInput = pipe.start(stdin, null, sharedStderr).getOutput();
        } else {
            commandInput = stdin;
        }

        // A null source means the caller will write through getInput itself, so no copy task is
        // started; the same holds for a null stdout or stderr below.
        if (commandInput != null) {
            OutputStream processInput = get(input);
            gobblers.add(pool.submit(() -> copy(commandInput, processInput)));
        }

        if (stdout != null) {
            InputStream processOutput = get(output);
            gobblers.add(pool.submit(() -> copy(processOutput, stdout)));
        }
        if (stderr != null) {
            InputStream processError = get(error);
            gobblers.add(pool.submit(() -> copy(processError, stderr)));
        }

        // Submitted after every copy task exists, so waitForProcess receives the complete list to
        // join.
        pool.submit(() -> waitForProcess(process, gobblers));

        return this;
    }

    private void copy(InputStream source, OutputStream target) {
        // Each chunk is flushed at once so readers downstream see data as it arrives. The finally
        // block closes both ends, which for the process's stdin gives git the end of its input.
        byte[] buffer = new byte[4096];
        try {
            int num;
            while ((num = source.read(buffer)) >= 0) {
                target.write(buffer, 0, num);
                target.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            GxUtil.close(source);
            GxUtil.close(target);
        }
    }

    private void waitForProcess(Process process, List<Future<?>> gobblers) {
        int code;

        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            // The exit code is unknown, so it counts as a failure; the interrupt is kept.
            Thread.currentThread().interrupt();
            code = -1;
        }

        GxExitCodeException exitCodeException;
        if (!isExitCodeOk(code)) {
            // The message repeats the full command line; with no configuration it reads, for
            // example, command 'git status' exited with unexpected error code '128'.
            String errorMessage = String.format("command '%s%s %s' exited with unexpected error code '%d'",
                    gitCommand, configurationAsArgumentsString(configuration), String.join(" ", commandWithArguments),
                    code);
            exitCodeException = new GxExitCodeException(code, errorMessage);

            output.completeExceptionally(exitCodeException);
            input.completeExceptionally(exitCodeException);
            error.completeExceptionally(exitCodeException);
        } else {
            exitCodeException = null;
        }

        // Copy tasks are joined before completion is signalled, so by the time exitCode is set,
        // every supplied output stream has been fully written and closed.
        for (Future<?> gobbler : gobblers) {
            try {
                gobbler.get();
            } catch (Throwable e) {
                // ignore
            }
        }

        // commandCompleted is completed before exitCode, whether or not the code was acceptable.
        commandCompleted.complete(CompletableFuture.completedFuture(null));

        if (exitCodeException != null) {
            exitCode.completeExceptionally(exitCodeException);
        } else {
            exitCode.complete(code);
        }
    }

    @NotNull
    private Process createProcess() throws GxException {
        // Order matters: git, then each -c option, then the command. For example, configuration
        // {user.name=x} with command [status] gives git, -c, user.name= followed by the quoted x,
        // then status.
        List<String> arguments = Stream.of(
                Stream.of(gitCommand),
                configurationAsArgumentsStream(configuration),
                commandWithArguments.stream()
        ).flatMap(stream -> stream).collect(Collectors.toList());

        ProcessBuilder processBuilder = new ProcessBuilder(arguments);

        processBuilder.directory(workingDirectory.toFile());

        // The child gets only the variables inheritEnvironment keeps, plus LANG=C so git's
        // messages are untranslated, then the alternate settings, which override earlier entries
        // with the same name.
        processBuilder.environment().clear();
        processBuilder.environment().putAll(inheritEnvironment());
        processBuilder.environment().put("LANG", "C");

        Map<String, String> environmentWithAlternates = environmentWithAlternates();
        if (environmentWithAlternates != null) {
            processBuilder.environment().putAll(environmentWithAlternates);
        }

        try {
            return processBuilder.start();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Used only for log and error messages; each argument gets a leading space so the result can
     * follow the git binary directly, and an empty configuration yields an empty string.
     */
    private static String configurationAsArgumentsString(Map<String, String> configuration) {
        return configurationAsArgumentsStream(configuration)
                .map(arg -> " " + arg)
                .collect(Collectors.joining());
    }

    private static Stream<String> configurationAsArgumentsStream(Map<String, String> configuration) {
        // Each entry becomes two arguments, "-c" and name=value, with the value passed through
        // GxUtil.quoteString.
        return configuration.entrySet().stream().flatMap(entry -> Stream.of(
                "-c",
                entry.getKey() + "=" + GxUtil.quoteString(entry.getValue(), false)
        ));
    }

    @NotNull
    private static Map<String, String> inheritEnvironment() {
        Map<String, String> systemEnv = System.getenv();
        Map<String, String> inherited = new HashMap<>();
        for (String key : systemEnv.keySet()) {
            if ("HOME".equals(key)) {
                inherited.put(key, systemEnv.get(key));
            } else if ("USER".equals(key)) {
                inherited.put(key, systemEnv.get(key));
            } else if ("PATH".equals(key)) {
                inherited.put(key, systemEnv.get(key));
            } else if (key != null && key.startsWith("XDG_")) {
                inherited.put(key, systemEnv.get(key));
            }
        }
        return inherited;
    }
}

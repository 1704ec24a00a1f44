package org.tmatesoft.git.cmdline;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxExitCodeException;

/**
 * Represents a git command execution.
 * Arguments can be set using methods {@link #alternate(Path)}, {@link #alternates(GxUrl...)},
 * {@link #environment(Map)}, {@link #configuration(String, String)}, {@link #command(String...)}
 * before the command execution is started using {@link #start(InputStream, OutputStream, OutputStream)}.
 *
 * After the execution is started it is possible to either call one of the {@link #call()} methods
 * or provide the input stream, read from output and error streams and wait for the command exit.
 *
 * A typical workflow:
 * <pre>
 * GxGitCommand gitCommand = gitCommandFactory.createGitCommand(url);
 * gitCommand.command("command", "--args");
 * gitCommand.start(true, true, true);
 * OutputStream stdin = gitCommand.getInput();
 * ... write into stdin
 * InputStream stdout = gitCommand.getOutput();
 * ... read from stdout
 * InputStream stderr = gitCommand.getError();
 * ... read from stderr
 * int exitCode = gitCommand.awaitTermination();
 * </pre>
 *
 * Alternatively, streams can be provided initially during the execution start.
 * In that case output streams will be filled when the command is executed.
 * Each call method blocks until the execution is finished.
 *
 * <pre>
 * GxGitCommand gitCommand = gitCommandFactory.createGitCommand(url);
 * int exitCode = gitCommand.command("command", "--args")
 *      .call(systemInput, outputStream, errorStream);
 * </pre>
 */
public interface GxGitCommand extends Closeable {

    /**
     * Pass to {@link #exitCodes(int...)} to indicate that all exit codes are acceptable
     */
    int ANY_EXIT_CODE = -1;

    /**
     * Default expected exit code, if not changed by {@link #exitCodes(int...)}
     */
    int DEFAULT_EXIT_CODE = 0;

    /**
     * Add the specified path as an alternate object directory
     * @param path The path to one of the repositories
     * @return The command
     */
    GxGitCommand alternate(Path path);

    /**
     * Add the specified repositories as alternate object directories
     * @param urls array of alternate repositories urls
     * @return The command
     */
    GxGitCommand alternates(GxUrl... urls);

    /**
     * Set the environment variables for the command
     * @param environment the environment variables map
     * @return The command
     */
    GxGitCommand environment(Map<String, String> environment);

    /**
     * Set a configuration entry for git to use. This parameter is directly passed to git as the '-c' argument.
     * @param name configuration parameter name
     * @param value configuration parameter value
     * @return The command
     */
    GxGitCommand configuration(String name, String value);

    /**
     * Specify the command to run. This is directly passed to git as the git command name.
     * @param arguments The command with arguments
     * @return The command
     */
    GxGitCommand command(String... arguments);

    /**
     * Specify the acceptable exit codes. When the command exits with any other code
     * the execution fails with {@link GxExitCodeException}.
     * @param codes acceptable exit codes
     * @return The command
     */
    GxGitCommand exitCodes(int... codes);

    GxGitCommand tee(OutputStream tee, OutputStream... others);

    /**
     * Create a command in the repository at the given URL that reads the output of this command as its input
     * @param url The URL of the repository to run the piped command in
     * @return The piped command
     */
    GxGitCommand pipe(GxUrl url);

    /**
     * Start this command with provided input, output and error
     * @param stdin the input buffer
     * @param stdout the output buffer
     * @param stderr the error buffer
     * @return The command
     */
    GxGitCommand start(InputStream stdin, OutputStream stdout, OutputStream stderr);

    /**
     * Exposed only when start received null for stdout. Otherwise the output is copied to the
     * given stream.
     */
    InputStream getOutput();

    InputStream getError();

    OutputStream getInput();

    /**
     * Wait for the started command to finish
     * @return the command exit code
     */
    int awaitTermination();

    /**
     * Start the command with flag that indicate that [getInput, getOutput, getError] methods will be used
     * @param exposeInput is {@link #getInput} will be used
     * @param exposeOutput is {@link #getOutput} will be used
     * @param exposeError is {@link #getError} will be used
     * @return The command
     */
    default GxGitCommand start(boolean exposeInput, boolean exposeOutput, boolean exposeError) {
        // null exposes a stream to the caller. Otherwise dummy streams are used, so unneeded
        // output is consumed and discarded.
        return start(exposeInput ? null : GxUtil.DUMMY_IN, exposeOutput ? null : GxUtil.DUMMY_OUT, exposeError ? null : GxUtil.DUMMY_OUT);
    }

    /**
     * null arguments become dummy streams, so nothing is exposed. Blocks until exit and fails on
     * an unexpected exit code.
     */
    default int call(InputStream stdin, OutputStream stdout, OutputStream stderr) {
        GxGitCommand started = start(stdin != null ? stdin : GxUtil.DUMMY_IN, stdout != null ? stdout : GxUtil.DUMMY_OUT, stderr != null ? stderr : GxUtil.DUMMY_OUT);
        return started.awaitTermination();
    }

    /**
     * Captures stdout and returns it only after the command has exited.
     */
    default byte[] call(InputStream stdin, OutputStream stderr) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        call(stdin, buffer, stderr);
        return buffer.toByteArray();
    }

    /**
     * stderr is captured so its text can be put into the failure message. stdout is returned on
     * success.
     */
    default byte[] call() {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        try {
            call(GxUtil.DUMMY_IN, stdout, stderr);
            return stdout.toByteArray();
        } catch (GxExitCodeException e) {
            String stderrString = GxUtil.decode(stderr.toByteArray());
            String errorMessage = e.getMessage() + " (exit code: " + e.getCode() + ")\n" + stderrString;
            // The exit code and original cause are kept, and the stderr text is attached.
            throw new GxExitCodeException(stderrString, e.getCode(), errorMessage, e.getCause());
        }
    }

}

/*
 * Collects the settings for one git process run through chained setters: command words,
 * environment, config pairs, alternate object directories, accepted exit codes and tee streams.
 * The process's output, error, input and exit code are held in futures that a subclass completes
 * once the process is running. Getters block on those futures, and the static get turns their
 * failures into GxException types. When a pipe command is set, input, termination and close go
 * through it first, so a chain of commands is driven from its last element.
 */
package org.tmatesoft.git.cmdline;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxTeeInputStream;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxCancelException;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxExitCodeException;

public abstract class GxAbstractGitCommand implements GxGitCommand {
  protected static final String GIT_ALTERNATE_OBJECT_DIRECTORIES_KEY = "GIT_ALTERNATE_OBJECT_DIRECTORIES";

  /**
   * Local paths, made absolute only when the environment is built; the set drops duplicate
   * entries.
   */
  private final Collection<Path> alternates = new HashSet<>();
  /**
   * Only the entries for which isLocalPath holds reach the environment built here.
   */
  protected final Collection<GxUrl> repositoryAlternates = new HashSet<>();
  protected final GxGitCommand pipe;
  protected final Map<String, String> environment = new HashMap<>();
  protected final Map<String, String> configuration = new HashMap<>();
  protected final List<String> commandWithArguments = new ArrayList<>();
  protected final CompletableFuture<InputStream> output;
  protected final CompletableFuture<InputStream> error;
  protected final CompletableFuture<OutputStream> input;
  protected final CompletableFuture<Integer> exitCode;
  protected final CompletableFuture<Future<Void>> commandCompleted;
  protected final Collection<Integer> expectedExitCodes;
  protected OutputStream teeOutput;
  protected OutputStream teeError;

  protected GxAbstractGitCommand(GxGitCommand pipe) {
    this.pipe = pipe;
    // The stream is wrapped at the moment the future is completed, so tee() has to be called
    // before a subclass completes it; a later tee() call does not change a stream already handed
    // out.
    output = new CompletableFuture<InputStream>() {
      @Override
      public boolean complete(InputStream value) {
        return super.complete(new GxTeeInputStream(value, teeOutput));
      }
    };
    error = new CompletableFuture<InputStream>() {
      @Override
      public boolean complete(InputStream value) {
        return super.complete(new GxTeeInputStream(value, teeError));
      }
    };
    input = new CompletableFuture<>();
    expectedExitCodes = new HashSet<>(Collections.singleton(DEFAULT_EXIT_CODE));
    commandCompleted = new CompletableFuture<>();
    // Only the no-argument get is overridden. It first waits on commandCompleted and then on the
    // Future inside it, so a caller never receives the exit code before that completion task has
    // finished, even when exitCode was completed earlier.
    exitCode = new CompletableFuture<Integer>() {
      @Override
      public Integer get() throws InterruptedException, ExecutionException {
        commandCompleted.get().get();
        return super.get();
      }
    };
  }

  @Override
  public GxGitCommand alternate(Path alternate) {
    alternates.add(alternate);
    return this;
  }

  @Override
  public GxGitCommand alternates(GxUrl... alternates) {
    if (alternates != null && alternates.length > 0)
      repositoryAlternates.addAll(Arrays.asList(alternates));
    return this;
  }

  @Override
  public GxGitCommand environment(Map<String, String> environment) {
    // A null map adds nothing; keys already set are overwritten by the new values.
    this.environment.putAll(environment != null ? environment : Collections.emptyMap());
    return this;
  }

  @Override
  public GxGitCommand configuration(String option, String value) {
    configuration.put(option, value);
    return this;
  }

  @Override
  public GxGitCommand exitCodes(int... codes) {
    // A null or empty list resets the set to {0}. ANY_EXIT_CODE accepts any code; see isExitCodeOk.
    expectedExitCodes.clear();
    for (int i = 0; codes != null && i < codes.length; i++)
      expectedExitCodes.add(codes[i]);
    if (expectedExitCodes.isEmpty())
      expectedExitCodes.add(DEFAULT_EXIT_CODE);
    return this;
  }

  @Override
  public GxGitCommand command(String... command) {
    if (command != null) commandWithArguments.addAll(Arrays.asList(command));
    return this;
  }

  @Override
  public GxGitCommand tee(OutputStream out, OutputStream... err) {
    teeOutput = out;
    // Only the first error stream is used; passing none clears teeError.
    teeError = err != null && err.length > 0 ? err[0] : null;
    return this;
  }

  @Override
  public InputStream getOutput() {
    return get(output);
  }

  @Override
  public InputStream getError() {
    return get(error);
  }

  @Override
  public OutputStream getInput() {
    // Writes go to the upstream command, recursing until a command without a pipe hands out its
    // own input future.
    if (pipe != null)
      return pipe.getInput();
    else
      return get(input);
  }

  @Override
  public int awaitTermination() {
    // The upstream exit code is not returned, but a failure thrown while waiting for it still
    // propagates before this command's code is read.
    if (pipe != null)
      pipe.awaitTermination();
    return get(exitCode);
  }

  @Override
  public void close() {
    // Closing the input end, or the whole upstream chain, comes first so the process can see end
    // of input and exit. The output and error getters then block until a subclass has completed
    // those futures.
    if (pipe != null)
      GxUtil.close(pipe);
    else
      GxUtil.close(getInput());
    GxUtil.close(getOutput());
    GxUtil.close(getError());
    awaitTermination();
  }

  /**
   * Returns the shared environment map itself when there are no alternates; otherwise it returns a
   * copy with GIT_ALTERNATE_OBJECT_DIRECTORIES extended. Existing entries come first, then the
   * absolute local paths, then the local repository paths, with duplicates removed. For example,
   * with ':' as path separator, an existing "a" plus alternate /x gives "a:/x". Order within each
   * set follows the set's iteration order.
   */
  protected Map<String, String> environmentWithAlternates() {
    if (alternates.isEmpty() && repositoryAlternates.isEmpty())
      return environment;
    Map<String, String> env = new HashMap<>(environment);
    Stream<String> existing = Stream.of(env.getOrDefault(GIT_ALTERNATE_OBJECT_DIRECTORIES_KEY, "")
        .split(File.pathSeparator));
    String newValue = Stream.of(
        existing,
        alternates.stream().map(Path::toAbsolutePath).map(Path::toString),
        repositoryAlternates.stream()
            .filter(GxUrl::isLocalPath).map(GxUrl::getLocalPath)
            .map(Path::toString))
        .flatMap(x -> x)
        .distinct()
        .collect(Collectors.joining(File.pathSeparator));
    env.put(GIT_ALTERNATE_OBJECT_DIRECTORIES_KEY, newValue);
    return env;
  }

  protected boolean isExitCodeOk(int code) {
    // ANY_EXIT_CODE in the expected set accepts every exit code.
    return expectedExitCodes.contains(ANY_EXIT_CODE) || expectedExitCodes.contains(code);
  }

  /**
   * Unwraps the first GxException in the cause chain. An exit-code failure is rethrown with its
   * code appended, so code 128 with message "failed" becomes "failed, exitCode = 128". A cancel is
   * rethrown with its reason, and any other failure becomes a GxException whose message is
   * "command failed" when no GxException was found.
   */
  protected static <T> T get(Future<T> future) {
    try {
      return future.get();
    } catch (InterruptedException e) {
      throw GxException.wrap(e);
    } catch (ExecutionException e) {
      Throwable cause = GxUtil.findCause(e, x -> x instanceof GxException);
      if (cause instanceof GxExitCodeException) {
        GxExitCodeException exitCodeException = (GxExitCodeException) cause;
        throw new GxExitCodeException(
            exitCodeException.getCode(),
            exitCodeException.getMessage() + ", exitCode = " + exitCodeException.getCode(),
            exitCodeException);
      }
      if (cause instanceof GxCancelException) {
        throw new GxCancelException(((GxCancelException) cause).getReason(), cause);
      }
      throw new GxException(cause, cause != null ? cause.getMessage() : "command failed");
    }
  }
}

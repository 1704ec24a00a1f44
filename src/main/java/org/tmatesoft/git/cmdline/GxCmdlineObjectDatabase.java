/*
 * Hands out inserters and readers bound to the repository, each only after checking that both this
 * database and the repository are open. close only clears the flag, and objects already handed out
 * run their own checks. exists asks git rather than inspecting the file system.
 */
package org.tmatesoft.git.cmdline;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

class GxCmdlineObjectDatabase extends ObjectDatabase {
  private final GxCmdlineRepository repository;
  private final AtomicBoolean isOpen;

  public GxCmdlineObjectDatabase(GxCmdlineRepository repository) {
    this.repository = repository;
    this.isOpen = new AtomicBoolean(true);
  }

  @Override
  public ObjectInserter newInserter() {
    GxUtil.assertCallState(isOpen::get, true, "ObjectDatabase is closed");
    GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

    return new GxCmdlineObjectInserter(repository);
  }

  @Override
  public ObjectReader newReader() {
    GxUtil.assertCallState(isOpen::get, true, "ObjectDatabase is closed");
    GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

    return new GxCmdlineObjectReader(repository);
  }

  /**
   * Asks git whether this path is a repository: the top of one, with no prefix below it. A path
   * that is not there cannot run git and counts as absent.
   */
  @Override
  public boolean exists() {
    try {
      ByteArrayOutputStream prefix = new ByteArrayOutputStream();
      // Exit code 128 is accepted so that a path git rejects yields false instead of an exception.
      // Run from a subdirectory such as src, the prefix is "src/", which also gives false.
      int exitCode = repository.createCommand()
          .command("rev-parse", "--show-prefix")
          .exitCodes(0, 128)
          .call(GxUtil.DUMMY_IN, prefix, GxUtil.DUMMY_OUT);
      return exitCode == 0 && GxUtil.decode(prefix.toByteArray()).trim().isEmpty();
    } catch (GxException e) {
      return false;
    }
  }

  @Override
  public void close() {
    isOpen.set(false);
  }
}

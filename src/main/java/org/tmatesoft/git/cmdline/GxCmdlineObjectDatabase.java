package org.tmatesoft.git.cmdline;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.tmatesoft.util.GxUtil;

/**
 * Hands out readers and inserters backed by the repository. Close only marks this database closed.
 */
class GxCmdlineObjectDatabase extends ObjectDatabase {
  private final GxCmdlineRepository repository;
  private final AtomicBoolean isOpen;

  public GxCmdlineObjectDatabase(GxCmdlineRepository repository) {
    this.repository = repository;
    this.isOpen = new AtomicBoolean(true);
  }

  @Override
  public ObjectInserter newInserter() {
    // Both this database and the repository must be open before a new inserter or reader is
    // created.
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

  @Override
  public void close() {
    // Readers and inserters already handed out are unaffected. Only new ones are refused.
    isOpen.set(false);
  }
}

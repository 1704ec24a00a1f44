/*
 * Writes objects by passing each content stream to repository.insert. Every operation first checks
 * that both this inserter and the repository are open. Pack parsing throws
 * UnsupportedOperationException once those checks pass, and close only clears the flag, leaving
 * readers already handed out untouched.
 */
package org.tmatesoft.git.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.transport.PackParser;
import org.tmatesoft.util.GxUtil;

class GxCmdlineObjectInserter extends ObjectInserter {
  private final GxCmdlineRepository repository;
  private final AtomicBoolean isOpen;

  public GxCmdlineObjectInserter(GxCmdlineRepository repository) {
    this.repository = repository;
    this.isOpen = new AtomicBoolean(true);
  }

  @Override
  public ObjectId insert(int objectType, long length, InputStream in) throws IOException {
    GxUtil.assertCallState(isOpen::get, true, "ObjectInserter is closed");
    GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

    // The declared length is not passed on; only the type and the stream reach the repository.
    return repository.insert(objectType, in);
  }

  @Override
  public PackParser newPackParser(InputStream in) {
    GxUtil.assertCallState(isOpen::get, true, "ObjectInserter is closed");
    GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

    throw new UnsupportedOperationException("Pack parsing is not implemented");
  }

  @Override
  public ObjectReader newReader() {
    GxUtil.assertCallState(isOpen::get, true, "ObjectInserter is closed");
    GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");

    return new GxCmdlineObjectReader(repository);
  }

  @Override
  public void flush() {
    // This class holds no buffer of its own, so flush does nothing beyond the state checks.
    GxUtil.assertCallState(isOpen::get, true, "ObjectInserter is closed");
    GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
  }

  @Override
  public void close() {
    isOpen.set(false);
  }
}

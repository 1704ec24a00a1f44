/*
 * A ref whose id, peeled id and symbolic target are resolved through the repository. getObjectId
 * returns the id given at construction or else runs rev-parse, and getPeeledObjectId runs show-ref
 * -d and keeps the last id it prints. Storage is always reported as loose.
 */
package org.tmatesoft.git.cmdline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.util.IO;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

class GxCmdlineGitRef implements Ref {
  private final GxCmdlineRepository repository;
  private final String name;
  private final ObjectId cachedObjectId;
  private final boolean peeled;

  public GxCmdlineGitRef(GxCmdlineRepository repository, String name, ObjectId cachedObjectId, boolean peeled) {
    this.repository = repository;
    this.name = name;
    this.cachedObjectId = cachedObjectId;
    this.peeled = peeled;
  }

  protected ObjectId getCachedObjectId() {
    return cachedObjectId;
  }

  @Override
  public String getName() {
    return name;
  }

  public boolean isSymbolic() {
    return repository.isSymbolic(this);
  }

  @Override
  public Ref getLeaf() {
    // A target equal to this ref ends the chain; otherwise the walk recurses through each symbolic
    // target.
    Ref target = getTarget();
    return target == this ? target : target.getLeaf();
  }

  public Ref getTarget() {
    return repository.getSymbolicRefTarget(this);
  }

  @Override
  public ObjectId getObjectId() {
    if (this.cachedObjectId != null)
      return cachedObjectId;

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // rev-parse --verify -q exits with 1 when the name does not resolve; that code is accepted so
    // it can map to null instead of throwing. On success the id is parsed from the start of the
    // output.
    int exitCode = repository.createCommand()
        .command("rev-parse", "--verify", "-q", name)
        .exitCodes(0, 1)
        .call(GxUtil.DUMMY_IN, buffer, GxUtil.DUMMY_OUT);

    if (exitCode == 1) {
      return null;
    }

    return ObjectId.fromString(buffer.toByteArray(), 0);
  }

  public ObjectId getPeeledObjectId() {
    // For an annotated tag, show-ref -d prints the tag line followed by a "^{}" line with the
    // peeled id. Each pass reads 40 hex characters and skips the rest of the line, so the last id
    // read wins. The loop stops when fewer than 40 bytes remain, and exit code 1, meaning no
    // match, yields null.
    GxGitCommand command = repository.createCommand()
        .command("show-ref", "-d", name)
        .exitCodes(0, 1)
        .start(false, true, false);
    ObjectId peeledObjectId = null;
    byte[] buffer = new byte[Constants.OBJECT_ID_STRING_LENGTH];

    try (InputStream is = command.getOutput()) {
      for (; ; ) {
        int read = IO.readFully(is, buffer, 0);

        if (read != buffer.length) {
          break;
        }

        peeledObjectId = ObjectId.fromString(buffer, 0);

        int ch;

        do {
          ch = is.read();
        } while (ch >= 0 && ch != '\n');
      }
    } catch (IOException e) {
      throw GxException.wrap(e);
    }

    try {
      int exitCode = command.awaitTermination();

      if (peeledObjectId == null || exitCode != 0) {
        return null;
      }

      int type = repository.resolveObjectType(peeledObjectId);

      // If the last id still names a tag object, no peeled value was printed, so none is reported.
      if (type == Constants.OBJ_TAG) {
        return null;
      }

      return peeledObjectId;
    } catch (Throwable th) {
      throw GxException.wrap(th);
    }
  }

  @Override
  public boolean isPeeled() {
    return peeled;
  }

  public Ref.Storage getStorage() {
    return Ref.Storage.LOOSE;
  }
}

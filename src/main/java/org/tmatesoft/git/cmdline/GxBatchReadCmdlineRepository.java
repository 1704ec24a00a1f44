/*
 * Serves every object read through one GxCmdlineCatFileCommand bound to this repository, so all
 * open calls share a single batch git process. startBatchCommands launches that process ahead of
 * the first read. close shuts down the repository first and stops the batch process even if that
 * shutdown throws.
 */
package org.tmatesoft.git.cmdline;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.ObjectLoader;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;

public class GxBatchReadCmdlineRepository extends GxCmdlineRepository {
  private final GxCmdlineCatFileCommand catFileCommand = new GxCmdlineCatFileCommand(this);

  public GxBatchReadCmdlineRepository(
      BaseRepositoryBuilder<?, ?> repositoryBuilder,
      GxUrl url,
      Supplier<GxGitCommand> gitCommandFactory,
      Supplier<Path> tempFileFactory) {
    super(repositoryBuilder, url, gitCommandFactory, tempFileFactory);
  }

  public void startBatchCommands() {
    catFileCommand.ensureCommandRunning();
  }

  @Override
  public ObjectLoader open(AnyObjectId objectId, int typeHint, int streamFileThreshold) throws IOException {
    return catFileCommand.open(objectId, typeHint, streamFileThreshold);
  }

  @Override
  public void close() {
    try {
      super.close();
    } finally {
      GxUtil.close(catFileCommand);
    }
  }
}

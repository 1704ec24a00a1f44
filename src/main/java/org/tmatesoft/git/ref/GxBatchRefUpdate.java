/*
 * Applies a list of ref changes to one repository as a batch and reports the outcome. Callers
 * collect GxRefDelta entries through either constructor or addRefUpdate, then call run. run turns
 * each delta into a ref update from the repository, runs them in list order and gathers their
 * results into a Result. Result can list failures, rebuild the deltas that succeeded and throw one
 * exception describing the failures. run uses that to optionally fail, then publishes the
 * successful deltas as a refs-updated event.
 */
package org.tmatesoft.git.ref;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.event.GxRefsUpdatedEvent;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxBatchRefUpdate {
    @NotNull
    private final GxGitRepository repository;
    @NotNull
    private final List<GxRefDelta> refUpdates;

    public GxBatchRefUpdate(@NotNull GxGitRepository repository) {
        this.repository = repository;
        this.refUpdates = new ArrayList<>();
    }

    public GxBatchRefUpdate(@NotNull GxGitRepository repository, @NotNull List<GxRefDelta> refUpdates) {
        this(repository);
        this.refUpdates.addAll(refUpdates);
    }

    public GxBatchRefUpdate addRefUpdate(@NotNull GxRefDelta refUpdate) {
        this.refUpdates.add(refUpdate);
        return this;
    }

    @NotNull
    public Result run(boolean failOnError, GxProgressMonitor monitor) {
        // Each update runs even if an earlier one failed. Failures only surface through the Result
        // afterwards, in the same order as refUpdates.
        List<GxRefUpdate.Result> refUpdateResults = new ArrayList<>();
        for (GxRefDelta refDelta : refUpdates) {
            GxRefUpdate refUpdate = repository.newRefUpdate(refDelta);
            GxRefUpdate.Result result = refUpdate.run(false);
            refUpdateResults.add(result);
        }
        Result result = new Result(repository.getUrl(), refUpdateResults);
        // With failOnError set and any failure present, the exception leaves run here, so no event
        // is published and no Result is returned.
        if (failOnError) {
            result.maybeThrowException();
        }
        // The event holds only successful deltas, so with failOnError off a partly failed batch
        // still reports the refs that did change; monitor must not be null.
        monitor.publish(new GxRefsUpdatedEvent(repository.getUrl(), repository.getDisplayName(), result.toRefDeltas()));
        return result;
    }

    public static class Result implements Serializable {
        @NotNull
        private final GxUrl url;
        @NotNull
        private final List<GxRefUpdate.Result> refUpdateResults;

        public Result(@NotNull GxUrl url, @NotNull List<GxRefUpdate.Result> refUpdateResults) {
            this.url = url;
            this.refUpdateResults = refUpdateResults;
        }

        @NotNull
        public GxUrl getUrl() {
            return url;
        }

        @NotNull
        public List<GxRefUpdate.Result> getRefUpdateResults() {
            return refUpdateResults;
        }

        @NotNull
        public List<GxRefDelta> toRefDeltas() {
            return refUpdateResults.stream()
                    .filter(GxRefUpdate.Result::isSuccessful)
                    .map(GxRefUpdate.Result::toRefDelta)
                    .collect(Collectors.toList());
        }

        public boolean isFailure() {
            return !getFailures().isEmpty();
        }

        @NotNull
        public List<GxRefUpdate.Result> getFailures() {
            return refUpdateResults.stream()
                    .filter(GxRefUpdate.Result::isFailure)
                    .collect(Collectors.toList());
        }

        public void maybeThrowException() {
            List<GxRefUpdate.Result> failures = getFailures();
            if (failures.isEmpty()) {
                return;
            }
            StringBuilder buffer = new StringBuilder();
            // With one failure, that result's own maybeThrowException gets the first chance to
            // throw; if it returns, the combined message below is thrown instead. With two
            // failures the message reads "failed to update 2 refs:" followed by each error message
            // on its own line indented by two spaces.
            if (failures.size() == 1) {
                failures.get(0).maybeThrowException();
            }
            buffer.append("failed to update ");
            buffer.append(failures.size());
            buffer.append(" refs:");
            buffer.append('\n').append("  ");
            buffer.append(failures.stream()
                    .map(GxRefUpdate.Result::getErrorMessage)
                    .collect(Collectors.joining("\n  ")));
            throw new GxException(buffer.toString());
        }
    }
}

/*
 * Wraps a JGit RefSpec, treating its source side as the repository ref and its destination side as
 * the module ref, and exposes matching and wildcard expansion in those terms. Instances come only
 * from parse or from the expand methods, and equality follows the wrapped RefSpec.
 */
package org.tmatesoft.git.ref;

import java.util.Objects;

import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public class GxRefSpec {
    private final RefSpec spec;

    private GxRefSpec(RefSpec spec) {
        this.spec = spec;
    }

    public static GxRefSpec parse(@NotNull String spec) throws GxException {
        try {
            return new GxRefSpec(new RefSpec(spec));
        } catch (IllegalArgumentException iae) {
            throw GxException.wrap(iae);
        }
    }

    public String getRepositoryPart() {
        return spec.getSource();
    }

    public String getModulePart() {
        return spec.getDestination();
    }

    public boolean matchesRepositoryRef(String repositoryRef) {
        return spec.matchSource(repositoryRef);
    }

    public boolean matchesModuleRef(String moduleRef) {
        return spec.matchDestination(moduleRef);
    }

    @Nullable
    public GxRefSpec matchAndExpandRepositoryRef(String repositoryRef) {
        if (spec.matchSource(repositoryRef)) {
            return new GxRefSpec(spec.expandFromSource(repositoryRef));
        }
        return null;
    }

    @Nullable
    public GxRefSpec matchAndExpandModuleRef(String moduleRef) {
        if (spec.matchDestination(moduleRef)) {
            return new GxRefSpec(spec.expandFromDestination(moduleRef));
        }
        return null;
    }

    public boolean isWildcard() {
        return spec.isWildcard();
    }

    @Override
    public int hashCode() {
        return Objects.hash(spec);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxRefSpec refSpec = (GxRefSpec) o;
        return Objects.equals(spec, refSpec.spec);
    }

    @Override
    public String toString() {
        return spec.toString();
    }
}

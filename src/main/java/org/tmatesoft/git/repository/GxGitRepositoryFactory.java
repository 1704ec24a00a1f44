/*
 * Defines a repository factory that reports whether it can handle a URL and builds a repository
 * for it. assertSupportedUrl turns a negative supports answer into an invalid-URL exception.
 */
package org.tmatesoft.git.repository;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxInvalidUrlException;
import org.tmatesoft.git.util.GxUrl;

public interface GxGitRepositoryFactory
{
    default void assertSupportedUrl( @NotNull GxUrl url )
    {
        if( !supports( url ))
        {
            throw new GxInvalidUrlException(url.toString());
        }
    }

    boolean supports( @NotNull GxUrl url );

    @NotNull
    GxGitRepository createGitRepository( @NotNull GxUrl gitURL );
}

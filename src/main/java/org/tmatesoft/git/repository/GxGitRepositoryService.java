/*
 * Names the hosting services a repository can be tagged with, plus UNKNOWN.
 */
package org.tmatesoft.git.repository;

public enum GxGitRepositoryService
{
    GITLAB,
    BITBUCKET,
    UNKNOWN
}

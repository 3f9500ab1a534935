package com.evdero.sqlife.utils;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

public class GitUtils {

    /**
     * Creates a Git repository in the folder.
     */
    public void init(String path) throws GitAPIException {
        Git.init().setDirectory(new File(path)).call().close();
    }
}

/*
 * Bundles an open file descriptor with a length and an absolute path. All three are stored as
 * given and nothing here checks that they agree.
 */
package com.daltedex.andes.model.basic;

import java.io.FileDescriptor;

public class FileInfo {
    public FileDescriptor fileDes;
    public long length;
    public String absPath;

    public FileInfo(FileDescriptor fileDes, long length, String absPath) {
        this.fileDes = fileDes;
        this.length = length;
        this.absPath = absPath;
    }
}

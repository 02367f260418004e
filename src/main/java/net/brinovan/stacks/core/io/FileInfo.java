/*
 * Serializable holder of a file with its URI, length, modification time and optional expiration.
 */
package net.brinovan.stacks.core.io;

import java.io.File;
import java.io.Serializable;

public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public File file;
    public Long expiration;
    public long length;
    public long modified;
    public String uri;
}

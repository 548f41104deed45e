/*
 * Wraps a File so that lists of them sort by name alone, in case-sensitive String order.
 */
package jp.melvono.hiron.Diagrams;

import java.io.File;

class FileWrapper implements Comparable {
    private File file;
    public FileWrapper(File file) {
        this.file = file;
    }

    @Override
    public int compareTo(Object another) {
        // The raw Comparable accepts any Object, and anything other than a FileWrapper throws
        // ClassCastException.
        FileWrapper w = (FileWrapper) another;
        if (this.file.getName().compareTo(w.getFile().getName()) > 0) {
            return 1;
        } else if (this.file.getName().compareTo(w.getFile().getName()) < 0) {
            return -1;
        }
        return 0;
    }

    public File getFile() {
        return this.file;
    }
}

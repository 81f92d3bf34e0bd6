// Stand-in for the imagepicker library module (not served here; written from its callers): one
// picked image, its name, file path and date taken (-1 when unknown).
package com.thetravelerapp.library.imagepicker.model;

public class Image {
    private final String name;
    private final String path;
    private final long dateTaken;

    public Image(String name, String path, long dateTaken) {
        this.name = name;
        this.path = path;
        this.dateTaken = dateTaken;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getDateTaken() {
        return dateTaken;
    }
}

/*
 * Plain bean with a no-argument constructor and setters for version and path, which is the shape
 * fastjson needs to fill it from a JSON object with keys of those names.
 */
package com.daltalin.swipe.data;

/**
 * A firmware release: its version and where its file lies. fastjson fills it.
 */
public class Version {
    private String version;
    private String path;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

package com.mimero.pvus_android.sql;

/**
 * One saved image or video of the data library: so far the member the build's callers read, the
 * path of its file (.a for an image, .b for a video).
 */
public class DBPaintInfo {
    public String path;
}

package com.MC.Br.un.in.ho;

/**
 * One entry of an AudioCacheMap: a value for the caller's own use, the download status, the flag
 * that says the file is present, and the path of that file.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public int value;
    public Status status = Status.READY;
    public boolean flag;
    public String path = "";

    /**
     * A new item each time, so a caller changing it cannot change what others are handed.
     */
    static public CacheItem empty() {
        return new CacheItem();
    }
}

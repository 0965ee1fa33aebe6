/*
 * Mutable bean for one media-store audio entry; every field starts at zero or null until a caller
 * sets it, and nothing here checks or converts the values.
 */
package com.daltalin.swipe.model;

/**
 * An audio file of the phone's media store.
 */
public class MusicMedia {
    private int id;
    private String title;
    private String artist;
    private String album;
    private int albumId;
    /**
     * An int of milliseconds reaches about 24.8 days (2147483647 ms), far beyond any track.
     */
    private int duration;
    /**
     * A long, so files over 2 GB, beyond an int's range, still fit.
     */
    private long size;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    /** In milliseconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** In bytes. */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

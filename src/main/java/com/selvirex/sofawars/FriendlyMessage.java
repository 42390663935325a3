/*
 * Holds one chat message as plain fields, each with a getter and a setter. It can be built empty
 * and filled through the setters, or filled at once through the full constructor. No field is
 * checked or derived: whatever is passed, null strings included, is stored and returned as given.
 */
package com.selvirex.sofawars;

/**
 * One gang chat message, stored in the chat database under the property names below.
 */
public class FriendlyMessage {

    private int playerId;
    private String text;
    private String name;
    private String photoUrl;
    private long time;
    private String videoUrl;

    /**
     * Leaves playerId and time at 0 and every string null until the setters run.
     */
    public FriendlyMessage() {
    }

    public FriendlyMessage(int playerId, String text, String name, String photoUrl, long time, String videoUrl) {
        this.playerId = playerId;
        this.text = text;
        this.name = name;
        this.photoUrl = photoUrl;
        this.time = time;
        this.videoUrl = videoUrl;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

}

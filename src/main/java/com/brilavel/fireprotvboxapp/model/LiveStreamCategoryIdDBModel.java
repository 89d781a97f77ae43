/*
 * Holds one category row as filled by LiveStreamDBHandler.allliveCategories: its id, its name and
 * the number of live streams in it. EpgFragment uses the fields to match the current category and
 * to label dialog items such as "News (2)".
 */
package com.brilavel.fireprotvboxapp.model;

public class LiveStreamCategoryIdDBModel {
    private String liveStreamCategoryID;
    private String liveStreamCategoryName;
    private int liveStreamCounter;

    public String getLiveStreamCategoryID() {
        return liveStreamCategoryID;
    }

    public void setLiveStreamCategoryID(String liveStreamCategoryID) {
        this.liveStreamCategoryID = liveStreamCategoryID;
    }

    public String getLiveStreamCategoryName() {
        return liveStreamCategoryName;
    }

    public void setLiveStreamCategoryName(String liveStreamCategoryName) {
        this.liveStreamCategoryName = liveStreamCategoryName;
    }

    public int getLiveStreamCounter() {
        return liveStreamCounter;
    }

    public void setLiveStreamCounter(int liveStreamCounter) {
        this.liveStreamCounter = liveStreamCounter;
    }
}

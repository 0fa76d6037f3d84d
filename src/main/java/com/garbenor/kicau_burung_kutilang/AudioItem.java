/*
 * Holds one playlist track: path, title, description and type are fixed at construction, and
 * duration can be filled in later once it is known.
 */
package com.garbenor.kicau_burung_kutilang;

/**
 * One track of a playlist.
 */
class AudioItem {
    final String path;
    final String title;
    final String description;
    final String type;
    // Length in milliseconds, 0 while unknown.
    long duration;

    AudioItem(String path, String title, String description, String type, long duration) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
        this.duration = duration;
    }
}

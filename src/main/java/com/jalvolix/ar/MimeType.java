package com.jalvolix.ar;

/**
 * Top-level MIME types of a media file's tracks.
 */
enum MimeType {
    VIDEO("video"),
    APPLICATION("application");

    private final String description;

    MimeType(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }
}

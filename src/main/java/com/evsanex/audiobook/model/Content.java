package com.evsanex.audiobook.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Files of a chapter. File names are relative to the folder of their kind, e.g. Audio files lie
 * in "Content/Audio/" of the book folder.
 */
public class Content {

    @XStreamAlias("Audio")
    private Resource audio;

    public Resource getAudio() {
        return audio;
    }

    public static class Resource {

        @XStreamAlias("FileName")
        private String fileName;

        public String getFileName() {
            return fileName;
        }
    }
}

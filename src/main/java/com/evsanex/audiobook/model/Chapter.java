package com.evsanex.audiobook.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One chapter of Info.xml. The id is unique within the book; it keys the per-book record of
 * chapters already counted by the reading tracker.
 */
@XStreamAlias("Chapter")
public class Chapter {

    @XStreamAlias("ID")
    private String id;

    @XStreamAlias("Name")
    private String name;

    @XStreamAlias("Content")
    private Content content;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Content getContent() {
        return content;
    }

    /**
     * By id, so a chapter read again from Info.xml is found in the player's playlist.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Chapter && id != null && id.equals(((Chapter) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}

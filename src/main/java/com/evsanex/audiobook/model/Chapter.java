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
}

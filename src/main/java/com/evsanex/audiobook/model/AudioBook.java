package com.evsanex.audiobook.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * Root of Info.xml in an unpacked audiobook folder. The chapters follow MetaInfo as direct
 * children, in playing order:
 * <pre>
 * &lt;AudioBook&gt;
 *   &lt;MetaInfo&gt;&lt;Name&gt;…&lt;/Name&gt;&lt;Author&gt;…&lt;/Author&gt;&lt;/MetaInfo&gt;
 *   &lt;Chapter&gt;
 *     &lt;ID&gt;1&lt;/ID&gt;&lt;Name&gt;…&lt;/Name&gt;
 *     &lt;Content&gt;&lt;Audio&gt;&lt;FileName&gt;01.mp3&lt;/FileName&gt;&lt;/Audio&gt;&lt;/Content&gt;
 *   &lt;/Chapter&gt;
 * &lt;/AudioBook&gt;
 * </pre>
 */
@XStreamAlias("AudioBook")
public class AudioBook {

    @XStreamAlias("MetaInfo")
    private MetaInfo metaInfo;

    /**
     * Null when Info.xml has no Chapter element.
     */
    @XStreamImplicit(itemFieldName = "Chapter")
    private List<Chapter> chapters;

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public static class MetaInfo {

        @XStreamAlias("Name")
        private String name;

        @XStreamAlias("Author")
        private String author;

        public String getName() {
            return name;
        }

        public String getAuthor() {
            return author;
        }
    }
}

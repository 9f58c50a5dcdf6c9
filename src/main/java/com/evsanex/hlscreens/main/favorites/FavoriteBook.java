/*
 * Realm model for a book saved to favorites: a unique string id plus name, file reference, size,
 * wiki and annotation text. It also links to a separate table-of-contents object and an author
 * object. Every field is read and written through plain getters and setters.
 */
package com.evsanex.hlscreens.main.favorites;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

@SuppressWarnings("unused")
public class FavoriteBook extends RealmObject {

    @PrimaryKey
    @Required
    private String id;
    private String name;
    private String file;
    private FavBookTableOfContents tableOfContents;
    /**
     * Primitive long, so a size that is never set reads as 0.
     */
    private long fileSize;
    private String wiki;
    private String annotation;
    private FavAuthorInfo author;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public void setFile(final String file) {
        this.file = file;
    }

    public FavBookTableOfContents getTableOfContents() {
        return tableOfContents;
    }

    public void setTableOfContents(final FavBookTableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public String getWiki() {
        return wiki;
    }

    public void setWiki(final String wiki) {
        this.wiki = wiki;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(final String annotation) {
        this.annotation = annotation;
    }

    public FavAuthorInfo getAuthor() {
        return author;
    }

    public void setAuthor(FavAuthorInfo author) {
        this.author = author;
    }
}

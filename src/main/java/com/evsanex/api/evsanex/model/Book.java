/*
 * Holds one book as mapped by XStream from a Book element, including its table of contents, author
 * and category, and moves it across Parcels and to and from the Realm FavoriteBook record. Nested
 * objects are written with writeParcelable and read back with their own class loaders, so the
 * order in writeToParcel and in the Parcel constructor must stay the same. fromFavBook and
 * toFavBook translate between this object and the stored favorite.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.hlscreens.main.favorites.FavoriteBook;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import io.realm.Realm;

@XStreamAlias("Book")
public class Book implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Name")
    private String name;

    @XStreamAlias("File")
    private String file;

    @XStreamAlias("TableOfContents")
    private TableOfContents tableOfContents;

    @XStreamAlias("FileSize")
    private long fileSize;

    @XStreamAlias("Wiki")
    private String wiki;

    @XStreamAlias("Annotation")
    private String annotation;

    @XStreamAlias("Author")
    private AuthorInfo author;

    @XStreamAlias("Category")
    private CategoryInfo categoryInfo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getWiki() {
        return wiki;
    }

    public String getAnnotation() {
        return annotation;
    }

    public AuthorInfo getAuthor() {
        return author;
    }

    public CategoryInfo getCategoryInfo() {
        return categoryInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.file);
        // writeParcelable also records the class name, so a null tableOfContents, author or
        // categoryInfo comes back as null after the round trip.
        dest.writeParcelable(this.tableOfContents, 0);
        dest.writeLong(this.fileSize);
        dest.writeString(this.wiki);
        dest.writeString(this.annotation);
        dest.writeParcelable(this.author, 0);
        dest.writeParcelable(this.categoryInfo, 0);
    }

    public void setTableOfContents(final TableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    public void setFile(final String file) {
        this.file = file;
    }

    public Book() {
    }

    @Override
    public String toString() {
        // Only the id, name, file and author appear, and the author prints with Object's default
        // toString because AuthorInfo defines none.
        return "Book{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", file='" + file + '\'' +
                ", author=" + author +
                '}';
    }

    protected Book(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.file = in.readString();
        // The class loader lets the Parcel find TableOfContents while unparcelling; the author and
        // the category are read the same way.
        this.tableOfContents = in.readParcelable(TableOfContents.class.getClassLoader());
        this.fileSize = in.readLong();
        this.wiki = in.readString();
        this.annotation = in.readString();
        this.author = in.readParcelable(AuthorInfo.class.getClassLoader());
        this.categoryInfo = in.readParcelable(CategoryInfo.class.getClassLoader());
    }

    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel source) {
            return new Book(source);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAuthor(final AuthorInfo authorInfo) {
        this.author = authorInfo;
    }

    /**
     * categoryInfo is not set and stays null; faveBook.getAuthor() must be non-null, because
     * fromFavAuthor reads from it directly.
     */
    public static Book fromFavBook(final FavoriteBook faveBook) {
        final Book book = new Book();
        book.id = faveBook.getId();
        book.name = faveBook.getName();
        book.file = faveBook.getFile();
        book.tableOfContents = TableOfContents.fromFavTOC(faveBook.getTableOfContents());
        book.fileSize = faveBook.getFileSize();
        book.wiki = faveBook.getWiki();
        book.annotation = faveBook.getAnnotation();
        book.author = AuthorInfo.fromFavAuthor(faveBook.getAuthor());
        return book;
    }

    /**
     * Fills an existing FavoriteBook: its id is not written here, and categoryInfo is not stored.
     * tableOfContents and author must be non-null, and toFavAuthor creates a Realm object, so the
     * call belongs inside a write transaction.
     */
    public void toFavBook(final Realm realm, final FavoriteBook favoriteBook) {
        favoriteBook.setName(this.name);
        favoriteBook.setFile(this.file);
        favoriteBook.setTableOfContents(this.tableOfContents.toFavToc(realm));
        favoriteBook.setFileSize(this.fileSize);
        favoriteBook.setWiki(this.wiki);
        favoriteBook.setAnnotation(this.annotation);
        favoriteBook.setAuthor(this.author.toFavAuthor(realm));
    }
}

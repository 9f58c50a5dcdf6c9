/*
 * Describes how to build a DownloadModule: where to fetch it, its expected size, the local file
 * extension and whether it is zipped or to be unpacked. BaseUrlCreator supplies size -1 and no zip
 * or unpack for creators keyed by an int book id. FragmentCreator and BookModuleCreator build
 * their URLs through RequestBuilder, while EvsaNexBookCreator takes the URL straight from a Book
 * or a given string.
 */
package com.evsanex.download;

import android.content.Context;

import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.user.User;

interface UrlCreator {

    String createUrl();

    long totalSize();

    String fileExtension();

    boolean toZipFile();

    boolean unpack();

    class FragmentCreator extends BaseUrlCreator {

        /**
         * Null when the two-argument constructor is used, which selects the plain-text URL, the
         * txt extension and zip.
         */
        private String format;

        public FragmentCreator(Context context, int bookId) {
            super(context, bookId);
        }

        public FragmentCreator(Context context, int bookId, String format) {
            super(context, bookId);
            this.format = format;
        }

        @Override
        public String createUrl() {
            return format == null ? RequestBuilder.constructFragmentUrlTxt(context, bookId)
                    : RequestBuilder.constructFragmentUrl(context, bookId, format);
        }

        @Override
        public String fileExtension() {
            return format == null ? "txt" : format;
        }

        @Override
        public boolean toZipFile() {
            return format == null;
        }
    }

    class BookModuleCreator extends BaseUrlCreator {

        private final String format;

        public BookModuleCreator(Context context, int bookId, String format) {
            super(context, bookId);
            this.format = format;
        }

        @Override
        public String createUrl() {
            return RequestBuilder.constructBookUrl(context, User.get(), bookId, format);
        }

        @Override
        public String fileExtension() {
            return format;
        }

        @Override
        public boolean toZipFile() {
            // format must not be null here; only "txt", in any case, reports zip.
            return "txt".equalsIgnoreCase(format.toLowerCase());
        }

        @Override
        public boolean unpack() {
            // Only "ash", in any case, asks for unpacking.
            return "ash".equalsIgnoreCase(format.toLowerCase());
        }
    }

    class EvsaNexBookCreator implements UrlCreator {

        private final Book book;
        private String bookFile;
        private String bookId;
        /**
         * Stays -1, the size the string constructor reports.
         */
        private long fileSize = -1;

        public EvsaNexBookCreator(Book book) {
            this.book = book;
        }

        public EvsaNexBookCreator(String bookId, String bookFile) {
            this.book = null;
            this.bookId = bookId;
            this.bookFile = bookFile;
        }

        @Override
        public String createUrl() {
            // The URL is used as given; only the module id passes through MigrationHack.
            return book != null ? book.getFile() : bookFile;
        }

        @Override
        public long totalSize() {
            return book != null ? book.getFileSize() : fileSize;
        }

        @Override
        public String fileExtension() {
            // Every module of this kind is a zipped txt that is not unpacked.
            return "txt";
        }

        @Override
        public boolean toZipFile() {
            return true;
        }

        @Override
        public boolean unpack() {
            return false;
        }
    }

    abstract class BaseUrlCreator implements UrlCreator {

        protected final Context context;
        protected final int bookId;

        protected BaseUrlCreator(Context context, int bookId) {
            this.context = context;
            this.bookId = bookId;
        }

        @Override
        public boolean toZipFile() {
            return false;
        }

        @Override
        public long totalSize() {
            // FragmentCreator and BookModuleCreator keep this -1.
            return -1;
        }

        @Override
        public boolean unpack() {
            return false;
        }
    }

}

package com.evsanex.fragments.library;

/**
 * Which parts of a category CategoryFragment shows: the title row, the subcategories, and the sort
 * header with the books.
 */
public enum CategoryViewType {
    Both(true, true, true);

    private final boolean categoryTitle;
    private final boolean subCategories;
    private final boolean books;

    CategoryViewType(boolean categoryTitle, boolean subCategories, boolean books) {
        this.categoryTitle = categoryTitle;
        this.subCategories = subCategories;
        this.books = books;
    }

    public boolean viewCategoryTitle() {
        return categoryTitle;
    }

    public boolean viewSubCategories() {
        return subCategories;
    }

    public boolean viewBooks() {
        return books;
    }
}

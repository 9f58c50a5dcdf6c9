package com.evsanex.hlscreens.main.contents;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Stored by Realm, which needs the implicit public no-argument constructor kept. The list row
 * shows snippet and date, and the whole object goes back through goToBookmark when a row is
 * tapped.
 */
public class Bookmark extends RealmObject {

  /**
   * Позиция в тексте книги.
   */
  private int textPosition;
  /**
   * Начало предложения, показываемого в списке закладок.
   */
  private String snippet;

  /**
   * Имя книги, в которой находится закладка
   */
  private String bookName;

  /**
   * Дата создания закладки
   */
  private Date date;

  public int getTextPosition() {
    return textPosition;
  }

  public void setTextPosition(int textPosition) {
    this.textPosition = textPosition;
  }

  public String getSnippet() {
    return snippet;
  }

  public void setSnippet(String snippet) {
    this.snippet = snippet;
  }

  public String getBookName() {
    return bookName;
  }

  public void setBookName(String bookName) {
    this.bookName = bookName;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }
}

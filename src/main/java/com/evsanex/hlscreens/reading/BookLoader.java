package com.evsanex.hlscreens.reading;

import android.os.AsyncTask;

import com.epubear.EpubearSdk;
import com.evsanex.HLApplication;
import com.evsanex.utils.IoUtils;

import java.io.File;

/**
 * Loads one book file in the background and keeps the result: the text of a text book, or the
 * model of an EPUB book (a path ending in "epub", as ReadingActivity decides). The listener is
 * called on the main thread.
 */
public class BookLoader {

  public enum TextState {
    Empty, Loading, Loaded
  }

  public interface TextStateListener {
    void onTextLoading(int percents, int dataLength);

    void onTextStateChanged(TextState state);
  }

  private final File bookFile;
  private final boolean hasBook;
  private TextState textState = TextState.Empty;
  private TextStateListener textStateListener;
  private String text;
  private EpubearSdk epubModel;

  /**
   * @param hasBook the file was opened with its Book, so it is one the app downloaded; those are
   *                kept as a single-entry ".zip". Files without a Book are read as they are.
   */
  public BookLoader(File bookFile, boolean hasBook) {
    this.bookFile = bookFile;
    this.hasBook = hasBook;
  }

  public TextState getTextState() {
    return textState;
  }

  /**
   * Null until loaded, for EPUB books, and when the file could not be read.
   */
  public String getText() {
    return text;
  }

  /**
   * Null until loaded, for text books, and when the file could not be opened.
   */
  public EpubearSdk getEpubModel() {
    return epubModel;
  }

  public void setTextStateListener(TextStateListener textStateListener) {
    this.textStateListener = textStateListener;
  }

  /**
   * A failed read also ends in Loaded, with no text or model, which the reader reports.
   */
  public void loadText() {
    setTextState(TextState.Loading);
    new LoadTask().execute();
  }

  private void setTextState(TextState textState) {
    this.textState = textState;
    if (textStateListener != null) {
      textStateListener.onTextStateChanged(textState);
    }
  }

  private class LoadTask extends AsyncTask<Void, Integer, Void> {

    @Override protected Void doInBackground(Void... params) {
      if (bookFile.getAbsolutePath().toLowerCase().endsWith("epub")) {
        try {
          epubModel = new EpubearSdk(HLApplication.get(), bookFile.getAbsolutePath());
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }
      IoUtils.DownloadListener progressListener = new IoUtils.DownloadListener() {
        @Override public void onProgress(int currentCount, int totalCount) {
          publishProgress(currentCount, totalCount);
        }

        @Override public void onResult(boolean isSuccess, String errorMessage) {
        }
      };
      if (hasBook && bookFile.getName().endsWith(".zip")) {
        text = IoUtils.readTextFromZip(bookFile, progressListener);
      } else {
        text = IoUtils.readText(bookFile, progressListener);
      }
      return null;
    }

    @Override protected void onProgressUpdate(Integer... values) {
      int currentCount = values[0];
      int totalCount = values[1];
      // The total is only an estimate, so the count may pass it.
      int percents = totalCount > 0 ? (int) Math.min(100, currentCount * 100L / totalCount) : 0;
      if (textStateListener != null) {
        textStateListener.onTextLoading(percents, totalCount);
      }
    }

    @Override protected void onPostExecute(Void result) {
      setTextState(TextState.Loaded);
    }
  }
}

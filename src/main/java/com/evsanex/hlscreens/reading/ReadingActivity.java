/*
 * Displays a book file for reading, picking an EPUB or plain-text delegate from the file's suffix.
 * On each start it takes the BookLoader from BookLoaderFragment and waits for the book view's
 * first layout before asking for the text. When the loader reports Loaded, a delegate is built,
 * placed at the saved location and hooked to page-change callbacks. Every navigation path
 * (chapters, bookmarks, search results, action-bar jumps) moves the delegate, then writes the
 * resulting location through TextPositionManager so reopening the file resumes there. Settings,
 * search and contents open as back-stack fragments, as popups over a dim panel when the layout
 * provides one.
 */
package com.evsanex.hlscreens.reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.epubear.ContentsList;
import com.epubear.EpubearSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.AppRestoreManager;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.activities.ToolbarActivityInterface;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.EpubTocChapter;
import com.evsanex.api.evsanex.model.TableOfContents;
import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.bookview.epub.EpubBookViewDelegate;
import com.evsanex.bookview.txt.TxtBookViewDelegate;
import com.evsanex.hlscreens.BookDbManager;
import com.evsanex.hlscreens.main.booksearch.BookSearchFragment;
import com.evsanex.hlscreens.main.contents.Bookmark;
import com.evsanex.hlscreens.main.contents.ContentsFragment;
import com.evsanex.hlscreens.reading.settings.SettingsFragment;
import com.evsanex.settings.SettingsManager;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ReadingActivity extends AppCompatActivity
    implements SettingsManager.OnNightModeChangeListener, ActionBarController.Callback,
    ContentsFragment.Callback,
    ToolbarActivityInterface, BookSearchFragment.Callback, SettingsFragment.Callback {

  /**
   * Most characters a bookmark snippet takes from the current location; getBookmarkSnippet clamps
   * this at the end of the text.
   */
  private static final int SNIPPET_LENGTH = 80;

  private ActionBarController actionBarController;

  public static final String BOOK = "book";
  public static final String PATH = "path";
  public static final String POPUP_DIM_PANEL = "popupDimPanel";
  public static final String BARS_IS_VISIBLE = "barsIsVisible";
  private static final String STORY_MANAGER_TAG = "storyManagerTag";
  private static final String DISABLE_FAVORITES = "disableFavorites";

  private static final String LOG_TAG = ReadingActivity.class.getSimpleName();
  private static final int MAX_PROGRESS = 1000;

  private View progressContainer;
  private BookLoader bookManager;
  private BookLoaderFragment bookManagerFragment;
  private SettingsManager settingsManager;
  private BookViewDelegate delegate;
  private boolean brightnessChanged;
  private BookView bookView;
  private File bookFile;
  private View popupDimPanel;
  private View mainContainer;
  private boolean epub;

  /**
   * Day-mode backgrounds, indexed by the settings' background index (valid range 0 to 3); night
   * mode uses its own drawable instead.
   */
  private static final int[] BACKGROUNDS = {R.drawable.hl_reading_background_1, R.drawable.hl_reading_background_2,
          R.drawable.hl_reading_background_3, R.drawable.hl_reading_background_4};

  /**
   * After an ads purchase, processTextLoading either starts a load or replays the Loaded state,
   * which rebuilds the delegate; registered in onStart and removed in onStop.
   */
  private final PurchaseManager.SimpleStatusListener statusListener =
      new PurchaseManager.SimpleStatusListener() {
        @Override public void adsPurchased() {
          processTextLoading();
        }
      };

  private Book book;
  /**
   * Caches the last saved location for bookFile; read in onCreate and used to position each newly
   * built delegate.
   */
  private TextPositionManager textPositionManager = new TextPositionManager();
  private BookDbManager bookDbManager = new BookDbManager();
  private IntentFilter connectivityIntentFilter;
  /**
   * Holds the onStart timestamp until onStop turns it into elapsed milliseconds.
   */
  private long readingTime;

  private BookLoader.TextStateListener textStateListener = new BookLoader.TextStateListener() {
    @Override public void onTextLoading(int percents, int dataLength) {

    }

    // Only Loaded does anything: the old delegate is disposed and replaced, and a missing EPUB
    // model or empty text closes the screen with a toast and returns before any delegate is set.
    @Override public void onTextStateChanged(BookLoader.TextState state) {
      if (state == BookLoader.TextState.Loaded) {
        if (delegate != null) {
          delegate.dispose();
        }
        if (epub) {
          EpubearSdk epubModel = bookManager.getEpubModel();
          if (epubModel == null) {
            finish();
            Toast.makeText(ReadingActivity.this, R.string.hL_reading_book_open_fail,
                Toast.LENGTH_SHORT).show();
            return;
          }
          delegate = new EpubBookViewDelegate(bookView, epubModel, epubListener, settingsManager);
        } else {
          String text = bookManager.getText();
          if (TextUtils.isEmpty(text)) {
            finish();
            Toast.makeText(ReadingActivity.this, R.string.hL_reading_book_open_fail,
                Toast.LENGTH_SHORT).show();
            return;
          }
          delegate = new TxtBookViewDelegate(bookView, text, settingsManager);
        }
        delegate.goToLocation(textPositionManager.getTextPosition());
        bookView.setBookViewDelegate(delegate);
        delegate.goToLocation(textPositionManager.getTextPosition());
        updateActionBar();
        // Text books refresh the action bar on every page; EPUB books refresh it from
        // epubListener.pageCountChanged instead. The field is read as
        // ReadingActivity.this.delegate because the callback parameter shadows it.
        bookView.setBookViewListener(new BookView.BookViewListener() {
          @Override public void onPageChanged(BookViewDelegate delegate) {
            if (!epub) {
              updateActionBar();
            }
            textPositionManager.onTextPositionChange(getApplicationContext(),
                bookFile.getAbsolutePath(), ReadingActivity.this.delegate.getCurrentLocation());
          }

          @Override public void onTapNonPagingArea() {
            toggleActionBars();
          }
        });
        // The loading overlay stays up until the delegate's init observable emits, delivered on
        // the main thread.
        delegate.initListener().observeOn(AndroidSchedulers.mainThread()).subscribe(
            new Action1<Void>() {
              @Override public void call(Void aVoid) {
                progressContainer.setVisibility(View.GONE);
              }
            });
      }
    }
  };
  private EpubBookViewDelegate.EpubListener epubListener =
      new EpubBookViewDelegate.EpubListener() {
        // A new page count shifts EPUB locations, so the current one is saved again and the bar
        // redrawn.
        @Override public void pageCountChanged() {
          textPositionManager.onTextPositionChange(getApplicationContext(),
              bookFile.getAbsolutePath(), delegate.getCurrentLocation());
          updateActionBar();
        }
      };

  /**
   * Feeds the action bar; title, author and URL fall back to empty strings for a local file
   * without a Book, while the position methods need a delegate to exist.
   */
  private final ActionBarController.BookInterface bookInterface =
      new ActionBarController.BookInterface() {
        @Override public String getTitle() {
          return book != null ? book.getName() : "";
        }

        @Override public String getAuthorName() {
          return book != null ? book.getAuthor().getName() : "";
        }

        @Override public String getBookUrl() {
          return book != null ? HLRequestBuilder.createBookUrl(book) : "";
        }

        @Override public int getStartPosition() {
          return delegate.getCurrentLocation();
        }

        @Override public int getEndPosition() {
          return delegate.getNextPageLocation();
        }

        // Example: at position 100 in a 150-character text the snippet is substring(100, 150); at
        // position 10 it is substring(10, 90). It reads bookManager.getText(), and onCreate
        // disables bookmarks for EPUB.
        @Override public String getBookmarkSnippet() {
          int position = getStartPosition();
          int len = Math.min(bookManager.getText().length(), position + SNIPPET_LENGTH);
          return bookManager.getText().substring(position, len);
        }

        @Override public String getFileName() {
          return bookFile.getAbsolutePath();
        }

        @Override public void goToPosition(int position) {
          delegate.goToLocation(position);
          textPositionManager.onTextPositionChange(getApplicationContext(),
              bookFile.getAbsolutePath(), delegate.getCurrentLocation());
        }
      };

  private BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      updateAdsView();
    }
  };

  public ReadingActivity() {
  }

  /**
   * Opens a catalog Book with the favorite action left enabled.
   */
  public static Intent createIntent(Context context, Book book, File bookFile) {
    return createIntent(context, book, bookFile, false);
  }

  /**
   * The Book travels as a Parcelable extra; DISABLE_FAVORITES makes onCreate hide the favorite
   * action.
   */
  public static Intent createIntent(Context context, Book book, File bookFile,
      boolean disableFavorites) {
    Intent intent = new Intent(context, ReadingActivity.class);
    intent.putExtra(BOOK, book);
    intent.putExtra(PATH, bookFile.getAbsolutePath());
    intent.putExtra(DISABLE_FAVORITES, disableFavorites);
    return intent;
  }

  /**
   * No BOOK extra is set, so onCreate reads null and treats the file as a local one without
   * metadata.
   */
  public static Intent createIntent(Context context, File bookFile) {
    Intent intent = new Intent(context, ReadingActivity.class);
    intent.putExtra(PATH, bookFile.getAbsolutePath());
    return intent;
  }

  /**
   * Order matters here: mainContainer and settingsManager must exist before updateBackground and
   * the ActionBarController are set up; the text itself is not requested until onStart.
   */
  @Override protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    AndroidUtils.changeConfiguration("ru", true);
    HLApplication.getTracker().setScreenName("Reading Screen");
    HLApplication.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    setContentView(R.layout.activity_reading);

    connectivityIntentFilter = new IntentFilter();
    connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

    mainContainer = findViewById(R.id.mainReadingContainer);
    // Every createIntent variant sets PATH, so getExtras() holds at least that; BOOK may be
    // absent.
    book = getIntent().getExtras().getParcelable(BOOK);
    bookFile = new File(getIntent().getExtras().getString(PATH));
    // Case-insensitive suffix check on the absolute path, e.g. "/books/A.EPUB" gives true.
    epub = bookFile.getAbsolutePath().toLowerCase().endsWith("epub");
    if (book != null) {
      AppRestoreManager.get().onEvsaNexBookOpen(book, bookFile);
    } else {
      AppRestoreManager.get().onEvsaNexBookOpen(bookFile);
    }
    // EPUB books get settings keyed by their file path; text books pass null.
    settingsManager = new SettingsManager(getApplicationContext(),
        epub ? bookFile.getPath() : null);
    updateBackground();
    settingsManager.setOnNightModeChangeListener(this);
    textPositionManager.onCreate(getApplicationContext(), bookFile.getAbsolutePath());
    bookManagerFragment = BookLoaderFragment.get(getSupportFragmentManager(), bookFile, book != null);
    bookView = findViewById(R.id.bookView);
    actionBarController =
        new ActionBarController(findViewById(R.id.actionBars), this, bookInterface, settingsManager);
    // Only text books show progress as percent; EPUB also loses the bookmark and search actions in
    // the bar.
    actionBarController.setAsPercents(!epub);
    if (epub) {
      actionBarController.disableBookmarks();
      actionBarController.disableSearch();
    }
    if (getIntent().getBooleanExtra(DISABLE_FAVORITES, false)) {
      actionBarController.disableFavorites();
    }
    progressContainer = findViewById(R.id.progressContainer);
    // The overlay consumes every touch so the book view cannot be used while loading.
    progressContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    // The dim panel exists only in some layouts; when it is null, screens open full-size in
    // fragmentsContainer instead of as popups.
    popupDimPanel = findViewById(R.id.popupDimPanel);
    if (popupDimPanel != null) {
      popupDimPanel.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          // A tap on the dimmed area pops the open popup fragment through onBackPressed.
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onBackPressed();
            popupDimPanel.setVisibility(View.GONE);
          }
          return true;
        }
      });
      // Restores the panel state saved by onSaveInstanceState after recreation.
      if (savedInstance != null) {
        popupDimPanel.setVisibility(savedInstance.getBoolean(POPUP_DIM_PANEL) ? View.VISIBLE
            : View.GONE);
      }
    }
    if (savedInstance != null && savedInstance.getBoolean(BARS_IS_VISIBLE)) {
      actionBarController.show();
    }

    checkOrientation();
    updateBrightness();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Lets the purchase manager finish a purchase flow, which may reach statusListener.
    HLApplication.get().getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
  }

  @Override protected void onResume() {
    super.onResume();

    AndroidUtils.changeConfiguration("ru", true);
  }

  @Override protected void onPause() {
    super.onPause();
  }

  /**
   * Also tells AppRestoreManager the book is closed; this covers goHome and the load-failure paths
   * in the listener.
   */
  @Override public void finish() {
    super.finish();
    AppRestoreManager.get().onEvsaNexBookClosed();
  }

  private void updateBackground() {
    if (settingsManager.isNightMode()) {
      mainContainer.setBackgroundResource(R.drawable.hl_reading_background_night);
    } else {
      mainContainer.setBackgroundResource(BACKGROUNDS[settingsManager.getBackgroundResourceIndex()]);
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (popupDimPanel != null) {
      outState.putBoolean(POPUP_DIM_PANEL, popupDimPanel.getVisibility() == View.VISIBLE);
    }
    outState.putBoolean(BARS_IS_VISIBLE, actionBarController.isVisible());
  }

  /**
   * Callers use this to close the current popup before acting; afterwards an EPUB delegate
   * re-subscribes to its model and the dim panel is hidden.
   */
  @Override public void onBackPressed() {
    super.onBackPressed();
    if (delegate instanceof EpubBookViewDelegate) {
      ((EpubBookViewDelegate) delegate).subscribeToModel();
    }
    if (popupDimPanel != null) {
      popupDimPanel.setVisibility(View.GONE);
    }
  }

  /**
   * The loader and its listener are reattached on every start; loading waits for the first global
   * layout so the book view has its size when the delegate is built.
   */
  @Override protected void onStart() {
    super.onStart();
    HLApplication.get().getPurchaseManager().addListener(statusListener);

    readingTime = System.currentTimeMillis();
    bookManager = bookManagerFragment.getBookManager();
    bookManager.setTextStateListener(textStateListener);
    bookView.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override public void onGlobalLayout() {
            // The listener removes itself, so loading runs once per start.
            bookView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            processTextLoading();
          }
        });
  }

  @Override protected void onStop() {
    super.onStop();
    HLApplication.get().getPurchaseManager().removeListener(statusListener);

    // Example: started at 1000 ms and stopped at 61000 ms gives a 60000 ms timing hit, sent only
    // when a Book is known.
    readingTime = System.currentTimeMillis() - readingTime;
    if (book != null) {
      HLApplication.getTracker()
          .send(new HitBuilders.TimingBuilder().setCategory("HL_Book_Reading")
              .setValue(readingTime)
              .setLabel(book.getName())
              .build());
    }
  }

  /**
   * brightnessChanged is stored first because updateBrightness reads it; onBackPressed closes the
   * settings screen before the changes are applied.
   */
  @Override public void onSettingsSaved(boolean needPaginate, boolean brightnessChanged) {
    this.brightnessChanged = brightnessChanged;
    onBackPressed();
    updateBackground();
    delegate.onSettingsChanged(settingsManager);
    actionBarController.onSettingsChanged();

    checkOrientation();
    updateBrightness();
  }

  @Override public void onNightModeChange() {
    updateBackground();
    delegate.onSettingsChanged(settingsManager);
    actionBarController.onSettingsChanged();
  }

  @Override public void goToKiosk() {
  }

  /**
   * Jumps to the first occurrence of the name in the text; if it is not found (-1) the location
   * stays, but the bar and the saved position are still refreshed.
   */
  @Override public void goToChapter(String chapterName) {
    onBackPressed();
    int index = bookManager.getText().indexOf(chapterName);
    if (index >= 0) {
      delegate.goToLocation(index);
    }
    updateActionBar();
    textPositionManager.onTextPositionChange(getApplicationContext(), bookFile.getAbsolutePath(),
        delegate.getCurrentLocation());
  }

  /**
   * The cast holds only when an EPUB delegate is active.
   */
  @Override public void goToChapter(EpubTocChapter chapter) {
    onBackPressed();
    ((EpubBookViewDelegate) delegate).goToChapter(chapter);
  }

  @Override public void goToBookmark(Bookmark bookmark) {
    onBackPressed();
    moveToPosition(bookmark.getTextPosition());
  }

  @Override public void goToSearchResult(int position) {
    onBackPressed();
    moveToPosition(position);
  }

  /**
   * Shared by bookmarks and search results; it saves the location the delegate reports after
   * moving, not the requested position.
   */
  private void moveToPosition(int position) {
    delegate.goToLocation(position);
    updateActionBar();
    textPositionManager.onTextPositionChange(getApplicationContext(), bookFile.getAbsolutePath(),
        delegate.getCurrentLocation());
  }

  @Override public void showMenu() {
  }

  @Override public void showSettings() {
    if (popupDimPanel == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragmentsContainer, SettingsFragment.newInstance())
          .addToBackStack(null)
          .commit();
    } else {
      showPopup(R.id.settingsPopupContainer, SettingsFragment.newInstance());
    }
  }

  /**
   * The search fragment gets the EPUB model or the full text depending on the delegate type; a
   * null delegate falls into the text branch.
   */
  @Override public void showSearch() {
    if (delegate instanceof EpubBookViewDelegate) {
      if (popupDimPanel == null) {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragmentsContainer,
                BookSearchFragment.newInstance(bookManager.getEpubModel()))
            .addToBackStack(null)
            .commit();
      } else {
        showPopup(R.id.bookSearchPopuContainer,
            BookSearchFragment.newInstance(bookManager.getEpubModel()));
      }
    } else {
      if (popupDimPanel == null) {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragmentsContainer, BookSearchFragment.newInstance(bookManager.getText()))
            .addToBackStack(null)
            .commit();
      } else {
        showPopup(R.id.bookSearchPopuContainer, BookSearchFragment.newInstance(bookManager.getText()));
      }
    }
  }

  @Override public void goHome() {
    finish();
  }

  /**
   * For EPUB, a table of contents is built from the model's tree and attached to the Book, or to a
   * fresh empty Book for a local file; a text book without a Book opens no contents screen.
   */
  @Override public void showContents() {
    Book book = this.book;
    if (epub) {
      if (book == null) {
        book = new Book();
      }
      TableOfContents contents = new TableOfContents();
      EpubearSdk model = ((EpubBookViewDelegate) delegate).getModel();
      List<EpubTocChapter> list = new ArrayList<>();
      for (ContentsList.Node<String, String> node : model.treeOfContents().getList()) {
        list.add(new EpubTocChapter(node.getKey(), node.getData()));
      }
      contents.setEpubChapters(list);
      book.setTableOfContents(contents);
    }
    if (book != null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragmentsContainer,
              ContentsFragment.newInstance(book, bookFile.getAbsolutePath(), epub))
          .addToBackStack(null)
          .commit();
    }
  }

  @Override public void switchMode() {
    // NOP
  }

  /**
   * Volume down turns forward (right) and volume up turns back (left); returning true consumes the
   * key so the volume does not change.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      bookView.turnRight();
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      bookView.turnLeft();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * The state is read before toggling, so the event and toast describe the change: a book that was
   * a favorite reports removal.
   */
  @Override public void favoriteToggle() {
    if (book == null) return;
    boolean isFavorite = bookDbManager.isFavorite(book);
    bookDbManager.toggleFavorite(book);
    HLApplication.getTracker()
        .send(new HitBuilders.EventBuilder().setCategory("UI")
            .setAction(isFavorite ? "HL_Remove_To_Fav" : "HL_Add_To_Fav")
            .setLabel(book.getName())
            .build());
    Toast.makeText(this, isFavorite ? R.string.hl_remove_from_fav : R.string.hl_add_to_fav,
        Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows the dim panel, then swaps the fragment into the popup container on the back stack so
   * onBackPressed can remove it.
   */
  private void showPopup(int id, Fragment fragment) {
    showPopupDimPanel();
    getSupportFragmentManager().beginTransaction().replace(id, fragment).addToBackStack(null).commit();
  }

  private void showPopupDimPanel() {
    popupDimPanel.setVisibility(View.VISIBLE);
  }

  private void updateAdsView() {
  }

  /**
   * The delegate is disposed before the activity tears down.
   */
  @Override protected void onDestroy() {
    if (delegate != null) {
      delegate.dispose();
    }
    super.onDestroy();
  }

  @Override public void closeCurrentScreen() {
    onBackPressed();
  }

  @Override public SettingsManager getCurrentSettingsManager() {
    return settingsManager;
  }

  /**
   * Empty starts a load; Loading just waits for the listener; any other state hides the overlay
   * and replays the state to the listener, which builds a delegate only for Loaded.
   */
  protected void processTextLoading() {
    progressContainer.setVisibility(View.VISIBLE);
    BookLoader.TextState textState = bookManager.getTextState();
    if (textState == BookLoader.TextState.Empty || textState == BookLoader.TextState.Loading) {
      if (textState == BookLoader.TextState.Empty) {
        bookManager.loadText();
      }
    } else {
      progressContainer.setVisibility(View.GONE);
      textStateListener.onTextStateChanged(bookManager.getTextState());
    }
  }

  private void updateActionBar() {
    actionBarController.onPageChanged(delegate.getCurrentLocation(), delegate.getDataLength());
  }

  protected void toggleActionBars() {
    if (actionBarController.isVisible()) {
      actionBarController.hide();
    } else {
      actionBarController.show();
    }
  }

  /**
   * With auto-rotate off, the screen is locked to its current orientation family while still
   * letting the sensor flip it, e.g. portrait becomes SCREEN_ORIENTATION_SENSOR_PORTRAIT.
   */
  private void checkOrientation() {
    boolean portrait =
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    if (settingsManager.isAutoRotate()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    } else {
      setRequestedOrientation(
          portrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
  }

  /**
   * Until brightness is changed in settings, the system value (0 to 255) is copied into the
   * settings, e.g. 128 gives about 0.502; after a change, the stored value overrides this window's
   * brightness.
   */
  private void updateBrightness() {
    if (!brightnessChanged) {
      try {
        int brightness = Settings.System.getInt(getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS);
        settingsManager.setBrightness(brightness / 255.0f);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }
    } else {
      WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
      layoutParams.screenBrightness = settingsManager.getBrightness();
      getWindow().setAttributes(layoutParams);
    }
  }

}

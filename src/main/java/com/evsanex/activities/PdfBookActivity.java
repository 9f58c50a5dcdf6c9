/*
 * Displays a PDF book from the launching intent's data URI in a MuPDF reader view, with a top
 * toolbar and a bottom page bar. The opened MuPDFCore is kept in a retained HolderFragment, so it
 * is reused across configuration changes. onCreate takes the core from the holder, or opens it
 * from a content-provider buffer or a file path and asks for a password when needed, then createUI
 * builds the view. The displayed page is written to activity preferences under "page" plus the
 * file name, and read back when the UI is built.
 */
package com.evsanex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.OutlineActivityData;
import com.artifex.mupdfdemo.ReaderView;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.evsanex.AppRestoreManager;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.ReadingTracker;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.IoUtils;
import com.evsanex.view.BottomBar;
import com.evsanex.view.Toolbar;

import java.io.File;

public class PdfBookActivity extends AppCompatActivity implements FilePicker.FilePickerSupport {

	public static final String TITLE = "title";

	/**
	 * Mirrored in holderFragment.muPDFCore; null until a document opens, and reset to null in
	 * onDestroy.
	 */
	private MuPDFCore core;
	/**
	 * Set only by openFile or restored state; stays null for content buffers, so no page is ever
	 * stored for them.
	 */
	private String fileName;
	private MuPDFReaderView docView;
	private String title;
	private HolderFragment holderFragment;
	private Toolbar topBar;
	private BottomBar bottomBar;
    private static final String FILE_NAME = "FileName";
    private ReadingTracker readingTracker;
    /**
     * Truncated tenth of the page count passed to ReadingTracker: 250 pages gives 25, 9 pages
     * gives 0.
     */
    private static final float PERCENT_THRESHOLD = 0.1f;
    private FullBookInfo fullBookInfo;

    public static final String BOOK_INFO = "bookInfo";

    /**
     * goPrev and goNext clamp the index to 0..countPages()-1; goToPage passes its argument
     * straight to the view.
     */
    private BottomBar.Callback bottomBarCallback = new BottomBar.Callback() {
        @Override
        public void goToPage(int page) {
            docView.setDisplayedViewIndex(page);
        }

        @Override
        public void goPrev() {
            if(docView.getDisplayedViewIndex() > 0) {
                docView.setDisplayedViewIndex(docView.getDisplayedViewIndex() - 1);
            }
        }

        @Override
        public void goNext() {
            if(docView.getDisplayedViewIndex() < core.countPages() - 1) {
                docView.setDisplayedViewIndex(docView.getDisplayedViewIndex() + 1);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Applied before the layout is inflated; onResume applies it again.
        AndroidUtils.changeConfiguration("ru", false);
		setContentView(R.layout.activity_book);

        holderFragment = HolderFragment.get(this);

        topBar = new Toolbar(findViewById(R.id.topBar));
        topBar.setButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.drawable.button_home_drawable);

        bottomBar = new BottomBar(findViewById(R.id.bottom_bar), bottomBarCallback);

		// The launching intent must carry extras, or getExtras() returns null here.
		title = getIntent().getExtras().getString(TITLE);
		core = holderFragment.muPDFCore;

		if (savedInstanceState == null || !savedInstanceState.containsKey(FILE_NAME)) {
			fileName = null;
		} else {
			fileName = savedInstanceState.getString(FILE_NAME);
		}

		// A non-null core came from the retained holder, so reopening, password prompting and
		// search reset are skipped.
		if (core == null) {
			Intent intent = getIntent();
			byte buffer[] = null;
			Uri uri = intent.getData();
			// When the provider result carries content, that buffer is opened even if an external
			// file URI is also returned. The file URI is used only when the buffer is null. An
			// error ends the activity only when no file URI came back.
			if (uri.toString().startsWith("content://")) {
                IoUtils.FileReadResult result = IoUtils.readFromContentProvider(this, uri);
                buffer = result.getContent();

                if (result.getExternalFileUri() != null) {
                    uri = result.getExternalFileUri();
                } else if (result.getError() != null) {
                    showCannotOpenDialog();
                    return;
                }

            }
			if (buffer != null) {
				core = openBuffer(buffer, intent.getType());
			} else {
                // Only file-path opens are reported to AppRestoreManager; buffer opens are not.
                AppRestoreManager.get().onKioskBookOpen(new File(Uri.decode(uri.getEncodedPath())), title);
				core = openFile(Uri.decode(uri.getEncodedPath()));
			}
			SearchTaskResult.set(null);
			// Returns before the core reaches the holder or the tracker is built; the password
			// dialog later stores it and calls createUI itself.
			if (core != null && core.needsPassword()) {
				requestPassword(savedInstanceState);
				return;
			}
			// A document with zero pages is treated like one that failed to open.
			if (core != null && core.countPages() == 0) {
				core = null;
			}
		}
		// Stored even when null, so a recreated activity with no core tries to open the document
		// again.
		holderFragment.muPDFCore = core;
		if (core == null) {
            showCannotOpenDialog();
			return;
		}

        fullBookInfo = getIntent().getParcelableExtra(BOOK_INFO);
        // Without book info a dummy tracker is used, so later calls need no null check on this
        // path.
        if (fullBookInfo != null) {
            SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
            int pagesCount = core.countPages();
            readingTracker = new ReadingTracker(this, subscriptionManager, fullBookInfo.getSubscriptionTrigger(), fullBookInfo.getId(), pagesCount, (int) (pagesCount * PERCENT_THRESHOLD));
        } else {
            readingTracker = ReadingTracker.dummy();
        }

		createUI(savedInstanceState);
	}

    @Override
    public void finish() {
        // Every close path runs through here, including both dialogs and the toolbar button, so
        // the closing is always reported after super.finish().
        super.finish();
        AppRestoreManager.get().onKioskBookClosed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidUtils.changeConfiguration("ru", false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down moves forward and volume up moves back; both are consumed so the volume does
        // not change.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                docView.smartMoveForwards();
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                docView.smartMoveBackwards();
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    public void createUI(Bundle savedInstanceState) {
		// Guards against a call made before a core is open.
		if (core == null)
			return;
		docView = new MuPDFReaderView(this) {
            @Override
            protected void onMoveToChild(int pageNumber) {
                if (core == null) {
                    return;
                }
                bottomBar.setPage(pageNumber, core.countPages());

                // readingTracker is still null when the UI was built from the password dialog,
                // because onCreate returned before creating it. Each page change reports a step of
                // 1, not the page number.
                if (readingTracker != null) {
                    readingTracker.proceedToPage(1);
                }
                super.onMoveToChild(pageNumber);
            }

            @Override
            protected void onTapMainDocArea() {
                // Tapping toggles both bars together, using the bottom bar's visibility as the
                // state.
                if (!bottomBar.isVisible()) {
                    showBars();
                } else {
                    hideBars();
                }
            }

            @Override
            protected void onDocMotion() {
                hideBars();
            }

            @Override
            protected void onHit(MuPDFView.Hit item) {
            }
		};
		docView.setAdapter(new MuPDFPageAdapter(this, this, core));

        topBar.setTitle(title);
        bottomBar.setPageCount(core.countPages());

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// With a null fileName the key is "pagenull", which this class never writes, so the view
		// starts at page 0.
		int page = prefs.getInt("page" + fileName, 0);
        docView.setDisplayedViewIndex(page);
        // Bars are shown on a fresh start and after a restore, unless the saved state says they
        // were hidden.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("ButtonsHidden", false)) {
            showBars();
        }

		FrameLayout layout = findViewById(R.id.book_container);
		// The reader view is created here rather than in the layout, so it is added to the
		// container last.
		layout.addView(docView);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (fileName != null && docView != null) {
			outState.putString(FILE_NAME, fileName);
            storeCurrentPageToPrefs();
		}
		
		// Read back by createUI after a restore; bottomBar exists on every path, because onCreate
		// creates it before any early return.
		outState.putBoolean("ButtonsHidden", !bottomBar.isVisible());
	}

    private void storeCurrentPageToPrefs() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("page" + fileName, docView.getDisplayedViewIndex());
        // commit() writes synchronously, so the page is on disk before onPause returns.
        edit.commit();
    }

    @Override
	protected void onPause() {
		super.onPause();

		if (fileName != null && docView != null) {
            storeCurrentPageToPrefs();
		}
	}

	@Override
	protected void onStart() {
		// Alerts start before super.onStart() and stop before super.onStop(), only while a core
		// exists.
		if (core != null)
			core.startAlerts();
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (core != null)
			core.stopAlerts();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (docView != null) {
			// Page bitmaps are released for every child view, whether or not the core is kept for
			// the next instance.
			docView.applyToChildren(new ReaderView.ViewMapper() {
				@Override
				protected void applyToView(View view) {
					((MuPDFView) view).releaseBitmaps();
				}
			});
		}
		// A core the holder keeps for the next instance stays open across a configuration change.
		if (core != null && (holderFragment.muPDFCore != core || !isChangingConfigurations()))
			core.onDestroy();
		core = null;
		super.onDestroy();
	}

    private void showBars() {
        bottomBar.show();
        topBar.show();
    }

    private void hideBars() {
        bottomBar.hide();
        topBar.hide();
    }

    private void showCannotOpenDialog() {
        // OK and cancel both finish the activity, since there is nothing to show.
        AlertDialog alertDialog = new AlertDialog.Builder(PdfBookActivity.this).create();
        alertDialog.setTitle(R.string.book_cannot_open_book);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.book_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * A wrong password opens a fresh dialog, repeating until it succeeds or is cancelled; success
     * hands the core to the holder and builds the UI with the original saved state.
     */
    public void requestPassword(final Bundle savedInstanceState) {
		final EditText passwordView = new EditText(this);
		passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordView.setTransformationMethod(new PasswordTransformationMethod());

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Enter password");
		alertDialog.setView(passwordView);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.book_dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (core.authenticatePassword(passwordView.getText()
								.toString())) {
							holderFragment.muPDFCore = core;
							createUI(savedInstanceState);
						} else {
							requestPassword(savedInstanceState);
						}
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.book_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alertDialog.show();
	}

	@Override
	public void performPickFor(FilePicker picker) {
		// Not needed here
	}
	
	private MuPDFCore openFile(String path)
	{
		// Keeps the text after the last slash: "/books/a.pdf" gives "a.pdf", and a path with no
		// slash is used whole.
		int lastSlashPos = path.lastIndexOf('/');
		fileName = new String(lastSlashPos == -1
					? path
					: path.substring(lastSlashPos+1));
		try
		{
			// Also assigns the core field, so the caller's assignment only repeats it; an
			// exception makes the caller see null.
			core = new MuPDFCore(this, path);
			// New file: drop the old outline data
			OutlineActivityData.set(null);
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			return null;
		}
		return core;
	}
	
	private MuPDFCore openBuffer(byte buffer[], String magic)
	{
		try
		{
			// The intent's MIME type is passed as the format hint for parsing the buffer.
			core = new MuPDFCore(this, buffer, magic);
			// New file: drop the old outline data
			OutlineActivityData.set(null);
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			return null;
		}
		return core;
	}

    /**
     * Retained fragment with no view that carries the core across activity recreation; the
     * activity and the password dialog write its field directly.
     */
    public static class HolderFragment extends Fragment {
        private MuPDFCore muPDFCore;

        public static HolderFragment get(AppCompatActivity activity) {
            // Looked up by the class's simple name, so a recreated activity finds the retained
            // instance instead of adding a second one.
            HolderFragment holderFragment = (HolderFragment) activity.getSupportFragmentManager().findFragmentByTag(HolderFragment.class.getSimpleName());
            if (holderFragment == null) {
                holderFragment = new HolderFragment();
                activity.getSupportFragmentManager().beginTransaction().add(holderFragment, HolderFragment.class.getSimpleName()).commit();
            }
            return holderFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps muPDFCore alive while the activity is destroyed and
            // recreated.
            setRetainInstance(true);
        }
    }
}

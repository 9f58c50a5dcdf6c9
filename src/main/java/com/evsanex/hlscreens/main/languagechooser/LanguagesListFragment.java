/*
 * Screen that loads the language list through the base library fragment's request machinery and
 * shows it with a LanguagesDataSource. onCreate registers the result listener for REQUEST_ID, and
 * configureDataSources builds the data source. runRequestIfNeeded starts the fetch only when none
 * is running and no list is held. On success the list is kept, the stored language is marked
 * selected, rows are added and the callback is told. onSaveInstanceState stores the loaded list
 * under "list" and restoreState reads it back, and a non-null list keeps runRequestIfNeeded from
 * fetching again.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.PopupFragmentsCallback;

public class LanguagesListFragment extends BaseLibraryFragment {

    public static String TAG = LanguagesListFragment.class.getSimpleName();

    /**
     * One id ties registerListener, runRequest and isProcessing to the same request.
     */
    private final static int REQUEST_ID = 1;

    private LanguagesList languagesList;

    private LanguagesDataSource languagesDataSource;

    /**
     * The ISO code is stored before the callback runs, so a callback reading LanguageManager
     * already sees the new choice.
     */
    private LanguageViewHolder.Callback languageClickListener = new LanguageViewHolder.Callback() {
        @Override
        public void onLangClick(Language item) {
            LanguageManager.get().storeLastSelectedLang(item.getIsoCode());
            callback.onLanguageSelected(item);
        }
    };

    /**
     * Resolved in onAttach from the parent fragment first, falling back to the activity; whichever
     * is used must implement Callback or the cast throws.
     */
    private Callback callback;

    private RetainableResultReceiver.Listener<LanguagesList> languagesListListener = new RetainableResultReceiver.Listener<LanguagesList>() {
        @Override
        public void onSuccess(final Bundle extra, final LanguagesList result) {
            languagesList = result;
            //noinspection ConstantConditions
            languagesDataSource.setLastSelected(languagesList.getLang(LanguageManager.get().getLastStoredLang()));
            languagesDataSource.addItems(result.getLanguages());
            checkProgress();

            callback.onLanguagesLoaded(result);
        }

        @Override
        public void onError(final Bundle extra, final String message) {
            // languagesList stays null after a failure, so a later runRequestIfNeeded call fetches
            // again once the request is no longer processing.
            checkProgress();
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getParentFragment returns null when this fragment is attached directly to an activity,
        // which triggers the fallback below.
        callback = (Callback) getParentFragment();
        if (callback == null) {
            callback = (Callback) getActivity();
        }
    }

    public static LanguagesListFragment newInstance() {
        return new Builder().withBack().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerListener(REQUEST_ID, LanguagesList.class, languagesListListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_langs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        setTitle(getString(R.string.hl_lang));
    }

    @Override
    protected void onHeaderButtonClicked(final boolean isCloseButton) {
        // The close button asks the host to close the popup; any other header button keeps the
        // base behaviour.
        if (isCloseButton) {
            callback.closePopup();
        } else {
            super.onHeaderButtonClicked(isCloseButton);
        }
    }

    @Override
    protected void restoreState(Bundle arguments) {
        super.restoreState(arguments);
        // languagesDataSource must already exist here, so configureDataSources has to run before
        // restoreState.
        languagesList = arguments.getParcelable("list");
        if (languagesList != null) {
            languagesDataSource.setLastSelected(languagesList.getLang(LanguageManager.get().getLastStoredLang()));
            languagesDataSource.addItems(languagesList.getLanguages());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (languagesList != null) {
            outState.putParcelable("list", languagesList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        adapter.setColumns(1);

        languagesDataSource = new LanguagesDataSource(getContext());
        languagesDataSource.setLanguageClickListener(languageClickListener);
        adapter.addDataSource(languagesDataSource);
    }

    @Override
    protected void runRequestIfNeeded() {
        // Both conditions prevent a second parallel fetch and a refetch of a list already held.
        if (!isProcessing(REQUEST_ID) && languagesList == null) {
            runRequest(REQUEST_ID, LanguagesList.class, HLRequestBuilder.getLanguagesIntent(getContext()));
            checkProgress();
        }
    }

    @Override
    protected void checkProgress() {
        boolean isRequestPerformed = isProcessing(REQUEST_ID);
        boolean hasData = languagesList != null;
        // First load gives setProgress(true, true), a fetch while a list is held gives (false,
        // true), and an idle screen gives (false, false).
        setProgress((isRequestPerformed && !hasData), isRequestPerformed);
    }


    public static class Builder extends ToolbarFragment.Builder<LanguagesListFragment> {

        @Override
        protected LanguagesListFragment createFragment() {
            return new LanguagesListFragment();
        }
    }

    /**
     * Implemented by the parent fragment or the host activity; besides the popup actions, it
     * receives the chosen language and the loaded list.
     */
    public interface Callback extends PopupFragmentsCallback {
        void onLanguageSelected(Language language);

        void onLanguagesLoaded(LanguagesList languagesList);
    }
}

/*
 * Fragment base that adds a header toolbar whose one button either goes back or opens the menu.
 * Builder writes the chosen mode into the arguments, onCreate reads it back, and onViewCreated
 * wraps the topBar view and wires the button to the matching icon. A tap then reaches the host
 * activity, which must implement ToolbarActivityInterface.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evsanex.R;
import com.evsanex.activities.ToolbarActivityInterface;
import com.evsanex.view.Toolbar;

public abstract class ToolbarFragment extends RequestFragment {

    private ToolbarActivityInterface callback;
    private Toolbar toolbar;

    public static final String WITH_BACK = "withBack";
    public static final String WITH_MENU = "withMenu";


    private boolean withBack;
    private boolean withMenu;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHeaderButtonClicked(withBack);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked on attach so that a wrong host fails at once, not later on the first button tap.
        if (!(activity instanceof ToolbarActivityInterface)) {
            throw new ClassCastException("Parent activity must implements "
                    + ToolbarActivityInterface.class.getName());
        }

        callback = (ToolbarActivityInterface) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both flags stay false, and the toolbar gets no button.
        if (getArguments() != null) {
            withBack = getArguments().getBoolean(WITH_BACK, false);
            withMenu = getArguments().getBoolean(WITH_MENU, false);

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Layouts without a topBar view leave toolbar null, and setTitle then does nothing.
        if (findViewById(R.id.topBar) != null) {
            toolbar = new Toolbar(findViewById(R.id.topBar));
        }
        if (toolbar != null && (withBack || withMenu)) {
            int imageRes = 0;
            // Back wins if both flags are set, so its icon and its action always agree with
            // onHeaderButtonClicked.
            if (withBack) {
                imageRes = R.drawable.button_back_drawable;
            } else if (withMenu) {
                imageRes = R.drawable.button_menu_drawable;
            }
            toolbar.setButtonAction(buttonClickListener, imageRes);
        }

    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected void setTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Receives the withBack field: true closes the screen, false opens the menu.
     */
    protected void onHeaderButtonClicked(boolean withBack) {
        if (withBack) {
            callback.closeCurrentScreen();
        } else {
            callback.showMenu();
        }
    }

    /**
     * withBack and withMenu exclude each other, so the last call wins; with neither, build puts no
     * toolbar keys in the arguments.
     */
    public static abstract class Builder<T extends ToolbarFragment> {

        private boolean withBack;
        private boolean withMenu;


        public Builder<T> withBack() {
            withBack = true;
            withMenu = false;
            return this;
        }

        public Builder<T> withMenu() {
            withBack = false;
            withMenu = true;
            return this;
        }


        protected abstract T createFragment();

        public T build() {
            T f = createFragment();
            Bundle b = new Bundle();
            if (withBack) {
                b.putBoolean(ToolbarFragment.WITH_BACK, true);
            } else if (withMenu) {
                b.putBoolean(ToolbarFragment.WITH_MENU, true);
            }
            setupArgs(b);
            f.setArguments(b);
            return f;
        }

        /**
         * Hook for subclasses to add their own arguments to the bundle before it is set on the
         * fragment.
         */
        protected void setupArgs(Bundle b) {
        }

    }
}

/*
 * Fills the side drawer with menu rows and forwards each tap to the hosting activity's Callback
 * after closing the drawer; some taps also send analytics events. The host activity must implement
 * Callback and contain a DrawerLayout with the drawerLayout id. The rows are rebuilt from scratch
 * when the view is created and on every user state change reported while the fragment is started.
 * A drawer listener records whether the drawer was opened by a drag, so that edge-swipe openings
 * can be logged separately.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.model.SuperCategory;
import com.evsanex.user.User;
import com.evsanex.user.UserStateListener;

public class NavigationDrawerFragment extends BaseFragment implements UserStateListener{

    /**
     * Set in onAttach and cleared in onDetach; every click handler checks it for null because a
     * click can arrive while the fragment is detached.
     */
    private Callback callback;
    /**
     * Built from the activity in onCreate and used for every row and separator, so onCreate must
     * run before buildMenuSections.
     */
    private LayoutInflater inflater;
    private ViewGroup menuContainer;
    private DrawerLayout drawerLayout;
    /**
     * Captured when the fragment is constructed; onStart and onStop register and unregister this
     * fragment on it.
     */
    private User user = User.get();

    /**
     * Click handler for one super category row. Apart from forwarding the category, it logs the
     * editorial event when the row's name matches the editors' choice string, ignoring case.
     */
    private class SuperCategoryOnClickListener implements View.OnClickListener {
        private final SuperCategory category;

        public SuperCategoryOnClickListener(SuperCategory category) {
            this.category = category;
        }

        @Override
        public void onClick(View v) {
            closeDrawer();
            if (getString(R.string.menu_editors_choice).equalsIgnoreCase(category.getName())) {
                HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("Side_Menu_Editorial_Selection")
                        .build());
            }
            if (callback != null) {
                callback.openMenuCategory(category);
            }
        }
    }
    /**
     * The only plain row handler that sends an analytics event; it logs the shop button before
     * closing the drawer.
     */
    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction("Side_Menu_Shop_button")
                    .build());
            closeDrawer();
            if (callback != null) callback.openCategories();
        }
    };
    private View.OnClickListener myBooksOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) callback.showMyBooks();
        }
    };
    private View.OnClickListener settingsSectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) callback.showSettings();
        }
    };
    private View.OnClickListener infoSectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) callback.showInfo();
        }
    };
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) callback.showSearch();
        }
    };
    private View.OnClickListener evsaNexClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) callback.showEvsaNex();
        }
    };
    private View.OnClickListener myFilesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) callback.showMyFiles();
        }
    };
    private View.OnClickListener favoritesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) callback.showFavorites();
        }
    };

    public NavigationDrawerFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws ClassCastException with its own message if the host activity does not
            // implement Callback, so the fragment fails on attach rather than on the first click.
            callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity's inflater instead of the one passed to onCreateView, so the rows can
        // be rebuilt later, outside view creation.
        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        menuContainer = view.findViewById(R.id.menuContainer);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer lives in the activity's layout, not in this fragment's view. It is looked up
        // here, after onViewCreated, so it is still null during the first buildMenuSections.
        drawerLayout = getActivity().findViewById(R.id.drawerLayout);
        // setDrawerListener installs this as the drawer's single listener.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            // True once the drawer entered the dragging state since the last open or close.
            // Example: an edge swipe passes through STATE_DRAGGING, so onDrawerOpened logs the
            // swipe event. showMenu only settles the drawer and logs nothing.
            private boolean beenDragged = false;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if(beenDragged){
                    HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("Side_Menu_Edge_Swipe_call")
                            .build());
                }
                // Reset after each open so the next opening is judged on its own.
                beenDragged = false;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                beenDragged = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    beenDragged = true;
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true from this listener consumes every touch on the top container, so it does
        // not pass through to the views behind the drawer.
        findViewById(R.id.topMenuContainer).setOnTouchListener(globalTouchListener);

        buildMenuSections();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only between onStart and onStop. A user change while stopped
        // is not shown until the next change reported after a restart, because onStart does not
        // rebuild.
        user.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        user.removeListener(this);
    }

    /**
     * Passes this fragment's root view as the drawer to open, so it needs both onActivityCreated
     * and a created view; unlike closeDrawer, it does not check drawerLayout for null.
     */
    public void showMenu() {
        drawerLayout.openDrawer(getView());
    }

    public void hideMenu() {
        drawerLayout.closeDrawer(getView());
    }

    public boolean isMenuOpened() {
        return drawerLayout.isDrawerOpen(getView());
    }

    @Override
    public void onUserStateChanged(User user) {
        // A full rebuild, so rows such as the super categories reflect the new user state.
        buildMenuSections();
    }

    public interface Callback {
        void showSearch();
        void showEvsaNex();
        void showFavorites();
        void openCategories();
        void openMenuCategory(SuperCategory superCategory);

        void showMyBooks();

        void showMyFiles();

        void showSettings();

        void showInfo();
    }

    /**
     * Clears first so repeated calls do not duplicate sections. Order: library items, separator,
     * super categories, all categories, my books, separator, account and info.
     */
    private void buildMenuSections() {
        clearSections();
        addSection(getString(R.string.home_lib_section), R.drawable.side_icon_menu_library, evsaNexClickListener);
        addSection(getString(R.string.hl_favorites_section_title), R.drawable.icon_menu_select, favoritesClickListener);
        addSection(getString(R.string.my_files_section), R.drawable.side_icon_menu_myfiles, myFilesClickListener);
        addSeparator();
        for (SuperCategory superCategory : SuperCategory.getSuperCategories(getActivity())) {
            addSection(superCategory.getName(), R.drawable.side_icon_menu_choice, new SuperCategoryOnClickListener(superCategory));
        }
        addSection(getString(R.string.all_categories), R.drawable.side_icon_menu_choice, storeClickListener);
        addSection(getString(R.string.my_books), R.drawable.side_icon_menu_mybooks, myBooksOnClickListener);
        addSeparator();
        addSection(getString(R.string.account), R.drawable.side_icon_menu_account, settingsSectionListener);
        addSection(getString(R.string.info), R.drawable.side_icon_menu_info, infoSectionListener);
    }

    /**
     * Inflated without attaching and then added, so the separator lands at the end of the
     * container in call order.
     */
    private void addSeparator() {
        View view = inflater.inflate(R.layout.menu_divider, menuContainer, false);
        menuContainer.addView(view);
    }

    /**
     * Each call appends one row to the end of the container; buildMenuSections relies on this to
     * get the row order it wants.
     */
    private void addSection(String title, int iconResourceId, View.OnClickListener onClickListener) {
        View view = inflater.inflate(R.layout.list_item_menu_section, menuContainer, false);
        TextView titleView = view.findViewById(R.id.menuSectionTitle);
        ImageView iconView = view.findViewById(R.id.sectionIcon);
        iconView.setImageResource(iconResourceId);
        titleView.setText(title);
        view.setOnClickListener(onClickListener);
        menuContainer.addView(view);
    }

    private void clearSections() {
        menuContainer.removeAllViews();
    }

    /**
     * The null check makes clicks that happen before onActivityCreated skip closing the drawer;
     * the callback is still invoked.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(getView());
        }
    }

    /**
     * Returns true for every event, so all touches on the view it is set on are consumed.
     */
    private View.OnTouchListener globalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
}

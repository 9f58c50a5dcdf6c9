/*
 * Shows a screen that offers to open a store listing in the device's market app, under a toolbar
 * built with a back option. The root view consumes every touch so taps don't reach views beneath
 * it. Both buttons go through one onClick: cancel goes to the base class header-button handler,
 * and the other passes a market: details URI to ShareUtils.openLink.
 */
package com.evsanex.hlscreens.main.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.utils.ShareUtils;

public class MarketRedirectFragment extends ToolbarFragment implements View.OnClickListener {

    private static final String LOG_TAG = MarketRedirectFragment.class.getSimpleName();
    /**
     * Lets the base toolbar builder create this fragment type.
     */
    public static final class Builder extends ToolbarFragment.Builder<MarketRedirectFragment> {

        @Override
        protected MarketRedirectFragment createFragment() {
            return new MarketRedirectFragment();
        }
    }

    public static MarketRedirectFragment newInstance() {
        return new Builder()
                .withBack()
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market_redirect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes each touch on the root, so presses on empty areas stop here
        // instead of reaching whatever lies behind this fragment.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.goToGooglePlay).setOnClickListener(this);
        findViewById(R.id.marketCancel).setOnClickListener(this);
        setTitle(getString(R.string.market_redirect_title));
    }

    @Override
    public void onClick(final View v) {
        final int vId = v.getId();
        // Cancel reuses the toolbar's header-button handler rather than removing the fragment
        // itself.
        if (vId == R.id.marketCancel) {
            onHeaderButtonClicked(true);
        } else if (vId == R.id.goToGooglePlay) {
            openMarket();
        }
    }

    public void openMarket() {
        ShareUtils.openLink(getActivity(), "market://details?id=com.skyhorse.apps.homelibrary2");
    }
}

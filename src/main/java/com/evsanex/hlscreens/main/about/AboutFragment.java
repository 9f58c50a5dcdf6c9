/*
 * Shows a static about screen with a withBack toolbar and sends taps on its site, rating, mail and
 * social buttons to ShareUtils helpers. newInstance goes through the nested Builder, whose
 * createFragment supplies the instance for ToolbarFragment.Builder to set up. onViewCreated makes
 * this fragment the single click listener for all seven buttons and sets the title. onClick tells
 * the buttons apart by view id.
 */
package com.evsanex.hlscreens.main.about;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.utils.ShareUtils;

public class AboutFragment extends ToolbarFragment implements View.OnClickListener {

    private static final String LOG_TAG = AboutFragment.class.getSimpleName();

    public static AboutFragment newInstance() {
        return new Builder().withBack().build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes every touch that reaches the root view, so touches on empty
        // parts of this screen are not passed on to views behind it.
        getView().setOnTouchListener(new View.OnTouchListener() {
            // Lint flags touch listeners that never call performClick; this one only swallows
            // events.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.siteLogo).setOnClickListener(this);
        findViewById(R.id.siteLink).setOnClickListener(this);
        findViewById(R.id.like).setOnClickListener(this);
        findViewById(R.id.mail).setOnClickListener(this);

        findViewById(R.id.fbButton).setOnClickListener(this);
        findViewById(R.id.vkButton).setOnClickListener(this);
        findViewById(R.id.twitterButton).setOnClickListener(this);

        setTitle(getString(R.string.hl_about));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The logo and the text link open the same site address.
        if (id == R.id.siteLink || id == R.id.siteLogo) {
            ShareUtils.openLink(getActivity(), getString(R.string.hl_about_site));
        } else if (id == R.id.like) {
            openLike();
        } else if (id == R.id.mail) {
            ShareUtils.openEmail(getContext(),getString(R.string.hl_email_subject), null);
        } else if (id == R.id.fbButton){
            ShareUtils.openFacebook(getActivity(), getString(R.string.hl_share_text));
        } else if (id == R.id.vkButton){
            ShareUtils.openVk(getActivity(), getString(R.string.hl_share_text));
        } else if (id == R.id.twitterButton){
            ShareUtils.openTwitter(getActivity(), getString(R.string.hl_share_text));
        }
    }

    public void openLike() {
        ShareUtils.openLink(getActivity(), "market://details?id=" + getContext().getPackageName());
    }

    public static final class Builder extends ToolbarFragment.Builder<AboutFragment> {

        @Override
        protected AboutFragment createFragment() {
            return new AboutFragment();
        }
    }
}

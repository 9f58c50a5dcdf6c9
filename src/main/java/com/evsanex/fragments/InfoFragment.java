/*
 * Shows the app's bundled about page in a WebView, on a toolbar screen titled with the info
 * string. newInstance builds the screen through the shared ToolbarFragment builder with a back
 * control.
 */
package com.evsanex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsanex.R;

public class InfoFragment extends ToolbarFragment{

    private WebView webView;

    public static InfoFragment newInstance() {
        return new InfoFragment.Builder().withBack().build();
    }

    /**
     * Supplies the concrete fragment that the shared toolbar builder configures.
     */
    public static class Builder extends ToolbarFragment.Builder<InfoFragment> {

        @Override
        protected InfoFragment createFragment() {
            return new InfoFragment();
        }
    }

    public InfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = findViewById(R.id.webView);
        // Loads the page from the APK's asset folder, so no network access is needed.
        webView.loadUrl("file:///android_asset/about.html");
        setTitle(getString(R.string.info));
    }
}

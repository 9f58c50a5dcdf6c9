/*
 * Runs a Graph API "me" request for the current Facebook access token once, when the fragment is
 * created, and keeps the returned id, name, email and picture URL. The fragment is retained, so
 * the request and its results survive activity recreation. The result reaches a Callback at most
 * once. It arrives either when the response comes in, if a callback is already set, or later
 * through setCallback. isProcessing reports whether the response is still outstanding.
 */
package com.evsanex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequestFragment extends Fragment {

    private Callback callback;
    /**
     * Starts true and turns false when any response arrives, including one whose fields could not
     * be parsed.
     */
    private boolean isProcessing = true;

    private String email;
    private String name;
    private String facebookId;
    private String picture;
    /**
     * Set when the result has been handed to a callback; both delivery paths check or set it so a
     * result is passed on once.
     */
    private boolean delivered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the running request and the parsed fields when the activity
        // is recreated.
        setRetainInstance(true);
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                isProcessing = false;
                try {
                    // The fields are read in order, and the first missing one throws. For example,
                    // a response without email leaves email, facebookId and picture null.
                    name = response.getJSONObject().getString("name");
                    email = response.getJSONObject().getString("email");
                    facebookId = response.getJSONObject().getString("id");
                    JSONObject picLinks = response.getJSONObject().getJSONObject("picture");
                    picture = picLinks.getJSONObject("data").getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback is still called after a parse error, with whatever fields were read
                // before it.
                if (callback != null) {
                    delivered = true;
                    callback.onCompleted(facebookId, email, name, picture);
                }
            }
        });
        Bundle bundle = new Bundle();
        // Lists the profile fields the request asks for; the parsing above expects exactly these
        // keys.
        bundle.putString("fields", "id,name,email,picture");
        request.setParameters(bundle);
        request.executeAsync();
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
        // A callback set after the response gets the result only when facebookId was parsed and
        // nothing was delivered yet.
        if (this.callback != null
                && !TextUtils.isEmpty(facebookId) && !delivered) {
            delivered = true;
            this.callback.onCompleted(facebookId, email, name, picture);
        }
    }

    public interface Callback {
        void onCompleted(String facebookId, String email, String name, String picture);
    }
}

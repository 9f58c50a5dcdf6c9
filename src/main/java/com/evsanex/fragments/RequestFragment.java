/*
 * Base fragment that runs background requests by sending Intents to a service together with a
 * result receiver, keyed by an integer request id. A subclass registers a listener and response
 * type for each id, then calls runRequest. The receivers are kept in a retained, headless
 * ReceiversFragment found by a per-instance tag, so they outlive activity recreation. Listeners
 * are attached on resume and detached on pause. pendingIntents holds the requests started but not
 * yet answered, is saved with the instance state and drives isProcessing.
 */
package com.evsanex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.evsanex.R;
import com.evsanex.api.Api;
import com.evsanex.api.RequestService;
import com.evsanex.utils.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

public class RequestFragment extends BaseFragment {

    /**
     * Bundle key under which the pending intents are saved and restored.
     */
    private final static String PENDING_INTENTS = "otherVeryDifficultKeyForPendingIntents1234SaltSalt";
    /**
     * Bundle key for this instance's ReceiversFragment tag.
     */
    private final static String FRAGMENT_TAG = "fragmentTag";
    /**
     * Gives each newly created instance its own ReceiversFragment tag, skipping tags still in use
     * after the process was restored. Restored instances reuse their saved tag instead.
     */
    private static int tagCounter;

    /**
     * Not saved, so a subclass must register its listeners again after recreation, before onResume
     * attaches them.
     */
    private Map<Integer, RetainableResultReceiver.Listener<?>> listenersMap = new HashMap<>();
    private Map<Integer, Intent> pendingIntents = new HashMap<>();
    /**
     * The response class registered for each id; runRequest rejects a call whose class is not
     * equal to it.
     */
    private Map<Integer, Class<?>> mResponsesTypes = new HashMap<>();
    private String tag;
    /**
     * The very map owned by the retained ReceiversFragment, not a copy, so receivers put here
     * survive recreation.
     */
    private Map<Integer, ObservableReceiver<?>> receiversMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoreIntentsMap(savedInstanceState.getBundle(PENDING_INTENTS), pendingIntents);
            tag = savedInstanceState.getString(FRAGMENT_TAG);
        } else {
            // Example: with tagCounter at 0 and receiversFragment0 still present, the loop tries
            // receiversFragment1. That tag is free, so it is taken and the counter is left at 2.
            do {
                tag = "receiversFragment" + tagCounter;
                tagCounter++;
            } while (getActivity().getSupportFragmentManager().findFragmentByTag(tag) != null);
        }
        // Finds the holder under this tag or adds a new one, then takes its receivers map.
        receiversMap = ReceiversFragment.get(getActivity().getSupportFragmentManager(), tag).receiversMap;
        // After the process was restored no receiver is left to answer a saved pending request,
        // so it no longer counts as processing and is run again.
        pendingIntents.keySet().retainAll(receiversMap.keySet());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching on pause means no listener is called while the fragment is not resumed.
        detachListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches every stored receiver, including ones created before a configuration change.
        attachListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids are saved as string keys; restoreIntentsMap converts them back.
        outState.putBundle(PENDING_INTENTS, createIntentsMap(pendingIntents));
        // Saving the tag lets the recreated fragment find the same retained ReceiversFragment.
        outState.putString(FRAGMENT_TAG, tag);
    }

    /**
     * A second registration for the same id replaces both the listener and the response type.
     */
    protected <T extends Parcelable> void registerListener(int requestId, Class<T> responseType, RetainableResultReceiver.Listener<T> listener) {
        listenersMap.put(requestId, listener);
        mResponsesTypes.put(requestId, responseType);
    }

    /**
     * Fails unless the id was registered with exactly this response type. Any receiver already
     * stored for the id is detached, and its request is cancelled through the service if it was
     * still pending. A fresh receiver is then attached, stored, passed in the intent and the
     * service is started.
     */
    protected <T extends Parcelable> void runRequest(int requestId, Class<T> responseType, Intent intent) {
        Class<?> listenerResponseClass = mResponsesTypes.get(requestId);

        if (listenerResponseClass == null) {
            throw new NullPointerException("Listener for request with id " + requestId +
                    " isn't registered. Please, register listener in onCreate method");
        }

        // Exact class equality, so a subclass of the registered type is rejected too.
        if (!listenerResponseClass.equals(responseType)) {
            throw new IllegalArgumentException("Listener for " + requestId + " requestId is registered for "
                    + listenerResponseClass.getName() + " but not for " + responseType.getName());
        }

        Intent oldIntent = pendingIntents.get(requestId);
        ObservableReceiver receiver = receiversMap.get(requestId);
        if (receiver != null) {
            receiver.detach();
            // Clearing the observer stops a late result from the old receiver from removing the
            // new pending entry for the same id.
            receiver.receiverObserver = null;
            if (oldIntent != null) {
                // The old request's unique id is read from its intent, with 0 when the extra is
                // absent.
                cancelOldRequest(oldIntent.getIntExtra(Api.UNIQUE_ID, 0));
            }
        }

        receiver = new ObservableReceiver<T>();

        attachReceiver(requestId, receiver);
        receiversMap.put(requestId, receiver);
        // The receiver travels to the service as an intent extra, and the service answers through
        // it.
        intent.putExtra(Api.RESULT_RECEIVER, receiver);
        getActivity().startService(intent);
        // Recorded after the service is started; DefaultObserver removes it once the receiver
        // delivers a result.
        pendingIntents.put(requestId, intent);
    }

    /**
     * True from runRequest until a result reaches the receiver while an observer is attached. A
     * result that arrives while paused finds no observer, so the id stays pending.
     */
    protected boolean isProcessing(int requestId) {
        return pendingIntents.containsKey(requestId);
    }

    protected void baseErrorHandler(String errorMessage) {
        // Shows a toast only when there is no connection; errorMessage is not displayed.
        if (!AndroidUtils.hasConnection(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.hl_no_inet_error), Toast.LENGTH_LONG).show();
        }
    }

    private void attachListeners() {
        for (int requestId : receiversMap.keySet()) {
            attachReceiver(requestId, receiversMap.get(requestId));
        }
    }

    /**
     * The observer is always set, but the listener is attached only if one is registered for the
     * id.
     */
    private void attachReceiver(int requestId, ObservableReceiver<?> receiver) {
        RetainableResultReceiver.Listener listener = listenersMap.get(requestId);
        receiver.receiverObserver = new DefaultObserver(requestId);
        if (listener != null) {
            receiver.attach(listener);
        }
    }

    private void detachListeners() {
        for (ObservableReceiver<?> receiver : receiversMap.values()) {
            receiver.detach();
            receiver.receiverObserver = null;
        }
    }

    private interface ReceiverObserver {
        void onResultDelivered();
    }

    /**
     * Each id is stored under its decimal string, for example 7 under "7".
     */
    private Bundle createIntentsMap(Map<Integer, Intent> intentsMap) {
        Bundle bundle = new Bundle();
        for (Integer key : intentsMap.keySet()) {
            Intent savedIntent = intentsMap.get(key);
            bundle.putParcelable(key.toString(), savedIntent);
        }
        return bundle;
    }

    private void restoreIntentsMap(Bundle bundle, Map<Integer, Intent> intentsMap) {
        for (String key : bundle.keySet()) {
            try {
                // A key that is not a number ends in IllegalStateException.
                int receiverId = Integer.valueOf(key);
                Intent savedIntent = bundle.getParcelable(key);
                intentsMap.put(receiverId, savedIntent);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Something gone wrong with receivers keys in map \n" + e.getMessage());
            }
        }
    }

    private static class ObservableReceiver<T extends Parcelable> extends RetainableResultReceiver<T> {

        private ReceiverObserver receiverObserver;

        @Override
        protected void deliverResult(int resultCode, Bundle resultData) {
            // The local copy keeps the null check and the call on the same object even if the
            // field is cleared in between. Running the observer before super clears the pending
            // entry before the listener sees the result.
            ReceiverObserver receiverObserver = this.receiverObserver;
            if (receiverObserver != null) {
                receiverObserver.onResultDelivered();
            }
            super.deliverResult(resultCode, resultData);
        }
    }

    private class DefaultObserver implements ReceiverObserver {

        private final int requestId;

        public DefaultObserver(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onResultDelivered() {
            // Marks the request as answered, so isProcessing returns false for it.
            pendingIntents.remove(requestId);
        }
    }

    /**
     * Headless holder for the receivers. Being retained, it keeps the map across activity
     * recreation under the tag chosen by RequestFragment.
     */
    public static class ReceiversFragment extends Fragment {
        private Map<Integer, ObservableReceiver<?>> receiversMap = new HashMap<>();

        public static ReceiversFragment get(FragmentManager fragmentManager, String tag) {
            ReceiversFragment fragment = (ReceiversFragment)fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new ReceiversFragment();
                // The add is committed asynchronously, so findFragmentByTag may not see the new
                // fragment at once.
                fragmentManager.beginTransaction().add(fragment, tag).commit();
            }
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    /**
     * Asks the service to cancel the request with this unique id by sending the cancel action.
     */
    private void cancelOldRequest(int uniqueId) {
        Intent intent = new Intent(getActivity(), RequestService.class);
        intent.setAction(Api.ACTION_CANCEL_REQUEST);
        intent.putExtra(Api.UNIQUE_ID, uniqueId);
        getActivity().startService(intent);
    }
}

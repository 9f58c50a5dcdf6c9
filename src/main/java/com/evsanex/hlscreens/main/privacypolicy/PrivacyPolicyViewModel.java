/*
 * An empty lifecycle-scoped view model that holds no state or behavior.
 */
package com.evsanex.hlscreens.main.privacypolicy;

import android.arch.lifecycle.ViewModel;

public class PrivacyPolicyViewModel extends ViewModel {

    public PrivacyPolicyViewModel() {
    }
}

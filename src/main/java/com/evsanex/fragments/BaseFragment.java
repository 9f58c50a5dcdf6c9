/*
 * Gives subclasses a typed findViewById over the fragment's root view.
 */
package com.evsanex.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {

	protected <T extends View> T findViewById(int id) {
		return getView().findViewById(id);
	}
}

package com.zalrirex.fragments;

import android.support.v4.app.Fragment;

import com.zalrirex.activities.BaseActivity;

/**
 * Superclass for all Fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Helper method to retrieve the BaseActivity linked to this fragment.
     *
     * @return Corresponding BaseActivity.
     */
    public BaseActivity getBaseActivity() {

        // Check if the activity is existing.
        return getActivity() != null ? (BaseActivity) getActivity() : null;
    }


    /**
     * Method to retrieve the Title of the Fragment.
     *
     * @return The fragment title
     */
    public String getFragmentTitle() {

        // Return null if no title needed.
        return null;
    }
}

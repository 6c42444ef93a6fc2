package com.zalrirex.fragments;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrirex.R;
import com.material.widget.FloatingEditText;

/**
 * Custom fragment created with material.widget.FloatingEditText element
 * for creating Search dialogs
 */
public class SearchDialogFragment extends DialogFragment implements
        View.OnClickListener {

    private FloatingEditText companyName;
    private FloatingEditText companyNearby;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle("Search");

        View v = inflater.inflate(R.layout.search_dialog_layout, null);

        v.findViewById(R.id.btnYes).setOnClickListener(this);

        companyName = (FloatingEditText) v.findViewById(R.id.companyName);

        companyNearby = (FloatingEditText) v.findViewById(R.id.companyNearby);

        return v;
    }

    public void onClick(View v) {

        // The name text is sent as the query, with the nearby text added as a "near" parameter,
        // each URL-encoded, e.g. "acme & co" and "Des Moines" give "acme%20%26%20co&near=Des%20Moines".
        String query = Uri.encode(companyName.getText().toString())
                + "&near=" + Uri.encode(companyNearby.getText().toString());

        Log.d("Quantity: ", query);

        // The search runs on the list fragment the main screen shows.
        MainScreenListFragment listFragment = (MainScreenListFragment) getActivity()
                .getSupportFragmentManager().findFragmentById(R.id.mainScreenListFragment);
        listFragment.dialogSearching(query);
        dismiss();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}

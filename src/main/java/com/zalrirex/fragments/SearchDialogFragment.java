package com.zalrirex.fragments;

import android.content.DialogInterface;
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
        // e.g. "acme" and "Denver" give "acme&near=Denver"; neither value is URL-encoded.
        String quantity = companyName.getText().toString()
                + "&near=" + companyNearby.getText().toString();

        Log.d("Quantity: ", quantity);

        // Creates a fresh MainScreenListFragment rather than finding the displayed one, so
        // dialogSearching runs on an instance that is not attached.
        MainScreenListFragment callingActivity = new MainScreenListFragment();
        callingActivity.dialogSearching(quantity);
        dismiss();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}

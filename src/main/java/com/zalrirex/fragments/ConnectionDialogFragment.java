package com.zalrirex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Plain dialog telling the user there is no internet connection.
 */
public class ConnectionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("No connection")
                .setMessage("Check your internet connection and try again.")
                .setPositiveButton("OK", null)
                .create();
    }
}

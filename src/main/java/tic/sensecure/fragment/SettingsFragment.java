/*
 * Inflates the settings layout and fills two text views from the REGEDIT preferences: the stored
 * MAIL as the account and SERVERNAME as the server, each after its label.
 */
package tic.sensecure.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tic.sensecure.R;

/**
 * The account and the server the app is signed in with.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The same REGEDIT file that the login screens write; a key that was never stored shows as
        // an empty value after its label.
        SharedPreferences prefs = getContext().getSharedPreferences("REGEDIT", Context.MODE_PRIVATE);
        ((TextView) view.findViewById(R.id.settings_account)).setText(getString(R.string.account) + ": " + prefs.getString("MAIL", ""));
        ((TextView) view.findViewById(R.id.settings_server)).setText(getString(R.string.prompt_server) + ": " + prefs.getString("SERVERNAME", ""));
        return view;
    }
}

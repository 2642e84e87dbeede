/*
 * Shows ten switches that mirror one unit's override states, kept in step over the fragment's own
 * NetworkConnection. onCreateView reads connection settings from shared preferences and sets each
 * switch to send a command on click. onStart connects when the device has a network, and onStop
 * closes the read side. Incoming messages reach staticHandler, which shows status text, shows the
 * progress bar for a poll, and passes data to CommandParser. The parser gathers text between
 * parentheses and, for matching replies, sets a switch or hides the progress bar.
 */
package com.dordanix.www.sf_16m_control;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OverrideFragment extends Fragment {

    /**
     * The connection polls with type "3", which matches the "APPQ3" reply that processCommand
     * checks for.
     */
    Handler mHandler = new staticHandler(this);
    NetworkConnection networkConnection = new NetworkConnection(mHandler, "3");
    CommandParser cParse = new CommandParser();

    ProgressBar mProgressBarOverridePoll;

    /**
     * Index i holds the switch for override i + 1.
     */
    Switch[] mSwitchOverride = new Switch[10];

    public OverrideFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_override, container, false);

        // Settings are read each time the view is created, so a fresh view after a visit to
        // settings uses the new values.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        networkConnection.setIPAddress(sharedPref.getString("ip_address_preference", ""));
        networkConnection.setUnit(sharedPref.getString("unit_number_preference", "1"));
        networkConnection.setPollOnConnect(sharedPref.getBoolean("poll_on_connect_preference", true));
        networkConnection.setSerial(sharedPref.getBoolean("serial_port_preference", false));

        mProgressBarOverridePoll = view.findViewById(R.id.progressBarOverridePoll);

        mSwitchOverride[0] = view.findViewById(R.id.switchOverride1);
        mSwitchOverride[1] = view.findViewById(R.id.switchOverride2);
        mSwitchOverride[2] = view.findViewById(R.id.switchOverride3);
        mSwitchOverride[3] = view.findViewById(R.id.switchOverride4);
        mSwitchOverride[4] = view.findViewById(R.id.switchOverride5);
        mSwitchOverride[5] = view.findViewById(R.id.switchOverride6);
        mSwitchOverride[6] = view.findViewById(R.id.switchOverride7);
        mSwitchOverride[7] = view.findViewById(R.id.switchOverride8);
        mSwitchOverride[8] = view.findViewById(R.id.switchOverride9);
        mSwitchOverride[9] = view.findViewById(R.id.switchOverride10);

        for (int i = 0; i < 10; i++) {
            // Each listener holds its 1-based override number for the command it sends.
            mSwitchOverride[i].setOnClickListener(new overrideSwitchListener(Integer.toString(i + 1)));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // check for network connectivity
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, or one that is not connected, an indefinite notice is shown and
        // no connection is tried.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
        if (isConnected) {
            networkConnection.startClient();
        } else {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Network not available!",
                    Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This ends the receive loop; the next onStart opens a new socket.
        networkConnection.clientThreadInterrupt();
    }

    /**
     * Static, holding the fragment only weakly, so queued messages do not keep it alive. Messages
     * that arrive after the fragment is gone or detached are dropped.
     */
    private static class staticHandler extends Handler {
        private final WeakReference<OverrideFragment> mOverrideFrag;

        staticHandler(OverrideFragment oFrag){
            mOverrideFrag = new WeakReference<OverrideFragment>(oFrag);
        }

        @Override
        public void handleMessage(Message msg) {
            OverrideFragment oFrag = mOverrideFrag.get();
            if (oFrag == null || oFrag.getActivity() == null) return;
            Bundle data;
            int type;
            String message;

            data = msg.getData();
            type = data.getInt("data_type");
            message = data.getString("data");

            switch(type) {
                case NetworkConnection.STATUS_MESSAGE:
                    if (message != null) {
                        Snackbar.make(oFrag.getActivity().findViewById(android.R.id.content),
                                message, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case NetworkConnection.DATA_RECEIVED:
                    oFrag.cParse.parse(message);
                    break;
                case NetworkConnection.PROGRESS_VISIBLE:
                    oFrag.mProgressBarOverridePoll.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Replies can come split over several reads, so the parser keeps a partial command between
     * calls. '(' starts a new command and drops any unfinished one. ')' passes the text to
     * processCommand. Characters outside parentheses are ignored.
     */
    private class CommandParser {

        String parsedString;
        boolean parsedStringCmdStarted = false;

        void parse(String recv) {
            char c;
            for (int i = 0; i < recv.length(); i++) {
                c = recv.charAt(i);
                switch(c) {
                    case '(':
                        parsedString = "";
                        parsedStringCmdStarted = true;
                        break;
                    case ')':
                        if (parsedStringCmdStarted) {
                            processCommand(parsedString);
                            parsedStringCmdStarted = false;
                        }
                        break;
                    default:
                        if (parsedStringCmdStarted) { parsedString += Character.toString(c); }
                }
            }
        }

        /**
         * Both patterns match only from the start of the command. For unit "1", "U1AO3A1" turns
         * switch index 2 on. Replies from other units, override numbers outside 1..10, and
         * commands that match neither pattern change nothing.
         */
        void processCommand(String cmd) {
            Pattern pattern;
            Matcher matcher;

            // check for override state
            pattern = Pattern.compile("^U([0-9])AO([0-9]{1,2})A([0-1])");
            matcher = pattern.matcher(cmd);
            if (matcher.find()) {
                if (networkConnection.getUnitString().equals(matcher.group(1))) {
                    int index = Integer.parseInt(matcher.group(2)) - 1;
                    boolean state;
                    if (Integer.parseInt(matcher.group(3)) == 0) {
                        state = false;
                    } else {
                        state = true;
                    }
                    if (index >= 0 && index < 10) {
                        mSwitchOverride[index].setChecked(state);
                    }
                }
                return;
            }

            // check for poll ("APPQ" was sent)
            pattern = Pattern.compile("^U([0-9])APPQ3");
            // The reply to this fragment's poll hides the progress bar shown by PROGRESS_VISIBLE.
            matcher = pattern.matcher(cmd);
            if (matcher.find()) {
                if (networkConnection.getUnitString().equals(matcher.group(1))) {
                    // stop poll progress bar
                    mProgressBarOverridePoll.setVisibility(ProgressBar.INVISIBLE);
                }
                return;
            }
        }
    }

    private class overrideSwitchListener implements View.OnClickListener {

        String aoStr;

        public overrideSwitchListener(String ao) { aoStr = ao; }

        @Override
        public void onClick(View v) {
            // Unit "1" and override 3 give "[U1AO3A2]". The command does not include the switch's
            // checked state; processCommand later sets the switch from what the unit reports.
            networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                    "AO" + aoStr + "A2]");
        }
    }
}

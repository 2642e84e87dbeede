/*
 * Shows ten scene slots in a spinner and lets the user load or save the chosen scene on a unit by
 * sending bracketed text commands through a NetworkConnection. Connection settings come from the
 * default shared preferences when the view is built. The client is started in onStart only if a
 * network is up, and its thread is interrupted in onStop. Replies arrive as messages to a static
 * handler, which shows status text in a snackbar, shows the poll progress bar, or passes received
 * text to a CommandParser. That parser picks parenthesized commands out of the text, renames
 * scenes the unit reports, and hides the progress bar when the poll reply arrives.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SceneFragment extends Fragment {
    /**
     * Display names for scenes 1 to 10, indexed by spinner position; processCommand overwrites
     * entries as the unit reports names.
     */
    ArrayList<String> scene_names;
    Spinner mSpinnerScene;
    ProgressBar mProgressBarScenePoll;

    /**
     * Field initializers run in order, so the handler must be declared before networkConnection,
     * which is built with it; swapping them would pass null.
     */
    Handler mHandler = new staticHandler(this);
    NetworkConnection networkConnection = new NetworkConnection(mHandler, "2");
    CommandParser cParse = new CommandParser();

    public SceneFragment() {
    }

    /**
     * Holds the fragment only through a weak reference so a pending message does not keep it
     * alive; messages that arrive after the fragment is collected or detached from its activity
     * are dropped.
     */
    private static class staticHandler extends Handler {
        private final WeakReference<SceneFragment> mSceneFrag;

        staticHandler(SceneFragment frag) {
            mSceneFrag = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            SceneFragment frag = mSceneFrag.get();
            if (frag == null || frag.getActivity() == null) return;
            Bundle bundle = msg.getData();
            // Each message carries its kind under "data_type" and optional text under "data";
            // kinds not listed below are ignored.
            int msg_type = bundle.getInt("data_type");
            String msg_str = bundle.getString("data");

            switch (msg_type) {
                case NetworkConnection.STATUS_MESSAGE:
                    if (msg_str != null) {
                        Snackbar.make(frag.getActivity()
                                        .findViewById(android.R.id.content),
                                msg_str, Snackbar.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case NetworkConnection.DATA_RECEIVED:
                    // Received text goes to the single parser, whose state carries over from one
                    // message to the next.
                    frag.cParse.parse(msg_str);
                    break;
                case NetworkConnection.PROGRESS_VISIBLE:
                    frag.mProgressBarScenePoll.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_scene, container, false);

        // Read here, before onStart calls startClient, so the connection has its address, unit and
        // options before it connects. Defaults are an empty address, unit "1", poll on connect on,
        // and serial port off.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        networkConnection.setIPAddress(sp.getString("ip_address_preference", ""));
        networkConnection.setUnit(sp.getString("unit_number_preference", "1"));
        networkConnection.setPollOnConnect(sp.getBoolean("poll_on_connect_preference", true));
        networkConnection.setSerial(sp.getBoolean("serial_port_preference", false));

        // Placeholder names "Scene 1" to "Scene 10"; the unit's scene number for each entry is its
        // position plus one.
        scene_names = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            scene_names.add("Scene " + Integer.toString(i + 1));
        }

        mSpinnerScene = rootView.findViewById(R.id.spinnerSceneNames);
        mProgressBarScenePoll = rootView.findViewById(R.id.progressBarScenePoll);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                scene_names);
        mSpinnerScene.setAdapter(adapter);


        Button loadBtn = rootView.findViewById(R.id.buttonSceneLoad);
        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scene numbers are one-based: with unit "1" and the third entry selected
                // (position 2), this sends "[U1SP3LOAD]".
                String cmd = "[U" + networkConnection.getUnitString() + "SP"
                        + Integer.toString(mSpinnerScene.getSelectedItemPosition() + 1) + "LOAD]";
                networkConnection.sendCommand(cmd);
            }
        });

        Button saveBtn = rootView.findViewById(R.id.buttonSceneSave);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same form as load with SAVE, e.g. "[U1SP3SAVE]" for the third entry on unit 1.
                String cmd = "[U" + networkConnection.getUnitString() + "SP"
                        + Integer.toString(mSpinnerScene.getSelectedItemPosition() + 1) + "SAVE]";
                networkConnection.sendCommand(cmd);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() { //When this fragment starts
        super.onStart();

        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // The client starts only when an active network reports connected; otherwise an indefinite
        // snackbar is shown and no connection is tried.
        if (networkInfo != null && networkInfo.isConnected()) {
            // connect to the unit
            networkConnection.startClient();
        } else {
            // display error
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    "Network not available!", Snackbar.LENGTH_INDEFINITE).show();

        }
    }

    @Override
    public void onStop() { //When this fragment stops
        super.onStop();
        // Runs every time the fragment stops; onStart starts the client again when it returns.
        networkConnection.clientThreadInterrupt();
    }

    /**
     * Keeps its parse state across calls, so a command split over two received chunks is still
     * joined.
     */
    private class CommandParser {
        private boolean parsedStringCmdStarted = false;
        private String parsedString;

        // Takes a string assuming it is in the form (CMD)...(CMD)...
        // and sends only the command to processCommand()
        void parse(String str) {
            // Text outside parentheses is dropped. For "x(U1APPQ2)y" only "U1APPQ2" reaches
            // processCommand. A second '(' before ')' discards the partial command and starts
            // over, and a ')' with no open command is ignored.
            for (int i = 0; i < str.length(); i++) {
                final char c = str.charAt(i);

                switch (c) {
                    case '(':
                        parsedStringCmdStarted = true;
                        parsedString = "";
                        break;
                    case ')':
                        if (parsedStringCmdStarted == true) {
                            // Command is finished, so process it
                            processCommand(parsedString);
                            parsedStringCmdStarted = false;
                        }
                        break;
                    default:
                        if (parsedStringCmdStarted == true) {
                            // Found a char in a command, so add to parsedString
                            parsedString += c;
                        }
                        break;
                }
            }
        }

        // Takes a single command found between parentheses and processes it
        void processCommand(String cmd) {
            // Look for a scene name reported by the unit
            Pattern pattern = Pattern.compile("^U([0-9])SP([0-9]{1,2})N\"(.{1,16})\"");
            // Group 1 is the unit digit, group 2 the one- or two-digit scene number, and group 3
            // the quoted name of 1 to 16 characters. For U1SP3N"Dinner" on unit 1, the third entry
            // becomes Dinner.
            Matcher matcher = pattern.matcher(cmd);

            if (matcher.find()) {
                // A name reply for another unit is ignored but still ends processing at the return
                // below.
                if (networkConnection.getUnitString().equals(matcher.group(1))) {
                    // Valid unit found
                    int scene_num = Integer.parseInt(matcher.group(2));
                    String scene_name = matcher.group(3);
                    scene_num--;
                    // The pattern accepts numbers up to 99, but only scenes 1 to 10 map onto the
                    // list; for example, scene 12 gives index 11 and is skipped.
                    if (scene_num >= 0 && scene_num < 10) {
                        scene_names.set(scene_num, scene_name);
                        // A new adapter is set so the spinner redraws with the changed name. It
                        // resets the spinner to the first scene, so the chosen one is put back.
                        int selected = mSpinnerScene.getSelectedItemPosition();
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item,
                                scene_names);
                        mSpinnerScene.setAdapter(adapter);
                        mSpinnerScene.setSelection(selected);
                    }
                }
                return;
            }

            // This reply ends the poll and hides the progress bar shown on PROGRESS_VISIBLE, but
            // only when its unit digit matches this unit.
            pattern = Pattern.compile("^U([0-9])APPQ2");
            matcher = pattern.matcher(cmd);
            if (matcher.find()) {
                // Poll is finished
                if (networkConnection.getUnitString().equals(matcher.group(1))) {
                    mProgressBarScenePoll.setVisibility(View.INVISIBLE);
                }
            }
        }

    }
}

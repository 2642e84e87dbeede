/*
 * Drives one zone group of an audio control unit from a screen with a group picker, a source
 * picker, a volume bar and mute and power switches. User actions update the shared Groups and
 * Sources state and send bracketed text commands through NetworkConnection. Replies come back as
 * Handler messages and are parsed as parenthesised commands that update the same state and the
 * widgets. Connection settings are read from preferences in onCreateView, which the fragment
 * lifecycle runs before onStart starts the client; onStop interrupts the client thread.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupFragment extends Fragment {

    ProgressBar mProgressBarPoll;
    Spinner mSpinnerSource;
    /**
     * Last source spinner position already acted on. Code that calls setSelection writes the
     * target position here first, so the listener sees no change and sends no command back to the
     * unit.
     */
    int mSpinnerSourceLastPosition;
    Spinner mSpinnerGroup;
    /**
     * Same role as mSpinnerSourceLastPosition, for the group spinner. The group listener only
     * refreshes widgets and sends nothing.
     */
    int mSpinnerGroupLastPosition;
    SeekBar mSeekBarVolume;
    Switch mSwitchMute;
    Switch mSwitchPower;

    /**
     * The connection is handed this handler. Its messages reach staticHandler.handleMessage, which
     * picks an action from the "data_type" value in the message bundle.
     */
    Handler mHandler = new staticHandler(this);
    NetworkConnection networkConnection = new NetworkConnection(mHandler,"4");
    Sources source = new Sources();
    Groups group = new Groups();
    /**
     * One Toast is reused for every volume readout. Its text and position are changed before each
     * show.
     */
    Toast toast;

    public GroupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View viewReturnObject = inflater.inflate(R.layout.fragment_group, container, false);

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // An empty address is the default when no IP preference is stored. The unit string from
        // the connection is later compared with the unit digit of every reply.
        networkConnection.setIPAddress(mSharedPreferences.getString("ip_address_preference",""));
        networkConnection.setUnit(mSharedPreferences.getString("unit_number_preference","1"));
        networkConnection.setPollOnConnect(mSharedPreferences.getBoolean("poll_on_connect_preference",true));
        networkConnection.setSerial(mSharedPreferences.getBoolean("serial_port_preference",false));

        toast = Toast.makeText(getActivity(), "Undef", Toast.LENGTH_SHORT);

        mProgressBarPoll = viewReturnObject.findViewById(R.id.progressBarGroupPoll);
        mSpinnerSource = viewReturnObject.findViewById(R.id.spinnerGroupSource);
        mSpinnerGroup = viewReturnObject.findViewById(R.id.spinnerGroupName);
        mSeekBarVolume = viewReturnObject.findViewById(R.id.seekBarGroupVolume);
        mSwitchMute = viewReturnObject.findViewById(R.id.switchGroupMute);
        mSwitchPower = viewReturnObject.findViewById(R.id.switchGroupPower);

        ArrayAdapter<String> groupAdapter;
        // The adapter is built over the name list returned by Groups, which is that object's own
        // list, so setName changes what this adapter holds.
        groupAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_dropdown_item,group.getGroupNames());
        mSpinnerGroup.setAdapter(groupAdapter);
        mSpinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // bypass initial call
                if (position != mSpinnerGroupLastPosition) {

                    mSpinnerGroupLastPosition = position;

                    // The spinner position is used directly as the group index, 0 to 9. Every
                    // control is then reloaded from the stored state for that group.
                    group.setCurrentGroup(mSpinnerGroup.getSelectedItemPosition());
                    // The source spinner position comes from getReferenceFromSource rather than
                    // the raw source index. It is recorded before setSelection so the source
                    // listener does not resend it.
                    mSpinnerSourceLastPosition = source.getReferenceFromSource(group.getCurrentSource());
                    mSpinnerSource.setSelection(source.getReferenceFromSource(group.getCurrentSource()));
                    // Volume is stored from -80 to 0 and the bar shows progress 0 to 80; for
                    // example -40 becomes progress 40.
                    mSeekBarVolume.setProgress(80+group.getCurrentVolume());
                    mSwitchMute.setChecked(group.getCurrentMute());
                    mSwitchPower.setChecked(group.getCurrentPower());
                    // The mute switch can be used only while the group is powered.
                    mSwitchMute.setEnabled(group.getCurrentPower());
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> sourceAdapter;
        sourceAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_dropdown_item,source.getSourceNames());
        mSpinnerSource.setAdapter(sourceAdapter);
        mSpinnerSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // bypass initial call
                if (position != mSpinnerSourceLastPosition) {
                    mSpinnerSourceLastPosition = position;

                    // The spinner position is turned back into a source index, stored for the
                    // current group and sent as a one-based number. With unit string 1, group
                    // index 2 and source index 4, the command is [U1G3I5].
                    group.setCurrentSource(source.getSourceFromReference(position));
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "G" +
                            group.getCurrentGroupString() + "I" + group.getCurrentSourceString() + "]");
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mSeekBarVolume.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            // Per-listener state: the last accepted progress, the handler that schedules mAction,
            // and whether the user is still touching the bar.
            int mPreviousVolume;
            Handler mSeekBarHandler;
            boolean mHeldDown = false;
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {

                    // dis-allow big jumps
                    if (progress - mPreviousVolume > 6) {
                        // An upward move of more than 6 is cut to 6 above the last accepted value
                        // and the bar is reset. For example 40 dragged to 60 becomes 46, and
                        // mPreviousVolume stays 40. Downward moves are taken as they are and
                        // become the new reference.
                        progress = mPreviousVolume + 6;
                        seekBar.setProgress(progress);
                    } else {
                        mPreviousVolume = progress;
                    }

                    int seekBarLocationOnScreen[] = new int[2];
                    seekBar.getLocationOnScreen(seekBarLocationOnScreen);

                    // The toast sits above the bar, at the bar's top screen y minus twice the
                    // bar's height.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, seekBarLocationOnScreen[1] - seekBar.getHeight()*2);
                    // Progress 0 to 80 is shown as a percentage with integer division: 40 shows
                    // 50%, 80 shows 100%, and 7 shows 8%.
                    toast.setText("Volume " + Integer.toString(progress*10/8)+"%");
                    toast.show();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

                // Touching the bar records the starting value and starts the mAction loop, which
                // keeps sending volume while the finger is down.
                mPreviousVolume = seekBar.getProgress();
                mHeldDown = true;

                mSeekBarHandler = new Handler();
                mSeekBarHandler.post(mAction);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

                mPreviousVolume = seekBar.getProgress();
                // Clearing the flag ends the repeat, and the extra post sends the final position
                // once after release.
                mHeldDown = false;

                mSeekBarHandler = new Handler();
                mSeekBarHandler.post(mAction);
            }

            // Sends a volume command only when the bar differs from the stored volume. With group
            // index 0 and progress 55, it stores -25 and sends [U1G1V-25] for unit 1.
            private Runnable mAction = new Runnable() {

                @Override
                public void run() {

                    if (group.getCurrentVolume()!= mSeekBarVolume.getProgress()-80) {
                        group.setCurrentVolume(mSeekBarVolume.getProgress()-80);

                        networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "G" +
                                group.getCurrentGroupString() + "V" + group.getCurrentVolumeString() + "]");
                    }

                    // While the bar is held, the action reschedules itself every 250 ms. Once
                    // onStopTrackingTouch clears mHeldDown, the chain ends after its next run.
                    if (mHeldDown) {
                        mSeekBarHandler = new Handler();
                        mSeekBarHandler.postDelayed(mAction, 250);
                    }
                }
            };
        });

        // The switch state after the click decides the command: M1 when checked, M0 otherwise. The
        // stored mute of the current group is set to match.
        mSwitchMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSwitchMute.isChecked()) {
                    group.setCurrentMute(true);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "G" +
                            group.getCurrentGroupString()+"M1]");
                } else {
                    group.setCurrentMute(false);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "G" +
                            group.getCurrentGroupString()+"M0]");
                }

            }
        });

        // Like the mute switch, sending P1 or P0. The mute switch is re-enabled or disabled only
        // when the unit's power reply is parsed.
        mSwitchPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSwitchPower.isChecked()) {
                    group.setCurrentPower(true);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "G" +
                            group.getCurrentGroupString()+"P1]");
                } else {
                    group.setCurrentPower(false);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "G" +
                            group.getCurrentGroupString()+"P0]");
                }

            }
        });

        return viewReturnObject;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is started only when an active network reports connected. Otherwise an
        // indefinite snackbar is shown and no connection is attempted.
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            networkConnection.startClient();
        } else {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Network not available!", Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with startClient in onStart, so the client thread runs only while the fragment is
        // started.
        networkConnection.clientThreadInterrupt();
    }

    /**
     * Raises the stored volume of the current group by one step and sends a VU command, but only
     * below 0, the top of the range. The seek bar is not moved here.
     */
    public void volumeUp() {

        if (group.getCurrentVolume() < 0) {

            group.setCurrentVolume(group.getCurrentVolume() + 1);
            networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "G" +
                    group.getCurrentGroupString() + "VU]");
        }
    }

    /**
     * Mirror of volumeUp: lowers by one and sends VD only while above -80, the bottom of the
     * range.
     */
    public void volumeDown() {

        if (group.getCurrentVolume() > -80) {

            group.setCurrentVolume(group.getCurrentVolume() - 1);
            networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "G" +
                    group.getCurrentGroupString() + "VD]");
        }
    }

    /**
     * Static, and reaches the fragment only through a WeakReference, so queued messages do not
     * keep a destroyed fragment in memory.
     */
    private static class staticHandler extends Handler {

        private final WeakReference<GroupFragment> mGroupFrag;

        staticHandler(GroupFragment groupFrag) {
            mGroupFrag = new WeakReference<>(groupFrag);
        }

        @Override
        public void handleMessage(Message message) {

            GroupFragment groupFrag = mGroupFrag.get();
            // Messages are dropped once the fragment has been collected or is no longer attached
            // to an activity, since every branch below needs the activity or its views.
            if (groupFrag == null || groupFrag.getActivity() == null) return;
            Bundle messageData = message.getData();
            int dataType = messageData.getInt("data_type");
            String inputData = messageData.getString("data");

            // 0: status text, 1: control data, 2: poll started
            switch (dataType) {
                case NetworkConnection.STATUS_MESSAGE:
                    if (inputData != null)
                        Snackbar.make(groupFrag.getActivity().findViewById(android.R.id.content), inputData, Snackbar.LENGTH_SHORT).show();
                    break;
                case NetworkConnection.DATA_RECEIVED:
                    // Received text may hold any number of commands, or part of one. It goes
                    // through the single parser instance, which keeps its state between messages.
                    groupFrag.cParse.parse(inputData);
                    break;
                case NetworkConnection.PROGRESS_VISIBLE:
                    // Shows the poll progress bar. It is hidden again when processCommand sees the
                    // poll-end reply.
                    groupFrag.mProgressBarPoll.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    CommandParser cParse = new CommandParser();

    /**
     * Inner, not static, class: it writes this fragment's Groups, Sources and widgets directly
     * from the UI thread that runs the handler.
     */
    private class CommandParser {

        String parsedString;
        /**
         * Both fields outlive a parse call. A command split across two received chunks is joined,
         * and its text is kept until its closing bracket arrives.
         */
        boolean parsedStringCmdStarted = false;

        void parse(String data) {

            // Text outside brackets is skipped. For example "xx(U1G2M1)yy" yields one command,
            // U1G2M1.
            for (int charPos = 0; charPos < data.length(); ++charPos) {

                switch (data.charAt(charPos)) {
                    case '(':
                        // A new opening bracket drops any unfinished command and starts over.
                        parsedString = "";
                        parsedStringCmdStarted = true;
                        break;
                    case ')':
                        if (parsedStringCmdStarted) {

                            processCommand(parsedString);
                            // A closing bracket with no open command is ignored, so a stray ')'
                            // does nothing.
                            parsedStringCmdStarted = false;
                        }
                        break;
                    default:
                        if (parsedStringCmdStarted) {
                            parsedString += Character.toString(data.charAt(charPos));
                        }
                        break;
                }
            }
        }

        void processCommand(String input) {

            // Patterns are tried in order and the first match returns, so one command is applied
            // at most once. "U1G2VU" fails this pattern because V must be followed by '-' or a
            // digit, and falls through to the VU pattern.
            Pattern patternUnitGroupVolume = Pattern.compile("^U([0-9])G([0-9]{1,2})V(-?[0-9]{1,2})");
            Matcher matcherUnitGroupVolume = patternUnitGroupVolume.matcher(input);
            if (matcherUnitGroupVolume.find()) {

                // Replies for another unit number are ignored but still end the search.
                if (networkConnection.getUnitString().equals(matcherUnitGroupVolume.group(1))) {

                    int group_num = Integer.parseInt(matcherUnitGroupVolume.group(2));
                    int volume = Integer.parseInt(matcherUnitGroupVolume.group(3));

                    // Group numbers are one-based in the protocol. G1 to G10 become indexes 0 to
                    // 9; G0 and G11 fall outside and are ignored.
                    group_num--;
                    if (group_num >= 0 && group_num < Groups.GROUP_SIZE) {

                        // Absolute volumes outside -80 to 0 are ignored. A valid volume also
                        // clears the group's mute.
                        if (volume <= 0 && volume >=- 80) {
                            group.setVolume(group_num, volume);
                            group.setMute(group_num, false);

                            // Widgets follow only when the reply is for the group now on screen.
                            // Other groups just update stored state.
                            if (group_num == group.getCurrentGroup()) {
                                mSeekBarVolume.setProgress(80 + group.getCurrentVolume());
                                mSwitchMute.setChecked(false);
                            }
                        }
                    }
                }

                return;
            }

            Pattern patternUnitGroupVolumeUp = Pattern.compile("^U([0-9])G([0-9]{1,2})VU");
            Matcher matcherUnitGroupVolumeUp = patternUnitGroupVolumeUp.matcher(input);
            if (matcherUnitGroupVolumeUp.find()) {

                if (networkConnection.getUnitString().equals(matcherUnitGroupVolumeUp.group(1))) {

                    int group_num = Integer.parseInt(matcherUnitGroupVolumeUp.group(2));

                    group_num--;
                    if (group_num >= 0 && group_num < Groups.GROUP_SIZE) {

                        // VU is a relative step applied to the stored volume. At 0 the result 1
                        // fails the range check and nothing changes.
                        int volume = group.getVolume(group_num) + 1;
                        if (volume <= 0 && volume >= -80) {

                            group.setVolume(group_num, volume);
                            group.setMute(group_num, false);

                            if (group_num == group.getCurrentGroup()) {
                                mSeekBarVolume.setProgress(80 + group.getCurrentVolume());
                                mSwitchMute.setChecked(false);
                            }
                        }
                    }
                }

                return;
            }

            Pattern patternUnitGroupVolumeDown = Pattern.compile("^U([0-9])G([0-9]{1,2})VD");
            Matcher matcherUnitGroupVolumeDown = patternUnitGroupVolumeDown.matcher(input);
            if (matcherUnitGroupVolumeDown.find()) {

                if (networkConnection.getUnitString().equals(matcherUnitGroupVolumeDown.group(1))) {

                    int group_num = Integer.parseInt(matcherUnitGroupVolumeDown.group(2));

                    group_num--;
                    if (group_num >= 0 && group_num < Groups.GROUP_SIZE) {

                        // VD mirrors VU: at -80 the result -81 is rejected.
                        int volume = group.getVolume(group_num) - 1;
                        if (volume <= 0 && volume >=- 80) {

                            group.setVolume(group_num,volume);
                            group.setMute(group_num, false);

                            if (group_num == group.getCurrentGroup()) {
                                mSeekBarVolume.setProgress(80 + group.getCurrentVolume());
                                mSwitchMute.setChecked(false);
                            }
                        }
                    }
                }

                return;
            }

            Pattern patternUnitGroupInput = Pattern.compile("^U([0-9])G([0-9]{1,2})I([0-9]{1,2})");
            Matcher matcherUnitGroupInput = patternUnitGroupInput.matcher(input);
            if (matcherUnitGroupInput.find()) {

                if (networkConnection.getUnitString().equals(matcherUnitGroupInput.group(1))) {

                    int group_num = Integer.parseInt(matcherUnitGroupInput.group(2));
                    int input_num = Integer.parseInt(matcherUnitGroupInput.group(3));

                    group_num--;
                    input_num--;

                    if (group_num >= 0 && group_num < Groups.GROUP_SIZE) {
                        // Both numbers are decremented, then each is checked against its own table
                        // size before storing.
                        if (input_num >= 0 && input_num < Sources.SOURCE_SIZE) {

                            group.setSource(group_num,input_num);

                            if (group_num == group.getCurrentGroup()) {
                                // The last position is set first so that setSelection does not
                                // trigger the listener to send the same source back.
                                mSpinnerSourceLastPosition = source.getReferenceFromSource(input_num);
                                mSpinnerSource.setSelection(source.getReferenceFromSource(input_num));
                            }
                        }
                    }
                }

                return;
            }

            Pattern patternUnitGroupMute = Pattern.compile("^U([0-9])G([0-9]{1,2})M([0-1])");
            Matcher matcherUnitGroupMute = patternUnitGroupMute.matcher(input);
            if (matcherUnitGroupMute.find()) {

                if (networkConnection.getUnitString().equals(matcherUnitGroupMute.group(1))) {

                    int group_num = Integer.parseInt(matcherUnitGroupMute.group(2));
                    boolean muteState = (Integer.parseInt(matcherUnitGroupMute.group(3)) != 0);

                    group_num--;
                    if (group_num >= 0 && group_num < Groups.GROUP_SIZE) {

                        // The mute state is stored for any valid group, and only the visible
                        // switch follows.
                        group.setMute(group_num, muteState);

                        if (group_num == group.getCurrentGroup())
                            mSwitchMute.setChecked(muteState);
                    }
                }

                return;
            }

            Pattern patternUnitGroupPower = Pattern.compile("^U([0-9])G([0-9]{1,2})P([0-1])");
            Matcher matcherUnitGroupPower = patternUnitGroupPower.matcher(input);
            if (matcherUnitGroupPower.find()) {

                if (networkConnection.getUnitString().equals(matcherUnitGroupPower.group(1))) {

                    int group_num = Integer.parseInt(matcherUnitGroupPower.group(2));
                    boolean powerState = (Integer.parseInt(matcherUnitGroupPower.group(3)) != 0);

                    group_num--;
                    if (group_num >= 0 && group_num < Groups.GROUP_SIZE) {

                        group.setPower(group_num, powerState);
                        // Power on clears mute. Power off leaves the stored mute as it was.
                        if (powerState)
                            group.setMute(group_num, false);

                        if (group_num == group.getCurrentGroup()) {
                            mSwitchPower.setChecked(powerState);
                            // For the visible group, mute is usable only while powered, and power
                            // on also reloads the bar from the stored volume.
                            mSwitchMute.setEnabled(powerState);
                            if (powerState) {
                                mSwitchMute.setChecked(false);
                                mSeekBarVolume.setProgress(80 + group.getCurrentVolume());
                            }
                        }
                    }
                }

                return;
            }

            // Names are one to sixteen characters between double quotes.
            Pattern patternUnitGroupName = Pattern.compile("^U([0-9])G([0-9]{1,2})N\"(.{1,16})\"");
            Matcher matcherUnitGroupName = patternUnitGroupName.matcher(input);
            if (matcherUnitGroupName.find()) {

                if (networkConnection.getUnitString().equals(matcherUnitGroupName.group(1))) {

                    int group_num = Integer.parseInt(matcherUnitGroupName.group(2));

                    group_num--;
                    if (group_num >= 0 && group_num < Groups.GROUP_SIZE) {

                        group.setName(group_num, matcherUnitGroupName.group(3));

                        // Zeroing the last position before swapping the adapter makes a callback
                        // at position 0 from the new adapter count as no change. It is then set to
                        // the current group so the following setSelection also does nothing.
                        mSpinnerGroupLastPosition = 0;
                        ArrayAdapter<String> tempAdapter;
                        tempAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, group.getGroupNames());
                        mSpinnerGroup.setAdapter(tempAdapter);
                        mSpinnerGroupLastPosition = group.getCurrentGroup();
                        mSpinnerGroup.setSelection(group.getCurrentGroup());

                    }
                }

                return;
            }

            Pattern patternUnitInputName = Pattern.compile("^U([0-9])I([0-9]{1,2})N\"(.{1,16})\"");
            Matcher matcherUnitInputName = patternUnitInputName.matcher(input);
            if (matcherUnitInputName.find()) {

                if (networkConnection.getUnitString().equals(matcherUnitInputName.group(1))) {

                    int input_num = Integer.parseInt(matcherUnitInputName.group(2));

                    input_num--;
                    if (input_num >= 0 && input_num < Sources.SOURCE_SIZE) {

                        source.setName(input_num, matcherUnitInputName.group(3));

                        mSpinnerSourceLastPosition = 0;
                        // Names are rebuilt in Sources before a new adapter is made from them. The
                        // selection is restored through the same reference mapping used elsewhere,
                        // with the last position written first.
                        source.rebuildSourceNames();
                        ArrayAdapter<String> tempAdapter;
                        tempAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, source.getSourceNames());
                        mSpinnerSource.setAdapter(tempAdapter);
                        mSpinnerSourceLastPosition = source.getReferenceFromSource(group.getCurrentSource());
                        mSpinnerSource.setSelection(source.getReferenceFromSource(group.getCurrentSource()));
                    }
                }

                return;
            }

            // Stereo changes are handled like input names: store, rebuild the names, then reload
            // the spinner while keeping the current source selected.
            Pattern patternUnitInputStereo = Pattern.compile("^U([0-9])I([0-9]{1,2})STEREO([0-1])");
            Matcher matcherUnitInputStereo = patternUnitInputStereo.matcher(input);
            if (matcherUnitInputStereo.find()) {

                if (networkConnection.getUnitString().equals(matcherUnitInputStereo.group(1))) {

                    int input_num = Integer.parseInt(matcherUnitInputStereo.group(2));
                    boolean stereoEnable = (Integer.parseInt(matcherUnitInputStereo.group(3)) != 0);

                    input_num--;
                    if (input_num >= 0 && input_num < Sources.SOURCE_SIZE) {

                        source.setStereo(input_num,stereoEnable);

                        mSpinnerSourceLastPosition = 0;
                        source.rebuildSourceNames();
                        ArrayAdapter<String> tempAdapter;
                        tempAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, source.getSourceNames());
                        mSpinnerSource.setAdapter(tempAdapter);
                        mSpinnerSourceLastPosition = source.getReferenceFromSource(group.getCurrentSource());
                        mSpinnerSource.setSelection(source.getReferenceFromSource(group.getCurrentSource()));
                    }
                }

                return;
            }

            Pattern patternPollEnd = Pattern.compile("^U([0-9])APPQ4");
            Matcher matcherPollEnd = patternPollEnd.matcher(input);
            if (matcherPollEnd.find()) {

                if (networkConnection.getUnitString().equals(matcherPollEnd.group(1))) {

                    // Ends the poll indicator that the PROGRESS_VISIBLE message turned on.
                    mProgressBarPoll.setVisibility(View.INVISIBLE);
                }

                return;
            }

        }

    }

}

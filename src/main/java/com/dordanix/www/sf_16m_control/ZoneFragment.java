/*
 * Shows a control panel for the zones of a multi-zone unit and keeps it in step with the unit over
 * a network connection. Spinner, seek bar and switch actions update the local `zone` and `source`
 * models and send bracketed text commands of the form "[U<unit>Z<zone>...]" through
 * `networkConnection`. Replies come back as messages to `staticHandler`, whose `DATA_RECEIVED`
 * text goes to `CommandParser`, which updates the models and then the widgets. The stored last
 * spinner positions keep those widget updates from being sent back as new commands. `onCreateView`
 * configures the connection from preferences before `onStart` starts the client, and `onStop`
 * interrupts it.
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

public class ZoneFragment extends Fragment {
    /**
     * Must be declared above `networkConnection`, because field initializers run in textual order
     * and the connection is constructed with this handler; placed below, it would receive null.
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * `handleMessage` runs there.
     */
    Handler mHandler = new staticHandler(this);

    Spinner mSpinnerSource = null;
    /**
     * Source spinner position that was last applied, from either the user or incoming data. The
     * source listener sends a command only when a new position differs from it, so setting this
     * before a programmatic `setSelection` suppresses the echo.
     */
    int mSpinnerSourceLastPosition = 0;

    Spinner mSpinnerZone = null;
    /**
     * Same guard for the zone spinner; its initial 0 also filters the selection callback a Spinner
     * fires for position 0 when first laid out.
     */
    int mSpinnerZoneLastPosition = 0;

    SeekBar mSeekBarVolume = null;
    SeekBar mSeekBarBass = null;
    SeekBar mSeekBarTreble = null;
    Switch mSwitchMute = null;
    Switch mSwitchLoudness = null;

    ProgressBar mProgressBarPoll = null;

    Zones zone = new Zones();
    Sources source = new Sources();
    /**
     * Receives `mHandler` so that status, data and progress events from the connection are
     * delivered to this fragment.
     */
    NetworkConnection networkConnection = new NetworkConnection(mHandler, "0");
    /**
     * Inner (non-static) instance, so it reads and writes this fragment's models, widgets and
     * last-position fields directly.
     */
    CommandParser cParser = new CommandParser();

    /**
     * One Toast is reused for every seek bar readout, so dragging rewrites and re-shows the same
     * toast rather than queueing a new one per step.
     */
    Toast toast;

    /**
     * Static nested class holding only a WeakReference, so messages still queued for it do not
     * keep a destroyed fragment from being collected.
     */
    private static class staticHandler extends Handler {
        private final WeakReference<ZoneFragment> mZoneFrag;

        staticHandler(ZoneFragment instance) {
            mZoneFrag = new WeakReference<ZoneFragment>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            ZoneFragment thisInstance = mZoneFrag.get();
            // Drops the message once the fragment is gone or detached, since every case below
            // needs the activity or the fragment's views.
            if (thisInstance == null || thisInstance.getActivity() == null) return;
            int commandTag;
            String commandString;

            Bundle inBundle = msg.getData();
            commandTag = inBundle.getInt("data_type");
            commandString = inBundle.getString("data");

            switch(commandTag) {
                case NetworkConnection.STATUS_MESSAGE:
                    // A status message can arrive without text; only non-empty status is shown.
                    if (commandString != null) {
                        Snackbar.make(thisInstance.getActivity().findViewById(android.R.id.content), commandString, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case NetworkConnection.DATA_RECEIVED:
                    // Received text may hold several parenthesised commands or only part of one;
                    // the parser keeps its partial state between calls.
                    thisInstance.cParser.parse(commandString);
                    break;
                case NetworkConnection.PROGRESS_VISIBLE:
                    // Shown while a poll runs; the "APPQ0" reply in `processCommand` hides it
                    // again.
                    thisInstance.mProgressBarPoll.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this Fragment
        View view = inflater.inflate(R.layout.fragment_zone, container, false);

        // Preferences are reread every time the view is created, and `onCreateView` runs before
        // `onStart`, so `startClient` sees the current settings. Defaults are an empty address,
        // unit "1", polling on connect enabled and serial disabled.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        networkConnection.setIPAddress(sharedPref.getString("ip_address_preference", ""));
        networkConnection.setUnit(sharedPref.getString("unit_number_preference", "1"));
        networkConnection.setPollOnConnect(sharedPref.getBoolean("poll_on_connect_preference", true));
        networkConnection.setSerial(sharedPref.getBoolean("serial_port_preference", false));

        // The placeholder text is always replaced by a seek bar listener before the toast is
        // shown.
        toast = Toast.makeText(getActivity(), "Undef", Toast.LENGTH_SHORT);

        mSpinnerSource = view.findViewById(R.id.spinnerSource);
        mSpinnerZone = view.findViewById(R.id.spinnerZone);
        mSeekBarVolume = view.findViewById(R.id.seekBarVolume);
        mSeekBarBass = view.findViewById(R.id.seekBarBass);
        mSeekBarTreble = view.findViewById(R.id.seekBarTreble);
        mSwitchMute = view.findViewById(R.id.switchMute);
        mSwitchLoudness = view.findViewById(R.id.switchLoudness);
        mProgressBarPoll = view.findViewById(R.id.progressBarPoll);


        ArrayAdapter<String> adapterZone = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                zone.getZoneNames());
        mSpinnerZone.setAdapter(adapterZone);
        mSpinnerZone.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
           @Override
           public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
               // Selections equal to the stored position come from code or the initial layout and
               // are ignored. For a real change, the model switches zone and every widget is
               // reloaded from that zone's stored values.
               if (position != mSpinnerZoneLastPosition) {
                   mSpinnerZoneLastPosition = position;

                   zone.setCurrentZone(position);
                   // Updated before `setSelection` so the source listener sees no change and does
                   // not send an "I" command for this reload.
                   mSpinnerSourceLastPosition = source.getReferenceFromSource(zone.getCurrentSource());
                   mSpinnerSource.setSelection(source.getReferenceFromSource(zone.getCurrentSource()));
                   // Slider positions are offsets of the model values: volume + 80, so -80 maps to
                   // 0 and 0 to 80; bass and treble + 15, so -15 maps to 0 and +15 to 30.
                   // Programmatic `setProgress` reports `fromUser` false, so no toast appears and
                   // no command is sent.
                   mSeekBarVolume.setProgress(zone.getCurrentVolume() + 80);
                   mSeekBarBass.setProgress(zone.getCurrentBass() + 15);
                   mSeekBarTreble.setProgress(zone.getCurrentTreble() + 15);
                   mSwitchLoudness.setChecked(zone.getCurrentLoudness());
                   mSwitchMute.setChecked(zone.getCurrentMute());
               }
           }

           @Override
           public void onNothingSelected(AdapterView<?> parent) {

           }
           });

        ArrayAdapter<String> adapterSource = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                source.getSourceNames());
        mSpinnerSource.setAdapter(adapterSource);
        mSpinnerSource.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position != mSpinnerSourceLastPosition) {
                    mSpinnerSourceLastPosition = position;
                    // Converts the spinner position to a source number through `source`, stores it
                    // for the current zone and sends it, e.g. "[U" + unit + "Z" + zone + "I" +
                    // source + "]".
                    zone.setCurrentSource(source.getSourceFromReference(position));
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                            "Z" + zone.getCurrentZoneString() + "I" + zone.getCurrentSourceString() + "]");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set the seekbar listener
        mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Per-listener state: whether a touch is in progress, the last accepted position used
            // for rate limiting, and the handler that reschedules `mAction`.
            boolean mHeldDown = false;
            int mPreviousVolume;
            Handler mSeekBarHandler;

            // Runs immediately on touch start, then every 250 ms while held, and once more on
            // release. It sends a "V" command only when the slider (minus 80) differs from the
            // model, so holding still sends nothing. A run already scheduled at release finds the
            // value equal, sends nothing and stops because `mHeldDown` is false.
            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    if (zone.getCurrentVolume() != (mSeekBarVolume.getProgress() - 80)) {
                        zone.setCurrentVolume(mSeekBarVolume.getProgress() - 80);
                        networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                                "Z" + zone.getCurrentZoneString() + "V" + zone.getCurrentVolumeString() + "]");
                    }
                    if (mHeldDown == true) {
                        mSeekBarHandler = new Handler();
                        mSeekBarHandler.postDelayed(mAction, 250); // 1/4 second
                    }
                }
            };

            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Check whether this change occurred on the user interacted with
                // the seekbar or not
                if(fromUser) {
                    // Limits upward jumps to 6 steps from the last accepted position: with
                    // previous 40, a tap at 70 becomes 46. Clamped moves do not advance
                    // `mPreviousVolume`, so repeated far taps stay limited to +6 from the same
                    // base. Downward moves are not limited.
                    if ((progress - mPreviousVolume) > 6) {
                        progress = mPreviousVolume + 6;
                        // Also caps the slider at the zone's maximum volume plus the 80 offset; a
                        // maximum of -10 caps the slider at 70.
                        if (progress > zone.getCurrentMaxVolume() + 80) progress = zone.getCurrentMaxVolume() + 80;
                        seekBar.setProgress(progress);
                    } else {
                        // Even a small move cannot pass the zone maximum; the capped value becomes
                        // the new base.
                        if (progress > zone.getCurrentMaxVolume() + 80) {
                            progress = zone.getCurrentMaxVolume() + 80;
                            seekBar.setProgress(progress);
                        }
                        mPreviousVolume = progress;
                    }

                    int[] location = new int[2];
                    seekBar.getLocationOnScreen(location);

                    // Show the value of the seekBar in the toast
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - 3*seekBar.getHeight());
                    // Shows progress scaled by 10/8 with integer division: 80 reads 100%, 40 reads
                    // 50%, 7 reads 8%.
                    toast.setText("Volume " + Integer.toString(progress*10/8) + "%");
                    toast.show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // When the user starts touching the seekbar
                mPreviousVolume = seekBar.getProgress();
                mHeldDown = true;
                mSeekBarHandler = new Handler();
                mSeekBarHandler.post(mAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the user stops touching the seekbar
                mPreviousVolume = seekBar.getProgress();
                mHeldDown = false;
                mSeekBarHandler = new Handler();
                mSeekBarHandler.post(mAction);

            }
        });

        mSeekBarBass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean mHeldDown = false;
            int mPreviousBass;
            Handler mSeekBarHandler;

            // Same loop as volume, with a 15 offset and a "BASS" command built from the model's
            // bass string.
            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    if (zone.getCurrentBass() != (mSeekBarBass.getProgress() - 15)) {
                        zone.setCurrentBass(mSeekBarBass.getProgress() - 15);
                        networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                                "Z" + zone.getCurrentZoneString() + "BASS" + zone.getCurrentBassString() + "]");
                    }
                    if (mHeldDown == true) {
                        mSeekBarHandler = new Handler();
                        mSeekBarHandler.postDelayed(mAction, 250); // 1/4 second
                    }
                }
            };

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Check whether this change occurred on the user interacted with
                // the seekbar or not
                if(fromUser) {
                    // Limits bass to 3 steps either way per event: with previous 15, a tap at 25
                    // becomes 18 and a tap at 5 becomes 12. Only moves within 3 advance the base.
                    if ((progress - mPreviousBass) > 3) {
                        progress = mPreviousBass + 3;
                        seekBar.setProgress(progress);
                    } else if ((mPreviousBass - progress) > 3) {
                        progress = mPreviousBass - 3;
                        seekBar.setProgress(progress);
                    } else {
                        mPreviousBass = progress;
                    }

                    int[] location = new int[2];
                    seekBar.getLocationOnScreen(location);

                    // Show the value of the seekBar in the toast
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - 2*seekBar.getHeight());
                    // Reads the slider after any clamping and maps -15..+15 to -100..100% using
                    // integer division toward zero: progress 18 reads 20%, 16 reads 6%, 0 reads
                    // -100%.
                    toast.setText("Bass " + Integer.toString((mSeekBarBass.getProgress() - 15)*100/15) + "%");
                    toast.show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // When the user starts touching the seekbar
                mPreviousBass = seekBar.getProgress();
                mHeldDown = true;
                mSeekBarHandler = new Handler();
                mSeekBarHandler.post(mAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the user stops touching the seekbar
                mPreviousBass = mSeekBarBass.getProgress();
                mHeldDown = false;
                mSeekBarHandler = new Handler();
                mSeekBarHandler.post(mAction);
            }
        });

        mSeekBarTreble.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int mPreviousTreble;
            boolean mHeldDown = false;
            Handler mSeekBarHandler;

            // Same periodic send loop as bass, sending "TREB" with the treble value (slider minus
            // 15).
            Runnable mAction = new Runnable() {
                @Override
                public void run() {
                    if (zone.getCurrentTreble() != (mSeekBarTreble.getProgress() - 15)) {
                        zone.setCurrentTreble(mSeekBarTreble.getProgress() - 15);
                        networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                                "Z" + zone.getCurrentZoneString() + "TREB" + zone.getCurrentTrebleString() + "]");
                    }
                    if (mHeldDown == true) {
                        mSeekBarHandler = new Handler();
                        mSeekBarHandler.postDelayed(mAction, 250); // 1/4 second
                    }
                }
            };

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Check whether this change occurred on the user interacted with
                // the seekbar or not
                if(fromUser) {
                    // Same ±3 step limit as bass, applied to treble.
                    if ((progress - mPreviousTreble) > 3) {
                        progress = mPreviousTreble + 3;
                        seekBar.setProgress(progress);
                    } else if ((mPreviousTreble - progress) > 3) {
                        progress = mPreviousTreble - 3;
                        seekBar.setProgress(progress);
                    } else {
                        mPreviousTreble = progress;
                    }

                    int[] location = new int[2];
                    seekBar.getLocationOnScreen(location);

                    // Show the value of the seekBar in the toast
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - 2*seekBar.getHeight());
                    // Same percentage mapping as bass: (progress - 15) * 100 / 15.
                    toast.setText("Treble " + Integer.toString((mSeekBarTreble.getProgress() - 15)*100/15) + "%");
                    toast.show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // When the user starts touching the seekbar
                mPreviousTreble = seekBar.getProgress();
                mHeldDown = true;
                mSeekBarHandler = new Handler();
                mSeekBarHandler.post(mAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the user stops touching the seekbar
                mPreviousTreble = seekBar.getProgress();
                mHeldDown = false;
                mSeekBarHandler = new Handler();
                mSeekBarHandler.post(mAction);
            }
        });

        // A click listener rather than a checked-change listener, so `setChecked` calls from zone
        // changes or parsed replies do not send commands. The state after the click selects "LD1"
        // or "LD0".
        mSwitchLoudness.setOnClickListener(new Switch.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSwitchLoudness.isChecked()) {
                    zone.setCurrentLoudness(true);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                            "Z" + zone.getCurrentZoneString() + "LD1]");
                } else {
                    zone.setCurrentLoudness(false);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                            "Z" + zone.getCurrentZoneString() + "LD0]");
                }
            }
        });

        // Same pattern for mute: a user click stores the new state and sends "M1" or "M0";
        // programmatic `setChecked` sends nothing.
        mSwitchMute.setOnClickListener(new Switch.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSwitchMute.isChecked()) {
                    zone.setCurrentMute(true);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                            "Z" + zone.getCurrentZoneString() + "M1]");
                } else {
                    zone.setCurrentMute(false);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() +
                            "Z" + zone.getCurrentZoneString() + "M0]");
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts the client only when the system reports an active connected network. Otherwise it
        // shows a snackbar that stays until dismissed.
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

        // Paired with `startClient` in `onStart`, so the client runs only while the fragment is
        // started.
        networkConnection.clientThreadInterrupt();
    }

    /**
     * Steps the model by one only while below the zone's maximum and sends a relative "VU" rather
     * than an absolute value. The slider is not touched here; it moves only when a "V" reply is
     * parsed.
     */
    public void volumeUp() {
        if (zone.getCurrentVolume() < zone.getCurrentMaxVolume()) {
            zone.setCurrentVolume(zone.getCurrentVolume() + 1);
            networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "Z" +
                    zone.getCurrentZoneString() + "VU]");

        }
    }

    public void volumeDown() {
        // Mirrors `volumeUp`, stopping at `Zones.ZONE_MIN_VOL` and sending "VD".
        if (zone.getCurrentVolume() > Zones.ZONE_MIN_VOL) {
            zone.setCurrentVolume(zone.getCurrentVolume() - 1);
            networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "Z" +
                    zone.getCurrentZoneString() + "VD]");
        }
    }

    /**
     * Buffer and flag persist between `parse` calls, so a command split across chunks, such as
     * "(U1Z1" then "V-20)", is still assembled. Text outside parentheses is discarded.
     */
    class CommandParser {
        String parsedString;
        boolean parsedStringCmdStarted = false;

        // Collects the text between '(' and ')' and processes each such command
        void parse(String commands) {
            char cmd;

            for(int i = 0; i < commands.length(); i++) {
                cmd = commands.charAt(i);
                switch (cmd)
                {
                    case '(':
                        // A '(' always starts a fresh buffer, discarding any unfinished command
                        // before it.
                        parsedString = "";
                        parsedStringCmdStarted = true;
                        break;
                    case ')':
                        // A ')' with no open '(' is ignored; after processing, characters are
                        // ignored until the next '('.
                        if (parsedStringCmdStarted == true) {
                            processCommand(parsedString);
                            parsedStringCmdStarted = false;
                        }
                        break;
                    default:
                        if (parsedStringCmdStarted == true) {
                            parsedString = parsedString + Character.toString(cmd);
                        }
                        break;
                }
            }
        }

        /**
         * Tries each pattern in turn. The first that matches returns, even when the unit differs
         * or a value is out of range, so later patterns are not tried. Patterns are anchored at
         * the start only, so trailing text is ignored. Zone and source numbers arrive 1-based and
         * are reduced by one. A command is applied only when its single-digit unit equals the
         * configured unit string.
         */
        void processCommand(String command) {
            Matcher m;

            // Volume report, e.g. "U1Z3V-20": zone index 2, volume -20. Within the volume limits
            // it is stored and that zone's mute is cleared. If it is the shown zone, the slider
            // moves to 60 and the mute switch turns off, neither of which sends a command.
            m = Pattern.compile("^U([0-9])Z([0-9]{1,2})V(-?[0-9]{1,2})").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    int zoneCurrent;
                    int currentVolume;

                    // A valid zone and volume command received
                    zoneCurrent = Integer.parseInt(m.group(2)) - 1;
                    currentVolume = Integer.parseInt(m.group(3));
                    if ((zoneCurrent >= 0) && (zoneCurrent <= 15)) {
                        if ((currentVolume <= Zones.ZONE_MAX_VOL) && (currentVolume >= Zones.ZONE_MIN_VOL)) {
                            zone.setVolume(zoneCurrent, currentVolume);
                            zone.setMute(zoneCurrent, false);
                            if (zoneCurrent == zone.getCurrentZone()) {
                                mSeekBarVolume.setProgress(zone.getCurrentVolume() + 80);
                                mSwitchMute.setChecked(false);
                            }
                        }
                    }
                }
                return;
            }

            // Source report, e.g. "U1Z2I3": zone index 1 gets source index 2. Zone and source
            // indexes must both fall within 0..15.
            m = Pattern.compile("^U([0-9])Z([0-9]{1,2})I([0-9]{1,2})").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    int zoneCurrent;
                    int sourceCurrent;

                    // A valid zone and source command received
                    zoneCurrent = Integer.parseInt(m.group(2)) - 1;
                    sourceCurrent = Integer.parseInt(m.group(3)) - 1;
                    if ((zoneCurrent >= 0) && (zoneCurrent <= 15) && (sourceCurrent >= 0) && (sourceCurrent <= 15)) {
                        zone.setSource(zoneCurrent, sourceCurrent);
                        if (zoneCurrent == zone.getCurrentZone()) {
                            // Set before `setSelection` so the source listener treats the change
                            // as already applied and does not echo it.
                            mSpinnerSourceLastPosition = source.getReferenceFromSource(sourceCurrent);
                            mSpinnerSource.setSelection(source.getReferenceFromSource(sourceCurrent));
                        }
                    }
                }
                return;
            }

            // Mute report with a single 0/1 digit. The `setChecked` below does not trigger the
            // switch's click listener, so nothing is sent back.
            m = Pattern.compile("^U([0-9])Z([0-9]{1,2})M([0-1])").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    boolean muteState = false;
                    int zoneCurrent;

                    // A valid zone and mute command received
                    zoneCurrent = Integer.parseInt(m.group(2)) - 1;
                    if(Integer.parseInt(m.group(3)) != 0) muteState = true;
                    if ((zoneCurrent >= 0) && (zoneCurrent <= 15)) {
                        zone.setMute(zoneCurrent, muteState);
                        if (zoneCurrent == zone.getCurrentZone()) {
                            mSwitchMute.setChecked(muteState);
                        }
                    }
                }
                return;
            }

            // Loudness report, handled like mute: stored for the zone and reflected on the switch
            // only for the shown zone.
            m = Pattern.compile("^U([0-9])Z([0-9]{1,2})LD([0-1])").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    boolean loudnessState = false;
                    int zoneCurrent;

                    // A valid zone and loudness command received
                    zoneCurrent = Integer.parseInt(m.group(2)) - 1;
                    if(Integer.parseInt(m.group(3)) != 0) loudnessState = true;
                    if ((zoneCurrent >= 0) && (zoneCurrent <= 15)) {
                        zone.setLoudness(zoneCurrent, loudnessState);
                        if (zoneCurrent == zone.getCurrentZone()) {
                            mSwitchLoudness.setChecked(loudnessState);
                        }
                    }
                }
                return;
            }

            // Bass report within `ZONE_MIN_BASS`..`ZONE_MAX_BASS`; the shown zone's slider is set
            // from the stored value plus 15.
            m = Pattern.compile("^U([0-9])Z([0-9]{1,2})BASS(-?[0-9]{1,2})").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    int zoneCurrent;
                    int bassQuantity;

                    // A valid zone and bass command received
                    zoneCurrent = Integer.parseInt(m.group(2)) - 1;
                    bassQuantity = Integer.parseInt(m.group(3));
                    if ((zoneCurrent >= 0) && (zoneCurrent <= 15)) {
                        if ((bassQuantity <= Zones.ZONE_MAX_BASS) && (bassQuantity >= Zones.ZONE_MIN_BASS)) {
                            zone.setBass(zoneCurrent, bassQuantity);
                            if (zoneCurrent == zone.getCurrentZone()) {
                                mSeekBarBass.setProgress(zone.getBass(zoneCurrent) + 15);
                            }
                        }
                    }
                }
                return;
            }

            // Treble report, handled like bass with the treble limits.
            m = Pattern.compile("^U([0-9])Z([0-9]{1,2})TREB(-?[0-9]{1,2})").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    int zoneCurrent;
                    int trebleQuantity;

                    // A valid zone and treble command received
                    zoneCurrent = Integer.parseInt(m.group(2)) - 1;
                    trebleQuantity = Integer.parseInt(m.group(3));
                    if ((zoneCurrent >= 0) && (zoneCurrent <= 15)) {
                        if ((trebleQuantity <= Zones.ZONE_MAX_TREBLE) && (trebleQuantity >= Zones.ZONE_MIN_TREBLE)) {
                            zone.setTreble(zoneCurrent, trebleQuantity);
                            if (zoneCurrent == zone.getCurrentZone()) {
                                mSeekBarTreble.setProgress(zone.getTreble(zoneCurrent) + 15);
                            }
                        }
                    }
                }
                return;
            }

            // Source name between quotes, 1 to 16 characters, for source indexes 0..19, e.g.
            // U1I4N"Radio" names index 3. The names are rebuilt and the spinner gets a new
            // adapter, then the current source's position is stored before it is reselected, so
            // the redraw sends no "I" command.
            m = Pattern.compile("^U([0-9])I([0-9]{1,2})N\"(.{1,16})\"").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    int sourceCurrent;

                    // A valid source name command received
                    sourceCurrent = Integer.parseInt(m.group(2)) - 1;
                    if ((sourceCurrent >= 0) && (sourceCurrent <= 19)) {
                        source.setName(sourceCurrent, m.group(3));
                        mSpinnerSourceLastPosition = 0;
                        source.rebuildSourceNames();
                        // Redraw spinnerSource
                        ArrayAdapter<String> adapterSource = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item,
                                source.getSourceNames());
                        mSpinnerSource.setAdapter(adapterSource);
                        mSpinnerSourceLastPosition = source.getReferenceFromSource(zone.getCurrentSource());
                        mSpinnerSource.setSelection(source.getReferenceFromSource(zone.getCurrentSource()));
                    }
                }
                return;
            }

            // Zone name, handled like a source name. The zone spinner is rebuilt and reselected at
            // `zone.getCurrentReferenceZone()`, with the last position stored first to suppress a
            // zone reload.
            m = Pattern.compile("^U([0-9])Z([0-9]{1,2})N\"(.{1,16})\"").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    int zoneCurrent;

                    // A valid zone name command received
                    zoneCurrent = Integer.parseInt(m.group(2)) - 1;
                    if ((zoneCurrent >= 0) && (zoneCurrent <= 15)) {
                        zone.setName(zoneCurrent, m.group(3));
                        mSpinnerZoneLastPosition = 0;
                        zone.rebuildZoneNames();
                        // Redraw spinnerZone
                        ArrayAdapter<String> adapterZone = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item,
                                zone.getZoneNames());
                        mSpinnerZone.setAdapter(adapterZone);
                        mSpinnerZoneLastPosition = zone.getCurrentReferenceZone();
                        mSpinnerZone.setSelection(zone.getCurrentReferenceZone());
                    }
                }
                return;
            }

            // Membership report; the third number is passed to the zone model as text. The zone
            // spinner is then rebuilt and reselected the same way as for a zone name.
            m = Pattern.compile("^U([0-9])O([0-9]{1,2})Z([0-9]{1,2})").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    // A valid zone membership command received
                    zone.setZoneMembership(m.group(3));
                    mSpinnerZoneLastPosition = 0;
                    zone.rebuildZoneNames();
                    // Redraw spinnerZone
                    ArrayAdapter<String> adapterZone = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item,
                            zone.getZoneNames());
                    mSpinnerZone.setAdapter(adapterZone);
                    mSpinnerZoneLastPosition = zone.getCurrentReferenceZone();
                    mSpinnerZone.setSelection(zone.getCurrentReferenceZone());
                }
                return;
            }

            // Stereo flag for sources 0..19, defaulting to true and cleared only by a 0 digit. The
            // source spinner is rebuilt because its names are regenerated after the change.
            m = Pattern.compile("^U([0-9])I([0-9]{1,2})STEREO([0-1])").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    boolean stereoState = true;
                    int sourceCurrent;

                    // A valid source stereo command received
                    sourceCurrent = Integer.parseInt(m.group(2)) - 1;
                    if(Integer.parseInt(m.group(3)) == 0) stereoState = false;
                    if ((sourceCurrent >= 0) && (sourceCurrent <= 19)) {
                        source.setStereo(sourceCurrent, stereoState);
                        mSpinnerSourceLastPosition = 0;
                        source.rebuildSourceNames();
                        // Redraw spinnerSource
                        ArrayAdapter<String> adapterSource = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item,
                                source.getSourceNames());
                        mSpinnerSource.setAdapter(adapterSource);
                        mSpinnerSourceLastPosition = source.getReferenceFromSource(zone.getCurrentSource());
                        mSpinnerSource.setSelection(source.getReferenceFromSource(zone.getCurrentSource()));
                    }
                }
                return;
            }

            // Maximum volume is only stored; no widget changes. It takes effect through the slider
            // cap in `onProgressChanged` and the limit in `volumeUp`.
            m = Pattern.compile("^U([0-9])Z([0-9]{1,2})MV(-?[0-9]{1,2})").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    int zoneCurrent;
                    int maxVolumeQuantity;

                    // A valid zone and maxVolume command received
                    zoneCurrent = Integer.parseInt(m.group(2)) - 1;
                    maxVolumeQuantity = Integer.parseInt(m.group(3));
                    if ((zoneCurrent >= 0) && (zoneCurrent <= 15)) {
                        if ((maxVolumeQuantity <= Zones.ZONE_MAX_VOL) && (maxVolumeQuantity >= Zones.ZONE_MIN_VOL)) {
                            zone.setMaxVolume(zoneCurrent, maxVolumeQuantity);
                        }
                    }
                }
                return;
            }

            // End of a poll for this unit; hides the progress bar that `PROGRESS_VISIBLE` made
            // visible.
            m = Pattern.compile("^U([0-9])APPQ0").matcher(command);
            if(m.find()) {
                if(networkConnection.getUnitString().equals(m.group(1)) == true) {
                    // Poll complete
                    mProgressBarPoll.setVisibility(View.INVISIBLE);
                }
                return;
            }
        }
    }
}

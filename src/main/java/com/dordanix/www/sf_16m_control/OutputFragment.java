/*
 * Drives one screen of a networked audio unit: spinners, seek bars and switches choose an output,
 * its source, volume, mute, power and the filter type, frequency and gain of each DSP band. Every
 * user change is written to the Outputs model and then sent through NetworkConnection as a
 * bracketed text command such as "[U1O2M1]". Incoming text arrives as Handler messages and goes to
 * CommandParser, which cuts out each "(...)" segment, matches it against fixed patterns, updates
 * the Outputs and Sources models and mirrors changes for the output on screen into the controls.
 * Each *LastPosition field is set before a programmatic setSelection, so spinner listeners can
 * tell a device-driven update from a user pick and do not send the value back. Preferences are
 * applied in onCreateView, the client is started in onStart and interrupted in onStop.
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The models, network client and parser are built once with the fragment, while the view fields
 * stay null until onCreateView fills them; listeners and the parser all read and write the same
 * fields.
 */
public class OutputFragment extends Fragment {

    // handlers and static handler
    Handler mHandler = new staticHandler(this);
    /**
     * A static nested class holding only a WeakReference, so a queued message does not keep a
     * destroyed fragment reachable. Because it is built in a field initialiser, it uses the looper
     * of the thread that constructs the fragment, and the parser's direct view updates depend on
     * that being the UI thread.
     */
    private static class staticHandler extends Handler {
        private final WeakReference<OutputFragment> mOutputFrag;
        staticHandler(OutputFragment frag) { mOutputFrag = new WeakReference<OutputFragment>(frag); }
        @Override
        public void handleMessage(Message msg) {
            OutputFragment frag = mOutputFrag.get();
            // Messages that arrive after the fragment was collected or detached from its activity
            // are dropped, since the code below needs views and the activity.
            if (frag == null || frag.getActivity() == null) return;
            int data_type;
            String data_data;
            // The Bundle carries an int under "data_type" that picks the case and an optional
            // string under "data"; a type that matches no case is ignored.
            Bundle b = msg.getData();
            data_type = b.getInt("data_type");
            data_data = b.getString("data");
            switch (data_type) {
                case NetworkConnection.STATUS_MESSAGE:
                    // network thread status message
                    if (data_data != null) {
                        Snackbar.make(frag.getActivity().findViewById(android.R.id.content), data_data, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case NetworkConnection.DATA_RECEIVED:
                    // received data from the network, hand it to the parser
                    frag.cParse.parse(data_data);
                    break;
                case NetworkConnection.PROGRESS_VISIBLE:
                    // network polling begun
                    frag.mProgressBarPoll.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    // other controls
    Spinner mSpinnerSource = null;
    int mSpinnerSourceLastPosition = 0;         // need saved so we know if it actually changes
    Spinner mSpinnerOutput = null;
    /**
     * Set before programmatic selection of the output spinner, so the listener skips the full
     * control refresh it would otherwise run.
     */
    int mSpinnerOutputLastPosition = 0;         // need saved so we know if it actually changes
    SeekBar mSeekBarVolume = null;
    Switch mSwitchMute = null;
    Switch mSwitchPower = null;
    ProgressBar mProgressBarPoll = null;
    // dsp controls
    Spinner[] mSpinnerDSP = new Spinner[Outputs.FILTER_SIZE];
    /**
     * Per band, the filter type last shown or chosen; the code uses one number both as spinner
     * position and as the Outputs filter-type constant.
     */
    int[]  mSpinnerDSPLastPosition = new int[Outputs.FILTER_SIZE];
    /**
     * Frequency bars use the log scale of frequencyToSlider, and gain bars hold gain plus 15, so
     * progress 0 means -15 dB.
     */
    SeekBar[] mSeekBarDSPFreq = new SeekBar[Outputs.FILTER_SIZE];
    SeekBar[] mSeekBarDSPGain = new SeekBar[Outputs.FILTER_SIZE];

    /**
     * One Toast shared by all seek bars; each drag step changes its text and position and shows
     * the same instance again rather than making a new toast per step.
     */
    Toast toast;

    Outputs output = new Outputs();
    /**
     * Model of the sources, also used to translate between source numbers and source spinner
     * positions.
     */
    Sources source = new Sources();

    /**
     * Field initialisers run in textual order, so mHandler is already built when it is passed
     * here. "1" is this screen's poll type; onCreateView sets the unit from preferences.
     */
    NetworkConnection networkConnection = new NetworkConnection(mHandler, "1");
    /**
     * Has its own partial-command state and is fed only from the DATA_RECEIVED case of the
     * handler.
     */
    CommandParser cParse = new CommandParser();

    // return seekbar slider position from given freq
    private int frequencyToSlider(int freq) {

                        /* mapped onto a logarithmic scale: 1000 * log10(freq), offset by 1477 so that
                        *  the low end of the frequency range sits at the start of the slider. */

        return Math.round( (float) (Math.log10(freq) * 1000.0)) - 1477;
    }

    // return the actual target frequency from seekbar slider position, inverse of frequencyToSlider
    private int sliderToFrequency(int slider_position) {
        // Inverse of frequencyToSlider. Example: slider 0 gives 10^1.477, about 29.99, rounded to
        // 30 Hz; slider 1523 gives 10^3 = 1000 Hz. Each slider step multiplies the frequency by
        // about 1.0023, so a round trip can shift a value by rounding: 20000 Hz maps to step 2824,
        // which maps back to 19999 Hz.
        return Math.round( (float) Math.pow(10, ((slider_position + 1477.0) / 1000.0)) );
    }

    /**
     * Builds the command for one band from the values the model already holds for the current
     * output, so callers must update the model first, as every caller does. The band index is
     * 0-based here and 1-based on the wire. Example: with unit "1" and output string "2", band
     * index 0 set to high pass at 80 Hz gives "[U1O2B1HPF80]"; a parametric band at -3 dB and 1000
     * Hz gives "[U1O2B1P-3F1000]".
     */
    void sendDSPCommand(int index) {

        String dsp_command = "";

        switch ( output.getCurrentFilterType(index) ) {
            case Outputs.BYPASS:
                // Bypass carries no values, only the band number and the word BYPASS.
                dsp_command  = "[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "B" +
                        Integer.toString(index + 1) + "BYPASS]";
                break;
            case Outputs.HIGHPASS:
                dsp_command  = "[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "B" +
                        Integer.toString(index + 1) + "HPF" + Integer.toString(output.getCurrentFrequency(index)) + "]";
                break;
            case Outputs.HIGHSHELF:
                // Shelf and parametric commands put the gain before the frequency, separated by F;
                // the parser reads them back in the same order.
                dsp_command  = "[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "B" +
                        Integer.toString(index + 1) + "HS" + Integer.toString(output.getCurrentGain(index)) +
                        "F" + Integer.toString(output.getCurrentFrequency(index)) + "]";
                break;
            case Outputs.LOWPASS:
                dsp_command  = "[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "B" +
                        Integer.toString(index + 1) + "LPF" + Integer.toString(output.getCurrentFrequency(index)) + "]";
                break;
            case Outputs.LOWSHELF:
                dsp_command  = "[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "B" +
                        Integer.toString(index + 1) + "LS" + Integer.toString(output.getCurrentGain(index)) +
                        "F" + Integer.toString(output.getCurrentFrequency(index)) + "]";
                break;
            case Outputs.PARAMETRIC:
                dsp_command  = "[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "B" +
                        Integer.toString(index + 1) + "P" + Integer.toString(output.getCurrentGain(index)) +
                        "F" + Integer.toString(output.getCurrentFrequency(index)) + "]";
                break;
            default:

                break;

        }

        networkConnection.sendCommand(dsp_command);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_output, container, false);

        // These settings are given to the client here, before onStart starts it; missing entries
        // give an empty IP address, unit "1", polling on connect and serial off.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        networkConnection.setIPAddress(sp.getString("ip_address_preference", ""));
        networkConnection.setUnit(sp.getString("unit_number_preference", "1"));
        networkConnection.setPollOnConnect(sp.getBoolean("poll_on_connect_preference", true));
        networkConnection.setSerial(sp.getBoolean("serial_port_preference", false));

        // Placeholder text only; every show call below sets the real text first.
        toast = Toast.makeText(getActivity(), "Undef", Toast.LENGTH_SHORT);

        //
        // enumerate and initialize all controls
        //
        mSpinnerOutput = view.findViewById(R.id.spinnerOutputOutput);
        // Views are looked up before any adapter or listener is set, because listeners and the
        // parser reach them through these fields.
        mSpinnerSource = view.findViewById(R.id.spinnerOutputSource);
        mSeekBarVolume = view.findViewById(R.id.seekBarOutputVolume);
        mSwitchMute = view.findViewById(R.id.switchOutputMute);
        mSwitchPower = view.findViewById(R.id.switchOutputPower);
        mProgressBarPoll = view.findViewById(R.id.progressBarOutputPoll);
        // dsp controls
        mSpinnerDSP[0] = view.findViewById(R.id.spinnerDSPType1);
        // The band views are looked up one index at a time; the loops below run to
        // Outputs.FILTER_SIZE, so every index below that size needs a view here, and index i must
        // be band i+1 to agree with sendDSPCommand and the parser.
        mSpinnerDSP[1] = view.findViewById(R.id.spinnerDSPType2);
        mSpinnerDSP[2] = view.findViewById(R.id.spinnerDSPType3);
        mSpinnerDSP[3] = view.findViewById(R.id.spinnerDSPType4);
        mSpinnerDSP[4] = view.findViewById(R.id.spinnerDSPType5);
        mSpinnerDSP[5] = view.findViewById(R.id.spinnerDSPType6);
        mSpinnerDSP[6] = view.findViewById(R.id.spinnerDSPType7);
        // controls / arrays in strict order
        mSeekBarDSPFreq[0] = view.findViewById(R.id.seekBarDSPFreq1);
        mSeekBarDSPFreq[1] = view.findViewById(R.id.seekBarDSPFreq2);
        mSeekBarDSPFreq[2] = view.findViewById(R.id.seekBarDSPFreq3);
        mSeekBarDSPFreq[3] = view.findViewById(R.id.seekBarDSPFreq4);
        mSeekBarDSPFreq[4] = view.findViewById(R.id.seekBarDSPFreq5);
        mSeekBarDSPFreq[5] = view.findViewById(R.id.seekBarDSPFreq6);
        mSeekBarDSPFreq[6] = view.findViewById(R.id.seekBarDSPFreq7);
        mSeekBarDSPGain[0] = view.findViewById(R.id.seekBarDSPGain1);
        mSeekBarDSPGain[1] = view.findViewById(R.id.seekBarDSPGain2);
        mSeekBarDSPGain[2] = view.findViewById(R.id.seekBarDSPGain3);
        mSeekBarDSPGain[3] = view.findViewById(R.id.seekBarDSPGain4);
        mSeekBarDSPGain[4] = view.findViewById(R.id.seekBarDSPGain5);
        mSeekBarDSPGain[5] = view.findViewById(R.id.seekBarDSPGain6);
        mSeekBarDSPGain[6] = view.findViewById(R.id.seekBarDSPGain7);

        // Spinner positions index the model's output name list; getOutputFromReference and
        // getReferenceFromOutput convert between positions and output numbers.
        ArrayAdapter<String> adapter_output = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, output.getOutputNames());

        mSpinnerOutput.setAdapter(adapter_output);
        mSpinnerOutput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A refresh runs only when the position really changes; a programmatic
                // setSelection made after mSpinnerOutputLastPosition was updated is skipped, and
                // so is a first callback for position 0 while the stored value is still 0.
                if (position != mSpinnerOutputLastPosition) {

                    mSpinnerOutputLastPosition = position;

                    output.setCurrentOutput(output.getOutputFromReference(position));

                    mSpinnerSourceLastPosition = source.getReferenceFromSource(output.getCurrentSource());
                    mSpinnerSource.setSelection( source.getReferenceFromSource( output.getCurrentSource()) );
                    // Volume bar progress is dB plus 80, so -80 dB is progress 0 and -20 dB is
                    // progress 60.
                    mSeekBarVolume.setProgress(output.getCurrentVolume() + 80);
                    mSwitchMute.setChecked(output.getCurrentMute());
                    mSwitchPower.setChecked(output.getCurrentPower());
                    // all DSP

                    for (int i = 0; i < Outputs.FILTER_SIZE; i++) {

                        // Same guard for each band's type spinner, which would otherwise send the
                        // band's settings straight back.
                        mSpinnerDSPLastPosition[i] = output.getCurrentFilterType(i);
                        mSpinnerDSP[i].setSelection(output.getCurrentFilterType(i));

                        // Pass filters use frequency only, shelves and parametric use frequency
                        // and gain, bypass uses neither; a disabled bar keeps its last progress.
                        switch (output.getCurrentFilterType(i)) {
                            case Outputs.HIGHPASS:
                            case Outputs.LOWPASS:
                                mSeekBarDSPFreq[i].setEnabled(true);
                                mSeekBarDSPGain[i].setEnabled(false);
                                mSeekBarDSPFreq[i].setProgress(frequencyToSlider(output.getCurrentFrequency(i)));
                                break;
                            case Outputs.HIGHSHELF:
                            case Outputs.LOWSHELF:
                            case Outputs.PARAMETRIC:
                                mSeekBarDSPFreq[i].setEnabled(true);
                                mSeekBarDSPGain[i].setEnabled(true);
                                mSeekBarDSPFreq[i].setProgress(frequencyToSlider(output.getCurrentFrequency(i)));
                                // Gain bar progress is dB plus 15, so -15 dB is 0 and +6 dB is 21.
                                mSeekBarDSPGain[i].setProgress(output.getCurrentGain(i) + 15);
                                break;
                            case Outputs.BYPASS:
                                mSeekBarDSPFreq[i].setEnabled(false);
                                mSeekBarDSPGain[i].setEnabled(false);
                                break;
                            default:
                                break;
                        }
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Source spinner positions map to source numbers through getSourceFromReference and
        // getReferenceFromSource.
        ArrayAdapter<String> adapter_source = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, source.getSourceNames());

        mSpinnerSource.setAdapter(adapter_source);
        mSpinnerSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only a position different from the stored one passes; programmatic selections
                // stored beforehand by the output listener or the parser stop here.
                if (position != mSpinnerSourceLastPosition) {
                    mSpinnerSourceLastPosition = position;

                    // The model is updated first because the command reads the source back through
                    // getCurrentSourceString; e.g. unit "1", output "2" and source "3" give
                    // "[U1O2I3]".
                    output.setCurrentSource(source.getSourceFromReference(position));
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "I" + output.getCurrentSourceString() + "]");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // One instance per band, with i as the 0-based band index. Nothing is sent from
        // onProgressChanged; action runs once at touch-down, every 250 ms while heldDown is true
        // and once more at release, so a drag sends at most about four commands a second and the
        // release position is sent if it differs from the model.
        class seekBarFrequencyListener implements SeekBar.OnSeekBarChangeListener {

            public seekBarFrequencyListener(int index) {
                i = index;
            }

            int i;
            boolean heldDown = false;
            Handler seekHandler;

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // A tick where the slider's frequency equals the model's sends nothing, so
                    // holding still adds no traffic.
                    if ((output.getCurrentFrequency(i)) != (sliderToFrequency(mSeekBarDSPFreq[i].getProgress()))) {
                        output.setCurrentFrequency(i, sliderToFrequency(mSeekBarDSPFreq[i].getProgress()));
                        sendDSPCommand(i);
                    }
                    // Re-posting keeps the loop alive only while the finger is down;
                    // onStopTrackingTouch clears heldDown so the chain ends after its next run.
                    if (heldDown) {
                        // A fresh Handler binds to the calling thread's looper, here the UI thread
                        // that runs the view callbacks.
                        seekHandler = new Handler();
                        seekHandler.postDelayed(action, 250);
                    }
                }
            };

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags show the toast; setProgress calls from the parser or the output
                // refresh arrive with fromUser false and stay silent.
                if(fromUser ) {
                    int[] location = new int[2];
                    seekBar.getLocationOnScreen(location);
                    // Places the toast above the bar: the bar's screen y minus twice the bar's
                    // height.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - (mSeekBarDSPFreq[i].getHeight()*2));
                    toast.setText("Frequency " + Integer.toString(sliderToFrequency(progress)) + " Hz");
                    toast.show();
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The action posted here starts the 250 ms loop.
                heldDown = true;
                seekHandler = new Handler();
                seekHandler.post(action);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // heldDown is cleared before the final post, so that run sends the release
                // position and does not post again.
                heldDown = false;
                seekHandler = new Handler();
                seekHandler.post(action);
            }
        }

        // Same timing and loop as the frequency listener, but the value is gain: model gain is
        // progress minus 15.
        class seekBarGainListener implements SeekBar.OnSeekBarChangeListener {

            public seekBarGainListener(int index) { i = index; }

            int i;

            boolean heldDown = false;
            Handler seekHandler;

            Runnable action = new Runnable() {
                @Override
                public void run() {

                    // Example: progress 21 gives +6 dB; if the model already holds 6, nothing is
                    // sent.
                    if ((output.getCurrentGain(i)) != (mSeekBarDSPGain[i].getProgress() - 15)) {
                        output.setCurrentGain(i, mSeekBarDSPGain[i].getProgress() - 15);
                        sendDSPCommand(i);
                    }
                    if (heldDown) {
                        seekHandler = new Handler();
                        seekHandler.postDelayed(action, 250);
                    }
                }
            };

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if(fromUser ) {
                    int[] location = new int[2];
                    seekBar.getLocationOnScreen(location);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - (mSeekBarDSPGain[i].getHeight()*2));
                    // Shows the gain in dB, e.g. progress 0 reads "Gain -15 dB".
                    toast.setText("Gain " + Integer.toString(progress - 15) + " dB");
                    toast.show();
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                heldDown = true;
                seekHandler = new Handler();
                seekHandler.post(action);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                heldDown = false;
                seekHandler = new Handler();
                seekHandler.post(action);
            }
        }

        // One per band; a new type is stored and sent at once together with the band's existing
        // frequency and gain from the model.
        class spinnerTypeListener implements AdapterView.OnItemSelectedListener {

            public spinnerTypeListener(int index) {
                i = index;
            }

            int i;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Skips callbacks from setSelection calls that set mSpinnerDSPLastPosition first,
                // and re-picks of the type already shown.
                if (position != mSpinnerDSPLastPosition[i]) {
                    mSpinnerDSPLastPosition[i] = position;

                    // The spinner position is stored as the filter type, which relies on the list
                    // order built further down.
                    output.setCurrentFilterType(i, position);
                    sendDSPCommand(i);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }

        }


        // Volume bar listener with the same 250 ms send loop as the band bars, plus two limits on
        // user moves: the value may not pass the current output's max volume, and an upward jump
        // of more than 6 steps above the last accepted value is cut short.
        mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    // Example: previousVolume 40 (-40 dB) and a tap at 60 gives progress 46 (-34
                    // dB). previousVolume is not moved in this branch, so later events above 46
                    // are cut back to 46 until the finger comes within 6 steps or a new touch
                    // starts. Downward moves are limited by nothing.
                    if (progress - previousVolume > 6) {
                        progress = previousVolume + 6;
                        // since we have progressed already need to check max volume again
                        if ( progress > output.getCurrentMaxVolume() + 80) { progress = output.getCurrentMaxVolume() + 80; }
                        seekBar.setProgress(progress);
                    } else {

                        if ( progress > output.getCurrentMaxVolume() + 80) { progress = output.getCurrentMaxVolume() + 80; seekBar.setProgress(progress); }
                        // Only accepted values become the new reference for the 6-step check.
                        previousVolume = progress;
                    }

                    int[] location = new int[2];
                    seekBar.getLocationOnScreen(location);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - (seekBar.getHeight()*3));
                    // The toast shows the clamped value, not the raw touch position.
                    toast.setText("Volume " + Integer.toString(progress - 80) + " dB");
                    toast.show();

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // previousVolume is taken from the bar at touch start and at release, so the
                // 6-step limit is measured from where each drag begins.
                previousVolume = seekBar.getProgress();
                heldDown = true;
                volSeekHandler = new Handler();
                volSeekHandler.post(action);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                previousVolume = seekBar.getProgress();
                heldDown = false;
                volSeekHandler = new Handler();
                volSeekHandler.post(action);
            }

            // Declared after the methods but, as instance fields of the anonymous class, set
            // before any callback runs.
            boolean heldDown = false;
            int previousVolume;
            Handler volSeekHandler;

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // Sends only when the bar differs from the model; the volume text comes from
                    // getCurrentVolumeString after the model is updated, e.g. progress 60 sends V
                    // with -20 dB.
                    if (output.getCurrentVolume() != (mSeekBarVolume.getProgress() - 80)) {
                        output.setCurrentVolume(mSeekBarVolume.getProgress() - 80);
                        networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "V" + output.getCurrentVolumeString() + "]");
                    }
                    if (heldDown) {
                        volSeekHandler = new Handler();
                        volSeekHandler.postDelayed(action, 250);
                    }
                }
            };
        });

        // A click listener rather than a checked-change listener, so setChecked calls made by the
        // parser or the output refresh send nothing; only a user tap sends M1 or M0.
        mSwitchMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mSwitchMute.isChecked()) {
                    output.setCurrentMute(true);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "M1]");
                } else {
                    output.setCurrentMute(false);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "M0]");
                }


            }
        });

        // Same click-only pattern as mute, sending P1 or P0; the unmute and volume adjustment on
        // power-on happen only when a P1 message is parsed.
        mSwitchPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mSwitchPower.isChecked()) {
                    output.setCurrentPower(true);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "P1]");
                } else {
                    output.setCurrentPower(false);
                    networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "P0]");
                }

            }
        });

        // The list order is the filter-type numbering of this screen: position 0 Bypass through 5
        // Parametric, each position taken as the Outputs constant of the same value by
        // setSelection and setCurrentFilterType.
        List<CharSequence> list_filters = new ArrayList<CharSequence>();
        list_filters.add("Bypass");
        list_filters.add("High Pass");
        list_filters.add("High Shelf");
        list_filters.add("Low Pass");
        list_filters.add("Low Shelf");
        list_filters.add("Parametric");
        ArrayAdapter<CharSequence> adapter_filters = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list_filters);

        // One adapter instance is shared by every band spinner.
        for (int i = 0; i < Outputs.FILTER_SIZE; i++) {

            // initialize with bypass
            mSpinnerDSPLastPosition[i] = Outputs.BYPASS;

            // With the stored type starting at Bypass, a first callback at the Bypass position is
            // skipped and sends nothing.
            mSpinnerDSP[i].setAdapter(adapter_filters);
            mSpinnerDSP[i].setOnItemSelectedListener(new spinnerTypeListener(i));

        }

        for (int i = 0; i < Outputs.FILTER_SIZE; i++) {

            // Each listener gets its band index, so it reads and writes the matching array slot
            // and model band.
            mSeekBarDSPFreq[i].setOnSeekBarChangeListener(new seekBarFrequencyListener(i));
            mSeekBarDSPGain[i].setOnSeekBarChangeListener(new seekBarGainListener(i));

        }

        return view;

    }

    /**
     * Starts the client only when the system reports a connected active network; otherwise an
     * indefinite snackbar is shown, and startClient is tried again only on the next onStart.
     */
    @Override
    public void onStart() {
        super.onStart();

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

        // Pairs with startClient in onStart, so the client runs only while the fragment is
        // started.
        networkConnection.clientThreadInterrupt();
    }


    /**
     * Raises the current output by one step in the model, capped at that output's own max volume,
     * and sends the relative VU command rather than an absolute level; the volume bar is not moved
     * here.
     */
    public void volumeUp() {

        if (output.getCurrentVolume() < (output.getCurrentMaxVolume())) {
            output.setCurrentVolume(output.getCurrentVolume() + 1);
            networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "VU]");
        }

    }

    /**
     * Mirror of volumeUp, floored at Outputs.MIN_VOL and sending VD.
     */
    public void volumeDown() {

        if (output.getCurrentVolume() > Outputs.MIN_VOL) {
            output.setCurrentVolume(output.getCurrentVolume() - 1);
            networkConnection.sendCommand("[U" + networkConnection.getUnitString() + "O" + output.getCurrentOutputString() + "VD]");
        }

    }

    //
    // networkconnection command parser
    //


        // TODO: parse more commands as handled by device

        private class CommandParser {

            /**
             * Kept across parse calls, so "(U1O2" in one chunk and "M1)" in the next still give
             * "U1O2M1".
             */
            boolean parsedStringCmdStarted = false;
            String parsedString;

            /**
             * Reads char by char: '(' starts a new buffer and drops any unfinished one, ')' passes
             * the buffer to processCommand only after a '(', and other characters are kept only
             * inside parentheses. Example: "xx(U1O2P1)yy" processes "U1O2P1" and ignores the rest;
             * "()" passes an empty string that matches no pattern.
             */
            void parse(String commandIn) {

                for (int i = 0; i < commandIn.length(); i++) {

                    switch (commandIn.charAt(i)) {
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
                            // in a command? yes save this character else ignore
                            if (parsedStringCmdStarted) {
                                parsedString = parsedString + Character.toString(commandIn.charAt(i));
                            }
                            break;
                    }

                }

            }

            /**
             * Tries fixed patterns in order; each is anchored at the start but not the end, so
             * text after a match is ignored. Output, input and band numbers are 1-based on the
             * wire and are decremented before the range check, and messages for another unit are
             * dropped. Most branches return after a match even when a check fails; the six DSP
             * branches do not, so matching continues, though no later pattern fits a B command.
             */
            void processCommand(String cStr) {

                Matcher matcher;
                int input;
                // Shadows the model field, which is therefore reached as
                // OutputFragment.this.output throughout.
                int output;
                int level;
                int onOff;
                int freq;
                int bandNumMinusOne;
                String name;

                // Example: "U1O3V-25" with unit "1" sets output index 2 to -25. The capture spans
                // -99 to 99 and is then checked against MIN_VOL..MAX_VOL.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})V(-?[0-9]{1,2})").matcher(cStr);
                // look for the "set volume command"
                if (matcher.find()) {

                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output = Integer.parseInt(matcher.group(2));
                        level  = Integer.parseInt(matcher.group(3));

                        // Wire output 0 becomes -1 and fails here, as does any number at or above
                        // Outputs.SIZE after the decrement.
                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((level <= Outputs.MAX_VOL) && (level >= Outputs.MIN_VOL)) {

                                OutputFragment.this.output.setVolume(output, level);
                                // A volume message also clears mute in the model and, for the
                                // output on screen, on the switch.
                                OutputFragment.this.output.setMute(output, false);

                                // receiving commands when are updating the UI so not need to be asynchronous

                                if (output == OutputFragment.this.output.getCurrentOutput()) {
                                    // need to update slider

                                    mSeekBarVolume.setProgress(OutputFragment.this.output.getCurrentVolume() + 80);
                                    mSwitchMute.setChecked(false);
                                }
                            }
                        }
                    }
                    return;
                }

                // Example: "U1O2I3" sets output index 1 to source index 2; the spinner moves only
                // if output index 1 is on screen.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})I([0-9]{1,2})").matcher(cStr);
                // look for the "change source command"
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output = Integer.parseInt(matcher.group(2));
                        input  = Integer.parseInt(matcher.group(3));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((--input >= 0) && (input < Sources.SOURCE_SIZE)) {

                                OutputFragment.this.output.setSource(output, input);

                                // receiving commands when are updating the UI so not need to be asynchronous

                                if (output == OutputFragment.this.output.getCurrentOutput()) {
                                    // The guard is set before setSelection so the source listener
                                    // does not send this change back.
                                    mSpinnerSourceLastPosition = source.getReferenceFromSource(input);
                                    mSpinnerSource.setSelection(source.getReferenceFromSource(input));
                                }

                            }
                        }
                    }
                    return;
                }

                // The capture allows only 0 or 1. setChecked below does not reach the click
                // listener, so no M command is sent back.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})M([0-1])").matcher(cStr);
                // look for the "mute command"
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output = Integer.parseInt(matcher.group(2));
                        onOff  = Integer.parseInt(matcher.group(3));
                        onOff  = (onOff == 0) ? 0 : 1;

                        if ((--output >= 0) && (output < Outputs.SIZE)) {

                            OutputFragment.this.output.setMute(output, (onOff == 0) ? false : true);

                            // receiving commands when are updating the UI so not need to be asynchronous

                            if (output == OutputFragment.this.output.getCurrentOutput()) { mSwitchMute.setChecked((onOff == 0) ? false : true); }

                        }
                    }
                    return;
                }

                // Power on or off for one output, also accepting only 0 or 1.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})P([0-1])").matcher(cStr);
                // look for the "power command"
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output = Integer.parseInt(matcher.group(2));
                        onOff  = Integer.parseInt(matcher.group(3));
                        onOff  = (onOff == 0) ? 0 : 1;

                        if ((--output >= 0) && (output < Outputs.SIZE)) {

                            OutputFragment.this.output.setPower(output, (onOff == 0) ? false : true);

                            // On power-on the model output is unmuted and adjustVolumeForPowerOn
                            // runs, which may change its volume using the turn-on limits stored by
                            // the MXTO and MNTO branches.
                            if (onOff == 1) {
                                // need to unmute for local object
                                OutputFragment.this.output.setMute(output, false);
                                // seeing as we are turning on need to check that the turn on volume limits
                                // are in balance with the current volume
                                OutputFragment.this.output.adjustVolumeForPowerOn(output);

                            }

                            // receiving commands when are updating the UI so not need to be asynchronous

                            if (output == OutputFragment.this.output.getCurrentOutput()) {
                                mSwitchPower.setChecked((onOff == 0) ? false : true);
                                // The mute switch is usable only while the output on screen is
                                // powered.
                                mSwitchMute.setEnabled((onOff == 0) ? false : true);
                                // if turning on update mute button and volume slider
                                if (onOff == 1) {
                                    mSwitchMute.setChecked(false);
                                    // The bar is reloaded from the model because
                                    // adjustVolumeForPowerOn may have changed the volume.
                                    mSeekBarVolume.setProgress(OutputFragment.this.output.getCurrentVolume() + 80);
                                }
                            }

                        }
                    }
                    return;
                }

                // The band digit is limited to 1..7 by the pattern and to FILTER_SIZE by the check
                // below; both sliders are disabled for a bypassed band.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})B([1-7])BYPASS").matcher(cStr);
                // dsp bypass
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output        = Integer.parseInt(matcher.group(2));
                        bandNumMinusOne    = Integer.parseInt(matcher.group(3));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((--bandNumMinusOne >= 0) && (bandNumMinusOne < Outputs.FILTER_SIZE)) {

                                OutputFragment.this.output.setFilterType(output, bandNumMinusOne, Outputs.BYPASS);

                                if (output == OutputFragment.this.output.getCurrentOutput()) {
                                    mSpinnerDSPLastPosition[bandNumMinusOne] = Outputs.BYPASS;
                                    mSpinnerDSP[bandNumMinusOne].setSelection(Outputs.BYPASS);
                                    mSeekBarDSPFreq[bandNumMinusOne].setEnabled(false);
                                    mSeekBarDSPGain[bandNumMinusOne].setEnabled(false);
                                }


                            }
                        }

                    }

                }

                // Frequency must be 1..FREQ_MAX, with up to five digits captured. The slider is
                // set through frequencyToSlider, so it shows the nearest log step.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})B([1-7])HPF([0-9]{1,5})").matcher(cStr);
                // dsp high pass
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output        = Integer.parseInt(matcher.group(2));
                        bandNumMinusOne    = Integer.parseInt(matcher.group(3));
                        freq          = Integer.parseInt(matcher.group(4));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((--bandNumMinusOne >= 0) && (bandNumMinusOne < Outputs.FILTER_SIZE)) {
                                if ((freq > 0) && (freq <= Outputs.FREQ_MAX)) {

                                    OutputFragment.this.output.setFilterType(output, bandNumMinusOne, Outputs.HIGHPASS);
                                    OutputFragment.this.output.setFilterFrequency(output, bandNumMinusOne, freq);

                                    if (output == OutputFragment.this.output.getCurrentOutput()) {
                                        mSpinnerDSPLastPosition[bandNumMinusOne] = Outputs.HIGHPASS;
                                        mSpinnerDSP[bandNumMinusOne].setSelection(Outputs.HIGHPASS);
                                        mSeekBarDSPFreq[bandNumMinusOne].setProgress(frequencyToSlider(freq));
                                        mSeekBarDSPFreq[bandNumMinusOne].setEnabled(true);
                                        mSeekBarDSPGain[bandNumMinusOne].setEnabled(false);
                                    }

                                }
                            }
                        }
                    }
                }

                // High shelf: gain is checked against GAIN_MIN..GAIN_MAX and frequency against
                // 1..FREQ_MAX before the model changes; a failed check leaves the model untouched.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})B([1-7])HS(-?[0-9]{1,2})F([0-9]{1,5})").matcher(cStr);
                // dsp high shelf
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output        = Integer.parseInt(matcher.group(2));
                        bandNumMinusOne    = Integer.parseInt(matcher.group(3));
                        level         = Integer.parseInt(matcher.group(4));
                        freq          = Integer.parseInt(matcher.group(5));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((--bandNumMinusOne >= 0) && (bandNumMinusOne < Outputs.FILTER_SIZE)) {
                                if ((level >= Outputs.GAIN_MIN) && (level <= Outputs.GAIN_MAX)) {
                                    if ((freq > 0) && (freq <= Outputs.FREQ_MAX)) {

                                        OutputFragment.this.output.setFilterType(output, bandNumMinusOne, Outputs.HIGHSHELF);
                                        OutputFragment.this.output.setFilterFrequency(output, bandNumMinusOne, freq);
                                        OutputFragment.this.output.setFilterGain(output, bandNumMinusOne, level);

                                        if (output == OutputFragment.this.output.getCurrentOutput()) {
                                            mSpinnerDSPLastPosition[bandNumMinusOne] = Outputs.HIGHSHELF;
                                            mSpinnerDSP[bandNumMinusOne].setSelection(Outputs.HIGHSHELF);
                                            mSeekBarDSPFreq[bandNumMinusOne].setProgress(frequencyToSlider(freq));
                                            // Gain bar progress is level plus 15, matching the
                                            // offset the gain listener subtracts.
                                            mSeekBarDSPGain[bandNumMinusOne].setProgress(level + 15);
                                            mSeekBarDSPFreq[bandNumMinusOne].setEnabled(true);
                                            mSeekBarDSPGain[bandNumMinusOne].setEnabled(true);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

                // Low pass, handled like high pass: type and frequency only, gain bar disabled.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})B([1-7])LPF([0-9]{1,5})").matcher(cStr);
                // dsp low pass
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output        = Integer.parseInt(matcher.group(2));
                        bandNumMinusOne    = Integer.parseInt(matcher.group(3));
                        freq          = Integer.parseInt(matcher.group(4));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((--bandNumMinusOne >= 0) && (bandNumMinusOne < Outputs.FILTER_SIZE)) {
                                if ((freq > 0) && (freq <= Outputs.FREQ_MAX)) {

                                    OutputFragment.this.output.setFilterType(output, bandNumMinusOne, Outputs.LOWPASS);
                                    OutputFragment.this.output.setFilterFrequency(output, bandNumMinusOne, freq);

                                    if (output == OutputFragment.this.output.getCurrentOutput()) {
                                        mSpinnerDSPLastPosition[bandNumMinusOne] = Outputs.LOWPASS;
                                        mSpinnerDSP[bandNumMinusOne].setSelection(Outputs.LOWPASS);
                                        mSeekBarDSPFreq[bandNumMinusOne].setProgress(frequencyToSlider(freq));
                                        mSeekBarDSPFreq[bandNumMinusOne].setEnabled(true);
                                        mSeekBarDSPGain[bandNumMinusOne].setEnabled(false);
                                    }

                                }
                            }
                        }
                    }
                }

                // Low shelf, handled like high shelf with the same gain and frequency checks.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})B([1-7])LS(-?[0-9]{1,2})F([0-9]{1,5})").matcher(cStr);
                // dsp low shelf
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output        = Integer.parseInt(matcher.group(2));
                        bandNumMinusOne    = Integer.parseInt(matcher.group(3));
                        level         = Integer.parseInt(matcher.group(4));
                        freq          = Integer.parseInt(matcher.group(5));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((--bandNumMinusOne >= 0) && (bandNumMinusOne < Outputs.FILTER_SIZE)) {
                                if ((level <= Outputs.GAIN_MAX) && (level >= Outputs.GAIN_MIN)) {
                                    if ((freq > 0) && (freq <= Outputs.FREQ_MAX)) {

                                        OutputFragment.this.output.setFilterType(output, bandNumMinusOne, Outputs.LOWSHELF);
                                        OutputFragment.this.output.setFilterFrequency(output, bandNumMinusOne, freq);
                                        OutputFragment.this.output.setFilterGain(output, bandNumMinusOne, level);

                                        if (output == OutputFragment.this.output.getCurrentOutput()) {
                                            mSpinnerDSPLastPosition[bandNumMinusOne] = Outputs.LOWSHELF;
                                            mSpinnerDSP[bandNumMinusOne].setSelection(Outputs.LOWSHELF);
                                            mSeekBarDSPFreq[bandNumMinusOne].setProgress(frequencyToSlider(freq));
                                            mSeekBarDSPGain[bandNumMinusOne].setProgress(level + 15);
                                            mSeekBarDSPFreq[bandNumMinusOne].setEnabled(true);
                                            mSeekBarDSPGain[bandNumMinusOne].setEnabled(true);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

                // Parametric band, e.g. "U1O2B1P-3F1000" sets band index 0 of output index 1 to -3
                // dB at 1000 Hz.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})B([1-7])P(-?[0-9]{1,2})F([0-9]{1,5})").matcher(cStr);
                // dsp peq
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output        = Integer.parseInt(matcher.group(2));
                        bandNumMinusOne    = Integer.parseInt(matcher.group(3));
                        level         = Integer.parseInt(matcher.group(4));
                        freq          = Integer.parseInt(matcher.group(5));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((--bandNumMinusOne >= 0) && (bandNumMinusOne < Outputs.FILTER_SIZE)) {
                                if ((level <= Outputs.GAIN_MAX) && (level >= Outputs.GAIN_MIN)) {
                                    if ((freq > 0) && (freq <= Outputs.FREQ_MAX)) {

                                        OutputFragment.this.output.setFilterType(output, bandNumMinusOne, Outputs.PARAMETRIC);
                                        OutputFragment.this.output.setFilterFrequency(output, bandNumMinusOne, freq);
                                        OutputFragment.this.output.setFilterGain(output, bandNumMinusOne, level);

                                        if (output == OutputFragment.this.output.getCurrentOutput()) {
                                            mSpinnerDSPLastPosition[bandNumMinusOne] = Outputs.PARAMETRIC;
                                            mSpinnerDSP[bandNumMinusOne].setSelection(Outputs.PARAMETRIC);
                                            mSeekBarDSPFreq[bandNumMinusOne].setProgress(frequencyToSlider(freq));
                                            mSeekBarDSPGain[bandNumMinusOne].setProgress(level + 15);
                                            mSeekBarDSPFreq[bandNumMinusOne].setEnabled(true);
                                            mSeekBarDSPGain[bandNumMinusOne].setEnabled(true);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

                // Example: U1I2N"Tuner" names source index 1 "Tuner"; the name is 1 to 16
                // characters between quotes. Rebuilding and replacing the adapter lets the spinner
                // show the new name, after which the current output's source is selected again
                // with the guard set first.
                matcher = Pattern.compile("^U([0-9])I([0-9]{1,2})N\"(.{1,16})\"").matcher(cStr);
                // look for source name
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        input  = Integer.parseInt(matcher.group(2));
                        name   = matcher.group(3);

                        if ((--input >= 0) && (input < Sources.SOURCE_SIZE)) {

                            source.setName(input, name);

                            // receiving commands when are updating the UI so not need to be asynchronous
                            mSpinnerSourceLastPosition = 0;
                            source.rebuildSourceNames();

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, source.getSourceNames());

                            mSpinnerSource.setAdapter(adapter);

                            mSpinnerSourceLastPosition = source.getReferenceFromSource(OutputFragment.this.output.getCurrentSource());
                            mSpinnerSource.setSelection( source.getReferenceFromSource(OutputFragment.this.output.getCurrentSource()) );
                        }

                    }
                    return;
                }

                // Output names are handled like source names: rebuild the list, replace the
                // adapter, then reselect the current output with the guard set first.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})N\"(.{1,16})\"").matcher(cStr);
                // look for output name
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output = Integer.parseInt(matcher.group(2));
                        name   = matcher.group(3);

                        if ((--output >= 0) && (output < Outputs.SIZE)) {

                            OutputFragment.this.output.setName(output, name);

                            // receiving commands when are updating the UI so not need to be asynchronous
                            mSpinnerOutputLastPosition = 0;
                            OutputFragment.this.output.rebuildOutputNames();

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, OutputFragment.this.output.getOutputNames());

                            mSpinnerOutput.setAdapter(adapter);

                            // Setting the guard first stops the output listener from running its
                            // full refresh for an output that has not changed.
                            mSpinnerOutputLastPosition = OutputFragment.this.output.getReferenceFromOutput(OutputFragment.this.output.getCurrentOutput());
                            mSpinnerOutput.setSelection(OutputFragment.this.output.getReferenceFromOutput(OutputFragment.this.output.getCurrentOutput()));
                        }

                    }
                    return;
                }

                // MV stays distinct from the earlier V and M patterns because M there must be
                // followed by 0 or 1 and V must follow the output digits directly.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})MV(-?[0-9]{1,2})").matcher(cStr);
                // look for output max volume
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output    = Integer.parseInt(matcher.group(2));
                        level     = Integer.parseInt(matcher.group(3));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((level <= Outputs.MAX_VOL) && (level >= Outputs.MIN_VOL)) {

                                OutputFragment.this.output.setMaxVolume(output, level);

                                // receiving commands when are updating the UI so not need to be asynchronous
                                if (output == OutputFragment.this.output.getCurrentOutput()) {
                                    // if the volume has been adjusted the change will be reflected by function return
                                    if (OutputFragment.this.output.adjustVolumeForMaxVolume(output)) { mSeekBarVolume.setProgress(OutputFragment.this.output.getCurrentVolume() + 80); }
                                }

                            }
                        }

                    }
                    return;
                }

                // Turn-on limits are stored in the model only; they act through
                // adjustVolumeForPowerOn in the power branch.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})MXTO(-?[0-9]{1,2})").matcher(cStr);
                // look for output max turn on volume
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output    = Integer.parseInt(matcher.group(2));
                        level     = Integer.parseInt(matcher.group(3));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((level <= Outputs.MAX_VOL) && (level >= Outputs.MIN_VOL)) {

                                OutputFragment.this.output.setMaxTurnOnVolume(output, level);
                            }
                        }

                    }
                    return;
                }

                // Same handling as MXTO, for the lower turn-on limit.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})MNTO(-?[0-9]{1,2})").matcher(cStr);
                // look for output min turn on volume
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output    = Integer.parseInt(matcher.group(2));
                        level     = Integer.parseInt(matcher.group(3));

                        if ((--output >= 0) && (output < Outputs.SIZE)) {
                            if ((level <= Outputs.MAX_VOL) && (level >= Outputs.MIN_VOL)) {

                                OutputFragment.this.output.setMinTurnOnVolume(output, level);
                            }
                        }

                    }
                    return;
                }

                // The output list is rebuilt after setStereo, so the current output's position can
                // change; the selection is recomputed through getReferenceFromOutput with the
                // guard set first.
                matcher = Pattern.compile("^U([0-9])O([0-9]{1,2})STEREO([0-1])").matcher(cStr);
                // look for output stereo bond
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        output    = Integer.parseInt(matcher.group(2));
                        onOff     = Integer.parseInt(matcher.group(3));
                        onOff     = (onOff == 0) ? 0 : 1;

                        if ((--output >= 0) && (output < Outputs.SIZE)) {

                            OutputFragment.this.output.setStereo(output, (onOff == 0) ? false : true);

                            // receiving commands when are updating the UI so not need to be asynchronous
                            mSpinnerOutputLastPosition = 0;
                            OutputFragment.this.output.rebuildOutputNames();

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, OutputFragment.this.output.getOutputNames());

                            mSpinnerOutput.setAdapter(adapter);

                            mSpinnerOutputLastPosition = OutputFragment.this.output.getReferenceFromOutput(OutputFragment.this.output.getCurrentOutput());
                            mSpinnerOutput.setSelection(OutputFragment.this.output.getReferenceFromOutput(OutputFragment.this.output.getCurrentOutput()));

                        }

                    }
                    return;
                }

                // Same rebuild for sources: the list changes with stereo bonding, and the current
                // output's source is reselected through getReferenceFromSource.
                matcher = Pattern.compile("^U([0-9])I([0-9]{1,2})STEREO([0-1])").matcher(cStr);
                // look for input stereo bond
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        input   = Integer.parseInt(matcher.group(2));
                        onOff   = Integer.parseInt(matcher.group(3));
                        onOff   = (onOff == 0) ? 0 : 1;

                        if ((--input >= 0) && (input < Sources.SOURCE_SIZE)) {

                            source.setStereo(input, (onOff == 0) ? false : true);

                            // receiving commands when are updating the UI so not need to be asynchronous
                            mSpinnerSourceLastPosition = 0;
                            source.rebuildSourceNames();

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, source.getSourceNames());

                            mSpinnerSource.setAdapter(adapter);

                            mSpinnerSourceLastPosition = source.getReferenceFromSource(OutputFragment.this.output.getCurrentSource());
                            mSpinnerSource.setSelection( source.getReferenceFromSource(OutputFragment.this.output.getCurrentSource()) );

                        }

                    }
                    return;
                }

                // Ends a poll by hiding the bar shown on PROGRESS_VISIBLE; a string that matches
                // no pattern falls through and changes nothing.
                matcher = Pattern.compile("^U([0-9])APPQ1").matcher(cStr);
                if (matcher.find()) {
                    if (networkConnection.getUnitString().equals(matcher.group(1))) {

                        // polling finished
                        mProgressBarPoll.setVisibility(View.INVISIBLE);
                    }
                    return;
                }

            }

        }



}

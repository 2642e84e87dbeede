/*
 * Keeps local state for 16 outputs: source, volume, mute, power, stereo flag, volume limits and
 * seven filter bands for each, plus their names. getCurrent* and setCurrent* act on the output
 * chosen by setCurrentOutput, while the set*(output, ...) forms address any output by index. A
 * second, visible name list leaves out the partner of each stereo output. rebuildOutputNames
 * refreshes it, and getReferenceFromOutput and getOutputFromReference convert between an output
 * index and a position in it. No method checks ranges.
 */
package com.dordanix.www.sf_16m_control;

import java.util.ArrayList;

public class Outputs {

    /**
     * Limits: volume runs from MIN_VOL -80 to MAX_VOL 0 and filter gain from -15 to 15. The
     * setters in this class do not enforce them.
     */
    static final int FREQ_MAX = 20000;
    static final int GAIN_MAX = 15;
    static final int GAIN_MIN = -15;
    static final int MIN_VOL = -80;
    static final int MAX_VOL = 0;

    static final int SIZE = 16;

    static final int BYPASS = 0;
    static final int HIGHPASS = 1;
    static final int HIGHSHELF = 2;
    static final int LOWPASS = 3;
    static final int LOWSHELF = 4;
    static final int PARAMETRIC = 5;

    /**
     * Number of filter bands per output; band indexes run 0..6.
     */
    static final int FILTER_SIZE = 7;

    private int current_output;

    /**
     * A new output starts muted, powered and mono at volume -40 ((0 + -80) / 2). Every band is
     * bypassed at 1000 with gain 0, and the turn-on limits span the full volume range.
     */
    private class OutputInfo {
        int source = 0;
        int volume = (MAX_VOL + MIN_VOL) / 2;
        int max_volume = MAX_VOL;
        int max_to_volume = MAX_VOL;
        int min_to_volume = MIN_VOL;
        boolean mute = true;
        boolean power = true;
        boolean stereo = false;
        int frequency[];
        int gain[];
        int filter_type[];

        public OutputInfo() {
            frequency = new int[FILTER_SIZE];
            gain = new int[FILTER_SIZE];
            filter_type = new int[FILTER_SIZE];
            for (int i = 0; i < FILTER_SIZE; i++) {
                frequency[i] = 1000;
                gain[i] = 0;
                filter_type[i] = BYPASS;
            }
        }
    };
    private OutputInfo[] outputInfo = new OutputInfo[SIZE];

    // name arrays for sources and outputs
    private ArrayList<String> name = new ArrayList<String>();
    private ArrayList<Integer> name_hide_ref = new ArrayList<Integer>();
    private ArrayList<String> name_hide_str = new ArrayList<String>();

    public Outputs() {
        int i;
        for (i = 0; i < SIZE; i++) {
            name.add("Output " + Integer.toString(i + 1));
            name_hide_str.add(name.get(i));
            name_hide_ref.add(i);
            outputInfo[i] = new OutputInfo();
        }
        current_output = 0;
    }

    /**
     * Rebuilds the visible lists from name, skipping the output after each stereo one. With output
     * 0 stereo, positions 0, 1, 2 map to outputs 0, 2, 3 and there are 15 entries. After setStereo
     * or setName, call this before reading the visible lists.
     */
    public void rebuildOutputNames() {
        name_hide_str.clear();
        name_hide_ref.clear();
        for (int i = 0; i < SIZE; i++) {
            name_hide_str.add(name.get(i));
            name_hide_ref.add(i);
            if (outputInfo[i].stereo) { i++; }
        }
    }

    /**
     * Returns the list field itself, so its contents change whenever rebuildOutputNames runs.
     */
    public ArrayList<String> getOutputNames() { return name_hide_str; }
    /**
     * Searches for the visible position of an output; a hidden stereo partner or an unknown output
     * gives 0.
     */
    public int getReferenceFromOutput(int output) {
        for (int i = 0; i < name_hide_ref.size(); i++) {
            if (name_hide_ref.get(i) == output) { return i; }
        }
        return 0;
    }
    /**
     * index must be a visible position, below the size of name_hide_ref.
     */
    public int getOutputFromReference(int index) { return name_hide_ref.get(index); }
    /**
     * Takes an output index 0..15, not a visible position. All getCurrent* and setCurrent* methods
     * index outputInfo with it directly.
     */
    public void setCurrentOutput(int index) { current_output = index; }
    public int getCurrentSource() { return outputInfo[current_output].source; }
    public int getCurrentVolume() { return outputInfo[current_output].volume; }
    public boolean getCurrentMute() { return outputInfo[current_output].mute; }
    public void setCurrentSource(int src) {
        outputInfo[current_output].source = src;
    }
    /**
     * Output and source strings are 1-based, so output 0 gives "1".
     */
    public String getCurrentOutputString() { return Integer.toString(current_output + 1); }
    public String getCurrentSourceString() { return Integer.toString(outputInfo[current_output].source + 1); }
    public void setCurrentVolume(int value) { outputInfo[current_output].volume = value; }
    public String getCurrentVolumeString() { return Integer.toString(outputInfo[current_output].volume); }
    public void setCurrentMute(boolean mute) { outputInfo[current_output].mute = mute; }
    public int getCurrentMaxVolume() { return outputInfo[current_output].max_volume; }

    public void setVolume(int output, int value) { outputInfo[output].volume = value; }
    public void setMute(int output, boolean value) { outputInfo[output].mute = value; }

    public int getCurrentOutput() { return current_output; }

    public void setSource(int output, int value) { outputInfo[output].source = value; }
    public void setName(int output, String str) { name.set(output, str); }
    public void setMaxVolume(int output, int vol) { outputInfo[output].max_volume = vol; }
    public void setPower(int output, boolean b) { outputInfo[output].power = b; }
    public boolean getCurrentPower() { return outputInfo[current_output].power; }
    public void setCurrentPower(boolean b) { outputInfo[current_output].power = b; }
    public void setStereo(int output, boolean b) { outputInfo[output].stereo = b; }
    public int getCurrentFrequency(int index) { return outputInfo[current_output].frequency[index]; }
    public void setCurrentFrequency(int index, int value) { outputInfo[current_output].frequency[index] = value; }
    public int getCurrentFilterType(int index) { return outputInfo[current_output].filter_type[index]; }
    public int getCurrentGain(int index) { return outputInfo[current_output].gain[index]; }
    public void setCurrentFilterType(int index, int value) { outputInfo[current_output].filter_type[index] = value; }
    public void setCurrentGain(int index, int value) { outputInfo[current_output].gain[index] = value; }
    public void setFilterType(int output, int index, int value) { outputInfo[output].filter_type[index] = value; }
    public void setFilterFrequency(int output, int index, int value) { outputInfo[output].frequency[index] = value; }
    public void setFilterGain(int output, int index, int value) { outputInfo[output].gain[index] = value; }
    /**
     * Clamps the volume into the turn-on range; with min_to_volume -50, a volume of -70 becomes
     * -50.
     */
    public void adjustVolumeForPowerOn(int index) {
        if (outputInfo[index].volume < outputInfo[index].min_to_volume) {
            outputInfo[index].volume = outputInfo[index].min_to_volume;
        } else if (outputInfo[index].volume > outputInfo[index].max_to_volume) {
            outputInfo[index].volume = outputInfo[index].max_to_volume;
        }
    }
    public void setMaxTurnOnVolume(int index, int value) { outputInfo[index].max_to_volume = value; }
    public void setMinTurnOnVolume(int index, int value) { outputInfo[index].min_to_volume = value; }
    /**
     * Returns true when the volume was lowered to max_volume; with max -20, a volume of -10
     * becomes -20.
     */
    public boolean adjustVolumeForMaxVolume(int index) {
        if (outputInfo[index].volume > outputInfo[index].max_volume) {
            outputInfo[index].volume = outputInfo[index].max_volume;
            return true;
        }
        return false;
    }
}

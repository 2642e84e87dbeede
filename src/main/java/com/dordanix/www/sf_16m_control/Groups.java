/*
 * Holds the state of ten groups in parallel arrays indexed 0 to 9: source index, volume (-80 to 0
 * in the fragment's use), name, power and mute. A current_group index selects which slot the
 * "Current" accessors read and write. The parser's per-index setters change any group without
 * moving the selection. String getters give one-based numbers for the wire protocol, except
 * volume, which is sent as is.
 */
package com.dordanix.www.sf_16m_control;

import java.util.ArrayList;

public class Groups {

    static final int GROUP_SIZE = 10;

    int [] source;
    int [] volume;
    int current_group;
    ArrayList<String> name;
    boolean [] power;
    boolean [] mute;

    public Groups() {

        current_group = 0;

        source = new int[GROUP_SIZE];
        volume = new int[GROUP_SIZE];
        name = new ArrayList<>();
        power = new boolean[GROUP_SIZE];
        mute = new boolean[GROUP_SIZE];

        for(int i = 0; i < GROUP_SIZE; ++i) {

            source[i] = 0;
            // Every group starts at source 0, volume -40, powered and unmuted, named "Group 1" to
            // "Group 10".
            volume[i] = -40;
            name.add("Group " + Integer.toString(i+1));
            power[i] = true;
            mute[i] = false;
        }

    }

    public String getCurrentGroupString() {

        // One-based for the protocol: index 0 is sent as 1.
        return Integer.toString(current_group+1);
    }

    public void setCurrentSource(int input) {

        source[current_group] = input;
    }

    public String getCurrentSourceString() {

        return Integer.toString(source[current_group]+1);
    }

    public void setCurrentVolume(int vol) {

        volume[current_group] = vol;
    }

    public int getCurrentVolume() {

        return volume[current_group];
    }

    public int getCurrentSource() {

        return source[current_group];
    }

    public ArrayList<String> getGroupNames() {

        // Returns the list itself, so a later setName is seen by any adapter built from it.
        return name;
    }

    public void setCurrentGroup(int group) {
        current_group = group;
    }

    public boolean getCurrentMute() {
        return mute[current_group];
    }

    public boolean getCurrentPower() {
        return power[current_group];
    }

    public String getCurrentVolumeString() {
        return Integer.toString(volume[current_group]);
    }

    public void setCurrentMute(boolean state) {
        mute[current_group] = state;
    }

    public void setCurrentPower(boolean state) {
        power[current_group] = state;
    }

    public void setVolume(int group, int vol) {
        volume[group] = vol;
    }

    public void setMute(int group, boolean state) {
        mute[group] = state;
    }

    public int getCurrentGroup() {
        return current_group;
    }

    public void setSource(int group, int input) {
        source[group] = input;
    }

    public void setPower(int group, boolean state) {
        power[group] = state;
    }

    public void setName(int group, String input) {
        name.set(group,input);
    }

    public int getVolume(int group) {
        return volume[group];
    }

}

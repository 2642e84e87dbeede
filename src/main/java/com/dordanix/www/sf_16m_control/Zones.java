/*
 * Holds the state of 16 zones: source, volume, maximum volume, bass, treble, loudness, mute, and
 * whether the zone belongs to the output. It also keeps a display list of member zone names. One
 * zone is current, and the getCurrent and setCurrent methods act on it. setCurrentZone takes a
 * position in the display list, so rebuildZoneNames should run after memberships are set and
 * before a zone is chosen. Range-checked setters leave state unchanged for an out-of-range zone or
 * value instead of clamping it.
 */
package com.dordanix.www.sf_16m_control;

import java.util.ArrayList;

public class Zones {
    /**
     * Limits in dB: volume runs from -80 to 0, and bass and treble from -15 to +15.
     */
    public static final int ZONE_MAX_VOL = 0;
    public static final int ZONE_MIN_VOL = -80;
    public static final int ZONE_MAX_BASS = 15;
    public static final int ZONE_MIN_BASS = -15;
    public static final int ZONE_MAX_TREBLE = 15;
    public static final int ZONE_MIN_TREBLE = -15;
    public static final int ZONE_NUM_SOURCE = 16;
    public static final int ZONE_MAX = 16;

    /**
     * New zones start at source 0, volume -40 dB, max volume 0, flat bass and treble, loudness and
     * mute off, and outside the output.
     */
    private class ZoneInfo {
        public ZoneInfo() {
        }

        int source = 0;
        int volume = -40;// value in dB (0-(-80))
        int max_volume = 0;
        int bass = 0;  // value in dB from (-15) to (+15)
        int treble = 0; // value in dB from (-15) to (+15)
        boolean loudness = false;
        boolean mute = false;
        boolean hasOutputMembership = false;
    }

    private ZoneInfo zoneInfo[] = new ZoneInfo[ZONE_MAX]; // Status of zones
    private ArrayList<String> name = new ArrayList<>();
    /**
     * Names of member zones only, in zone order, with name_hide_ref giving each entry's zone
     * index; both hold all 16 zones until rebuildZoneNames first runs.
     */
    private ArrayList<String> name_hide_str = new ArrayList<>();
    private ArrayList<Integer> name_hide_ref = new ArrayList<>();
    /**
     * A zone index, not a display position; starts at zone 0.
     */
    private int current_zone;

    public Zones() {
        for (int i = 0; i < ZONE_MAX; i++) {
            name.add("Zone " + Integer.toString(i + 1)); // Start list with numbers
            name_hide_str.add("Zone " + Integer.toString(i + 1));
            name_hide_ref.add(i);
            zoneInfo[i] = new ZoneInfo();
        }
        current_zone = 0;
    }

    public void setName(int zone, String new_name) {
        if (zone >= 0 && zone < this.name.size())
            this.name.set(zone, new_name);
    }

    public void setBass(int zone, int new_bass) {
        if (zone >= 0 && zone < ZONE_MAX)
            if (new_bass >= ZONE_MIN_BASS && new_bass <= ZONE_MAX_BASS)
                zoneInfo[zone].bass = new_bass;
    }

    /**
     * An out-of-range zone reads as 0, which is also a valid bass value.
     */
    public int getBass(int zone) {
        if (zone >= 0 && zone < ZONE_MAX)
            return zoneInfo[zone].bass;
        return 0;
    }

    public void setMute(int zone, boolean new_mute) {
        if (zone >= 0 && zone < ZONE_MAX) zoneInfo[zone].mute = new_mute;
    }

    public void setLoudness(int zone, boolean new_loudness) {
        if (zone >= 0 && zone < ZONE_MAX) zoneInfo[zone].loudness = new_loudness;
    }

    public void setSource(int zone, int new_source) {
        if (zone >= 0 && zone < ZONE_MAX)
            if (new_source >= 0 && new_source < ZONE_NUM_SOURCE)
                zoneInfo[zone].source = new_source;
    }

    public int getCurrentZone() {
        return this.current_zone;
    }

    public int getCurrentVolume() {
        return zoneInfo[current_zone].volume;
    }

    /**
     * Volume outside -80 to 0 is ignored; e.g. -90 keeps the old value.
     */
    public void setCurrentVolume(int volume) {
        if (volume >= ZONE_MIN_VOL && volume <= ZONE_MAX_VOL)
            zoneInfo[current_zone].volume = volume;
    }

    public void setMaxVolume(int zone, int max_volume) {
        if (zone >= 0 && zone < ZONE_MAX)
            if (max_volume >= ZONE_MIN_VOL && max_volume <= ZONE_MAX_VOL)
                zoneInfo[zone].max_volume = max_volume;
    }

    public int getCurrentMaxVolume() {
        return zoneInfo[current_zone].max_volume;
    }

    public void setCurrentLoudness(boolean loudness) {
        zoneInfo[current_zone].loudness = loudness;
    }

    public void setCurrentMute(boolean mute) {
        zoneInfo[current_zone].mute = mute;
    }

    public void setCurrentSource(int source) {
        // Only sources 16 and above are rejected here.
        if (source < ZONE_NUM_SOURCE)
            zoneInfo[current_zone].source = source;
    }

    /**
     * Takes a display position, not a zone index: if only zones 2 and 5 are members, position 1
     * selects index 4. The position must lie within the current list.
     */
    public void setCurrentZone(int current_zone) {
        this.current_zone = name_hide_ref.get(current_zone);
        return;
    }

    /**
     * Lists only zones flagged by setZoneMembership. This class never clears that flag, so a
     * rebuild can only add zones.
     */
    public void rebuildZoneNames() {
        name_hide_str.clear();
        name_hide_ref.clear();
        for (int i = 0; i < ZONE_MAX; i++) {
            if (zoneInfo[i].hasOutputMembership) {
                name_hide_str.add(name.get(i));
                name_hide_ref.add(i);
            }
        }
    }

    /**
     * Returns the live list itself, so a later rebuild changes what a holder of it sees.
     */
    public ArrayList<String> getZoneNames() {
        return name_hide_str;
    }

    public boolean getCurrentLoudness() {
        return zoneInfo[current_zone].loudness;
    }

    public boolean getCurrentMute() {
        return zoneInfo[current_zone].mute;
    }

    public void setCurrentBass(int bass) {
        if (bass >= ZONE_MIN_BASS && bass <= ZONE_MAX_BASS)
            zoneInfo[current_zone].bass = bass;
    }

    public String getCurrentBassString() {
        return Integer.toString(zoneInfo[current_zone].bass);
    }

    public int getCurrentBass() {
        return zoneInfo[current_zone].bass;
    }

    public int getCurrentTreble() {
        return zoneInfo[current_zone].treble;
    }

    public void setCurrentTreble(int treble) {
        if (treble >= ZONE_MIN_TREBLE && treble <= ZONE_MAX_TREBLE)
            zoneInfo[current_zone].treble = treble;
    }

    public String getCurrentTrebleString() {
        return Integer.toString(zoneInfo[current_zone].treble);
    }

    /**
     * Takes a one-based zone number as text: "3" marks zone index 2. Numbers outside 1 to 16 are
     * ignored, and non-numeric text makes parseInt throw NumberFormatException.
     */
    public void setZoneMembership(String zone) {
        int z = Integer.parseInt(zone);
        z--;
        if (z >= 0 && z < ZONE_MAX)
            zoneInfo[z].hasOutputMembership = true;
    }

    public void setVolume(int zone, int volume) {
        if (zone >= 0 && zone < ZONE_MAX) {
            if (volume >= ZONE_MIN_VOL && volume <= ZONE_MAX_VOL) {
                zoneInfo[zone].volume = volume;
            }
        }
    }

    public void setTreble(int zone, int treble) {
        if (zone >= 0 && zone < ZONE_MAX) {
            if (treble >= ZONE_MIN_TREBLE && treble <= ZONE_MAX_TREBLE) {
                zoneInfo[zone].treble = treble;
            }
        }
    }

    public int getTreble(int zone) {
        if (zone >= 0 && zone < ZONE_MAX)
            return zoneInfo[zone].treble;
        else
            return 0;
    }

    public String getCurrentVolumeString() {
        return Integer.toString(zoneInfo[current_zone].volume);
    }

    public String getCurrentSourceString() {
        // One-based: source index 0 gives "1".
        return Integer.toString(zoneInfo[current_zone].source + 1);
    }

    public int getCurrentSource() {
        return zoneInfo[current_zone].source;
    }

    public String getCurrentZoneString() {
        return Integer.toString(current_zone + 1);
    }

    /**
     * Inverse of setCurrentZone: returns the display position of the current zone, or 0 when it is
     * not listed, e.g. before its membership is set and the list rebuilt.
     */
    public int getCurrentReferenceZone() {
        for (int i = 0; i < name_hide_ref.size(); i++) {
            if (name_hide_ref.get(i) == current_zone)
                return i;
        }
        return 0;
    }
}

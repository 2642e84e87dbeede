/*
 * Keeps names and stereo flags for 20 sources, plus a display list that hides the second source of
 * each stereo pair and a map from display position back to source index. Callers set names and
 * flags, then call rebuildSourceNames so getSourceNames and both lookups reflect them.
 */
package com.dordanix.www.sf_16m_control;

import java.util.ArrayList;

public class Sources {
    public static final int SOURCE_SIZE = 20;
    private boolean stereo[] = new boolean[SOURCE_SIZE]; // Actual stereo/mono of sources
    private ArrayList<String> name = new ArrayList<>(); // Actual names of sources
    private ArrayList<String> name_hide_str = new ArrayList<>(); // Name to display if stereo within
    /**
     * Source index for each entry of name_hide_str, at the same positions.
     */
    private ArrayList<Integer> name_hide_ref = new ArrayList<>();

    public Sources() {
        for (int i = 0; i < SOURCE_SIZE; i++) {
            name.add("Source " + Integer.toString(i + 1)); // Start list with numbers
            name_hide_str.add("Source " + Integer.toString(i + 1));
            name_hide_ref.add(i);
            stereo[i] = false; // Assume all sources are mono to start
        }
    }

    public void rebuildSourceNames() {
        name_hide_ref.clear();
        name_hide_str.clear();
        for (int i = 0; i < SOURCE_SIZE; i++) {
            name_hide_str.add(name.get(i));
            name_hide_ref.add(i);
            // A stereo source takes the next one as its pair, so that next source is skipped: with
            // stereo[0] true, the list holds sources 0, 2, 3 and so on.
            if (stereo[i]) i++;
        }
    }

    public ArrayList<String> getSourceNames() {
        return name_hide_str;
    }

    /**
     * Linear search for a source's display position; a hidden or unknown source gives 0, the first
     * entry.
     */
    public int getReferenceFromSource(int source) {
        for (int i = 0; i < name_hide_ref.size(); i++) {
            if (name_hide_ref.get(i) == source)
                return i;
        }
        return 0;
    }

    public int getSourceFromReference(int ref) {
        return name_hide_ref.get(ref);
    }

    public void setName(int source, String new_name) {
        name.set(source, new_name);
    }

    public void setStereo(int source, boolean is_stereo) {
        stereo[source] = is_stereo;
    }
}

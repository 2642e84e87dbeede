/*
 * STAND-IN for the audio matrix unit, which is a device and is not rebuilt here. It is a plain
 * telnet peer for the app: it keeps the state of one unit, applies each [command] it is sent to
 * that state and answers in (reply) form, as the app's screens parse it. No network setup, no
 * serial port, no timing.
 *
 * Run: java stubs/UnitStandIn.java [unit number, default 1]   (port 23 needs root or the
 * capability to bind it). It listens on 127.0.0.1 port 23 and prints each command it gets
 * ("> ") and each reply it sends ("< "), a line each.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simulates one unit over a loopback TCP socket on port 23: main serves each accepted connection
 * on its own thread, and serve gathers the characters between '[' and ']' into a command for
 * handle. handle is synchronized on the instance, so the shared state and the client list are
 * changed by one thread at a time; it ignores commands that lack the U-plus-unit prefix. It
 * answers APPQ0 to APPQ4 only to the asking client, with every value that poll type covers,
 * followed by the poll itself. Replies to all other commands go to every connected client. apply
 * matches serial, override, scene and zone, output or group commands by regular expression, and
 * gives no reply for an out-of-range number or unmatched text. A saved scene is the command list
 * from settings(), replayed through apply on LOAD, and each volume is clamped between -80 and the
 * channel's maximum, with a volume change clearing mute.
 */
public class UnitStandIn {
    static final int ZONES = 16, OUTPUTS = 16, INPUTS = 20, GROUPS = 10, OVERRIDES = 10;
    static final int SCENES = 10, BANDS = 7;

    /** What zones, outputs and groups share: a source, a volume under a maximum, mute, power. */
    static class Channel {
        String name;
        int source = 1, volume = -40, maxVolume = 0;
        boolean mute = false, power = true;
        Channel(String name) { this.name = name; }
    }

    static class Zone extends Channel {
        int bass = 0, treble = 0;
        boolean loudness = false;
        Zone(String name) { super(name); }
    }

    static class Output extends Channel {
        int maxTurnOn = 0, minTurnOn = -80, zone = 0;
        boolean stereo = false;
        /** Each band as its reply form after B<b>: BYPASS, HPF<f>, HS<g>F<f>, ... */
        String[] band = new String[BANDS];
        Output(String name) { super(name); Arrays.fill(band, "BYPASS"); }
    }

    final String unit;
    final Zone[] zones = new Zone[ZONES];
    final Output[] outputs = new Output[OUTPUTS];
    final Channel[] groups = new Channel[GROUPS];
    final String[] inputNames = new String[INPUTS];
    final boolean[] inputStereo = new boolean[INPUTS];
    final boolean[] overrides = new boolean[OVERRIDES];
    final String[] sceneNames = new String[SCENES];
    /** A saved scene is the zone, output and group settings as commands, replayed on LOAD. */
    final List<List<String>> scenes = new ArrayList<>();
    boolean serial = false;
    final List<OutputStream> clients = new ArrayList<>();

    UnitStandIn(String unit) {
        this.unit = unit;
        for (int i = 0; i < ZONES; i++) zones[i] = new Zone("Zone " + (i + 1));
        for (int i = 0; i < OUTPUTS; i++) outputs[i] = new Output("Output " + (i + 1));
        for (int i = 0; i < GROUPS; i++) groups[i] = new Channel("Group " + (i + 1));
        for (int i = 0; i < INPUTS; i++) inputNames[i] = "Input " + (i + 1);
        for (int i = 0; i < SCENES; i++) { sceneNames[i] = "Scene " + (i + 1); scenes.add(null); }
        // A default state of its own, so that a poll visibly changes the app's screens.
        String[] zoneNames = {"Lounge", "Kitchen", "Patio", "Office"};
        for (int i = 0; i < zoneNames.length; i++) zones[i].name = zoneNames[i];
        zones[0].volume = -25; zones[0].source = 3; zones[1].bass = 4; zones[2].maxVolume = -10;
        String[] outputNames = {"Lounge L", "Lounge R", "Kitchen", "Patio", "Office"};
        int[] outputZones = {1, 1, 2, 3, 4};
        for (int i = 0; i < outputNames.length; i++) {
            outputs[i].name = outputNames[i];
            outputs[i].zone = outputZones[i];
        }
        outputs[0].stereo = true;
        outputs[0].band[1] = "HS-3F1000";
        outputs[3].maxTurnOn = -20;
        inputNames[0] = "CD Player";
        inputStereo[0] = true;
        inputNames[2] = "Tuner";
        inputNames[3] = "Streamer";
        groups[0].name = "Downstairs";
        groups[1].name = "Outdoor";
        groups[1].power = false;
        overrides[1] = true;
        sceneNames[0] = "Morning";
        sceneNames[1] = "Party";
    }

    public static void main(String[] args) throws IOException {
        UnitStandIn standIn = new UnitStandIn(args.length > 0 ? args[0] : "1");
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 23));
        System.out.println("unit " + standIn.unit + " stand-in listening on 127.0.0.1:23");
        while (true) {
            Socket client = server.accept();
            new Thread(() -> standIn.serve(client)).start();
        }
    }

    void serve(Socket client) {
        OutputStream out = null;
        try (Socket s = client; InputStream in = s.getInputStream()) {
            out = s.getOutputStream();
            synchronized (this) { clients.add(out); }
            StringBuilder command = null;
            int c;
            while ((c = in.read()) != -1) {
                if (c == '[') {
                    command = new StringBuilder();
                } else if (c == ']' && command != null) {
                    handle(command.toString(), out);
                    command = null;
                } else if (command != null) {
                    command.append((char) c);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) { clients.remove(out); }
        }
    }

    synchronized void handle(String command, OutputStream requester) {
        System.out.println("> [" + command + "]");
        String prefix = "U" + unit;
        if (!command.startsWith(prefix)) return; // another unit's command
        String body = command.substring(prefix.length());
        Matcher poll = Pattern.compile("APPQ([0-4])").matcher(body);
        if (poll.matches()) {
            List<String> answer = pollAnswer(Integer.parseInt(poll.group(1)));
            answer.add(body);
            send(answer, Arrays.asList(requester));
        } else {
            send(apply(body), clients);
        }
    }

    void send(List<String> replies, List<OutputStream> to) {
        StringBuilder text = new StringBuilder();
        for (String reply : replies) {
            String frame = "(U" + unit + reply + ")";
            System.out.println("< " + frame);
            text.append(frame);
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.US_ASCII);
        for (OutputStream out : new ArrayList<>(to)) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // that client is gone; serve() drops it
            }
        }
    }

    static int clamp(int value, int low, int high) { return Math.max(low, Math.min(high, value)); }

    /** Applies one command (without brackets and unit) and returns the replies it causes. */
    List<String> apply(String body) {
        List<String> replies = new ArrayList<>();
        Matcher m;
        if ((m = match("SERIAL([01])", body)) != null) {
            serial = m.group(1).equals("1");
            replies.add(body);
        } else if ((m = match("AO(\\d{1,2})A([012])", body)) != null) {
            int n = Integer.parseInt(m.group(1));
            if (n < 1 || n > OVERRIDES) return replies;
            int a = Integer.parseInt(m.group(2));
            overrides[n - 1] = a == 2 ? !overrides[n - 1] : a == 1;
            replies.add("AO" + n + "A" + (overrides[n - 1] ? 1 : 0));
        } else if ((m = match("SP(\\d{1,2})(SAVE|LOAD)", body)) != null) {
            int n = Integer.parseInt(m.group(1));
            if (n < 1 || n > SCENES) return replies;
            if (m.group(2).equals("SAVE")) {
                scenes.set(n - 1, settings());
                replies.add(body);
            } else if (scenes.get(n - 1) != null) {
                replies.add(body);
                for (String setting : scenes.get(n - 1)) replies.addAll(apply(setting));
            }
        } else if ((m = match("([ZOG])(\\d{1,2})(.+)", body)) != null) {
            char kind = m.group(1).charAt(0);
            int n = Integer.parseInt(m.group(2));
            Channel[] all = channels(kind);
            if (n < 1 || n > all.length) return replies;
            String reply = applyToChannel(kind, all[n - 1], m.group(3));
            if (reply != null) replies.add(kind + "" + n + reply);
        }
        return replies;
    }

    /** Applies a zone, output or group command; returns the reply after Z<n>, O<n> or G<n>. */
    String applyToChannel(char kind, Channel ch, String rest) {
        Matcher m;
        if ((m = match("I(\\d{1,2})", rest)) != null) {
            int source = Integer.parseInt(m.group(1));
            if (source < 1 || source > INPUTS) return null;
            ch.source = source;
            return "I" + source;
        }
        if ((m = match("V(-?\\d{1,2}|U|D)", rest)) != null) {
            String v = m.group(1);
            int volume = v.equals("U") ? ch.volume + 1 : v.equals("D") ? ch.volume - 1 : Integer.parseInt(v);
            ch.volume = clamp(volume, -80, ch.maxVolume);
            ch.mute = false;
            return "V" + ch.volume;
        }
        if ((m = match("M([01])", rest)) != null) {
            ch.mute = m.group(1).equals("1");
            return "M" + m.group(1);
        }
        if (kind != 'Z' && (m = match("P([01])", rest)) != null) {
            ch.power = m.group(1).equals("1");
            if (ch.power) {
                ch.mute = false;
                if (ch instanceof Output) {
                    Output o = (Output) ch;
                    o.volume = clamp(o.volume, o.minTurnOn, o.maxTurnOn);
                }
            }
            return "P" + m.group(1);
        }
        if (kind == 'Z') {
            Zone z = (Zone) ch;
            if ((m = match("LD([01])", rest)) != null) {
                z.loudness = m.group(1).equals("1");
                return "LD" + m.group(1);
            }
            if ((m = match("(BASS|TREB)(-?\\d{1,2})", rest)) != null) {
                int value = clamp(Integer.parseInt(m.group(2)), -15, 15);
                if (m.group(1).equals("BASS")) z.bass = value; else z.treble = value;
                return m.group(1) + value;
            }
        }
        if (kind == 'O' && (m = match("B([1-7])(BYPASS|HPF\\d{1,5}|LPF\\d{1,5}|(?:HS|LS|P)-?\\d{1,2}F\\d{1,5})", rest)) != null) {
            ((Output) ch).band[Integer.parseInt(m.group(1)) - 1] = m.group(2);
            return "B" + m.group(1) + m.group(2);
        }
        return null;
    }

    static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.matches() ? m : null;
    }

    Channel[] channels(char kind) { return kind == 'Z' ? zones : kind == 'O' ? outputs : groups; }

    /** The zone, output and group settings as the commands that would set them again. */
    List<String> settings() {
        List<String> list = new ArrayList<>();
        for (char kind : "ZOG".toCharArray()) {
            for (int n = 1; n <= channels(kind).length; n++) list.addAll(settings(kind, n));
        }
        return list;
    }

    /** One zone's, output's or group's settings as the commands that would set them again. */
    List<String> settings(char kind, int n) {
        Channel ch = channels(kind)[n - 1];
        String p = kind + "" + n;
        List<String> list = new ArrayList<>();
        if (kind != 'Z') list.add(p + "P" + bit(ch.power));
        list.addAll(Arrays.asList(p + "I" + ch.source, p + "V" + ch.volume, p + "M" + bit(ch.mute)));
        if (ch instanceof Zone) {
            Zone z = (Zone) ch;
            list.addAll(Arrays.asList(p + "LD" + bit(z.loudness), p + "BASS" + z.bass, p + "TREB" + z.treble));
        }
        if (ch instanceof Output) {
            for (int b = 0; b < BANDS; b++) list.add(p + "B" + (b + 1) + ((Output) ch).band[b]);
        }
        return list;
    }

    static int bit(boolean b) { return b ? 1 : 0; }

    /** Every value that the screen of this poll type reads. */
    List<String> pollAnswer(int type) {
        List<String> list = new ArrayList<>();
        if (type == 0 || type == 1 || type == 4) {
            for (int i = 0; i < INPUTS; i++) {
                list.add("I" + (i + 1) + "N\"" + inputNames[i] + "\"");
                list.add("I" + (i + 1) + "STEREO" + bit(inputStereo[i]));
            }
        }
        if (type == 0) {
            for (int i = 0; i < ZONES; i++) list.add("Z" + (i + 1) + "N\"" + zones[i].name + "\"");
            for (int i = 0; i < OUTPUTS; i++) {
                if (outputs[i].zone > 0) list.add("O" + (i + 1) + "Z" + outputs[i].zone);
            }
            for (int i = 0; i < ZONES; i++) {
                list.add("Z" + (i + 1) + "MV" + zones[i].maxVolume);
                list.addAll(settings('Z', i + 1));
            }
        } else if (type == 1) {
            for (int i = 0; i < OUTPUTS; i++) {
                Output o = outputs[i];
                String p = "O" + (i + 1);
                list.addAll(Arrays.asList(p + "N\"" + o.name + "\"", p + "STEREO" + bit(o.stereo),
                        p + "MV" + o.maxVolume, p + "MXTO" + o.maxTurnOn, p + "MNTO" + o.minTurnOn));
                list.addAll(settings('O', i + 1));
            }
        } else if (type == 2) {
            for (int i = 0; i < SCENES; i++) list.add("SP" + (i + 1) + "N\"" + sceneNames[i] + "\"");
        } else if (type == 3) {
            for (int i = 0; i < OVERRIDES; i++) list.add("AO" + (i + 1) + "A" + bit(overrides[i]));
        } else {
            for (int i = 0; i < GROUPS; i++) {
                list.add("G" + (i + 1) + "N\"" + groups[i].name + "\"");
                list.addAll(settings('G', i + 1));
            }
        }
        return list;
    }
}

/*
 * Stand-in for a WiFi speaker (a device), the one WiFiDevManager/WiFiDev find and drive: a small program on a
 * loopback address 127.0.0.N of this machine. Several can run at once, each on its own address.
 *
 *   WiFiSpeakerStandIn s = new WiFiSpeakerStandIn("127.0.0.2", "X-Fi_Sonic_Carrier", "Kitchen", 8080);
 *   s.start();   // binds its ports (IOException when one is taken), then answers until...
 *   s.stop();    // closes every socket and ends its threads
 *
 *   java -cp target/classes:<android-all jar> standin.WiFiSpeakerStandIn <127.0.0.N> [model] [name] [SAC HTTP port]
 *   (defaults: X-Fi_Sonic_Carrier, "Speaker <N>", 80); it runs until killed.
 *
 * What it does, as the library expects:
 *   - Discovery (LSSDP) on the group and port of the settings lssdp.group / lssdp.port (the library's defaults
 *     239.255.255.250 and 1800), on the loopback interface only: a NOTIFY every 3 s from its own address, and to
 *     each M-SEARCH a "HTTP/1.1 200 OK" sent over TCP to the searcher's address and source port (the library's
 *     reply server). The headers tell its USN, role (State), network mode, speaker type, zone, concurrent SSID
 *     and name (FN).
 *   - LUCI on TCP <address>:7777: frames of 10 header bytes and a payload; the library sends MID and length low
 *     byte first, and reads MID (byte 4) and length big-endian, so replies are written that way. It registers the
 *     library (MID 3), answers READ_/WRITE_ (208), name (90), volume (64, 219), scene (107), role (100, 104, 105,
 *     106, answered by a 103 push), play controls (40), PLAYITEM:DIRECT:<url> and GETUI (41), URL playlists
 *     (52: CLEAR, ADDTRACK, UPDATECURRENT), WiFi network (125) and queries (50, 51, 103).
 *   - Playing: it fetches the URL over HTTP, takes the length from the fetched file (javax.sound: WAV, AIFF, AU)
 *     and plays by the clock; it pushes play state (51), current time (49, every second), source (50), volume
 *     (64), the play view (42) and playlist errors (54).
 *   - SAC: on <address>:<SAC port>, GET /devicename.asp answers its name; POST /goform/HandleSACConfiguration
 *     takes the home network (SSID, Security, Passphrase) and a new name (Devicename) when "data" is its name.
 *   - The CT tunnel on <address>:8081: each connection is handed to CtDeviceStandIn.serve (max payload
 *     tunnelMaxPayload, 64 unless set).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class WiFiSpeakerStandIn {

    private static final int LUCI_PORT = 7777;
    private static final int TUNNEL_PORT = 8081;
    private static final int PLAYING = 0, STOPPED = 1, PAUSED = 2, CONNECTING = 3;
    private static final int DIRECT_URL = 17;

    private final String address;
    private final int sacPort;
    private final String group = System.getProperty("lssdp.group", "239.255.255.250");
    private final int groupPort = Integer.getInteger("lssdp.port", 1800);

    // speaker state, guarded by this
    private String name;
    private final Map<String, String> nv = new HashMap<>();
    private int volume = 50, zoneVolume = 50;
    private String scene;
    private String role = "FREE", speakerType = "0", netMode = "WLAN";
    private String zoneId = "239.255.255.251:3000", concurrentSsid;
    private String homeSsid, homePassphrase, homeSecurity; // the network it joins once set up
    private final List<String> playlist = new ArrayList<>();
    private int index = -1, playState = STOPPED, repeat, shuffle, generation;
    private String url;
    private long durationMs, positionMs, startedAt;

    private final List<OutputStream> links = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final List<AutoCloseable> closeables = new CopyOnWriteArrayList<>();
    private volatile boolean running, hung;
    /** The largest CT payload its tunnel takes in one frame, as the CT handshake reports it; read at each connection. */
    public volatile int tunnelMaxPayload = 64;
    private NetworkInterface loopback;

    /**
     * @param address its loopback address, 127.0.0.N
     * @param model   the model it reports (READ_Model); the library's name filters match its start
     * @param name    its friendly name (FN, MID 90, devicename.asp)
     * @param sacPort the port of its SAC HTTP server
     */
    public WiFiSpeakerStandIn(String address, String model, String name, int sacPort) {
        this.address = address;
        this.name = name;
        this.sacPort = sacPort;
        this.concurrentSsid = "XFi_" + address.substring(address.lastIndexOf('.') + 1);
        nv.put("Model", model);
        nv.put("Model_num", "STANDIN-1");
        nv.put("Serial_num", "SN" + address.replace(".", ""));
        nv.put("Manufacturer", "Fennolor");
        nv.put("Hardware_version", "1.0");
        nv.put("Firmware_version", "1.0.0");
        nv.put("Scene_Name", "Default");
        nv.put("WAC_SSID", "X-Fi_SAC");
        nv.put("ddms_SSID", "XFi_Direct");
        nv.put("ddms_password", "12345678");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: WiFiSpeakerStandIn <127.0.0.N> [model] [name] [SAC HTTP port]");
            System.exit(2);
        }
        String address = args[0];
        new WiFiSpeakerStandIn(address, args.length > 1 ? args[1] : "X-Fi_Sonic_Carrier",
                args.length > 2 ? args[2] : "Speaker " + address.substring(address.lastIndexOf('.') + 1),
                args.length > 3 ? Integer.parseInt(args[3]) : 80).start();
    }

    /** Binds its ports and starts answering; throws when a port cannot be bound (nothing stays open then). */
    public synchronized void start() throws IOException {
        InetAddress addr = InetAddress.getByName(address);
        loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        running = true;
        try {
            final ServerSocket luci = new ServerSocket(LUCI_PORT, 8, addr);
            closeables.add(luci);
            final ServerSocket tunnel = new ServerSocket(TUNNEL_PORT, 8, addr);
            closeables.add(tunnel);
            HttpServer sac = HttpServer.create(new InetSocketAddress(addr, sacPort), 8);
            closeables.add(() -> sac.stop(0));
            sac.createContext("/devicename.asp", this::onDeviceName);
            sac.createContext("/goform/HandleSACConfiguration", this::onSacConfiguration);
            sac.start();
            final MulticastSocket search = new MulticastSocket(null);
            closeables.add(search);
            search.setReuseAddress(true);
            search.bind(new InetSocketAddress(groupPort));
            search.joinGroup(new InetSocketAddress(group, groupPort), loopback);
            final MulticastSocket notify = new MulticastSocket(new InetSocketAddress(addr, 0));
            closeables.add(notify);
            notify.setNetworkInterface(loopback);

            spawn("luci", () -> accept(luci, this::serveLuci));
            spawn("tunnel", () -> accept(tunnel, s -> new CtDeviceStandIn(tunnelMaxPayload).serve(s.getInputStream(), s.getOutputStream())));
            spawn("search", () -> answerSearches(search));
            spawn("notify", () -> sendNotifies(notify));
            spawn("clock", this::tick);
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** Closes every socket and waits for its threads. */
    public void stop() {
        running = false;
        for (AutoCloseable c : closeables) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        closeables.clear();
        for (Thread t : threads) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
        links.clear();
    }

    /** Falls silent with its links open, as a speaker that hangs: no NOTIFY, no answer and no push from now on. */
    public void hang() {
        hung = true;
    }

    // ---------------------------------------------------------------- threads

    private interface Job {
        void run() throws Exception;
    }

    private interface Connection {
        void serve(Socket s) throws Exception;
    }

    private void spawn(String what, Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }, "WiFiSpeakerStandIn-" + address + "-" + what);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void accept(ServerSocket server, Connection connection) throws IOException {
        while (running) {
            final Socket s = server.accept();
            closeables.add(s);
            spawn("conn", () -> {
                try {
                    connection.serve(s);
                } finally {
                    s.close();
                }
            });
        }
    }

    // ---------------------------------------------------------------- discovery

    private synchronized String discoveryHeaders() {
        return "USN: uuid:standin-" + address + "\r\n"
                + "PORT: " + LUCI_PORT + "\r\n"
                + "DeviceName: " + name + "\r\n"
                + "FN: " + name + "\r\n"
                + "State: " + role + "\r\n"
                + "NetMODE: " + netMode + "\r\n"
                + "SPEAKERTYPE: " + speakerType + "\r\n"
                + "ZoneID: " + zoneId + "\r\n"
                + "DDMSConcurrentSSID: " + concurrentSsid + "\r\n"
                + "FWVERSION: " + nv.get("Firmware_version") + "\r\n"
                + "WIFIBAND: 2G\r\n\r\n";
    }

    private void sendNotifies(MulticastSocket socket) throws Exception {
        InetAddress to = InetAddress.getByName(group);
        while (running) {
            byte[] b = ("NOTIFY * HTTP/1.1\r\nHOST: " + group + ":" + groupPort + "\r\nNTS: ssdp:alive\r\n"
                    + discoveryHeaders()).getBytes(StandardCharsets.UTF_8);
            if (!hung) socket.send(new DatagramPacket(b, b.length, to, groupPort));
            Thread.sleep(3000);
        }
    }

    private void answerSearches(MulticastSocket socket) throws IOException {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            if (!text.startsWith("M-SEARCH * HTTP/1.1") || hung) continue;
            // the searcher's reply server listens on the port the search came from
            try (Socket s = new Socket(p.getAddress(), p.getPort(), InetAddress.getByName(address), 0)) {
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: "
                        + "urn:schemas-upnp-org:device:DDMSServer:1\r\n" + discoveryHeaders()).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // nobody listening for replies on that port
            }
        }
    }

    // ---------------------------------------------------------------- LUCI

    private void serveLuci(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        links.add(out);
        try {
            byte[] header = new byte[10];
            while (true) {
                in.readFully(header);
                int type = header[2];
                int mid = (header[3] & 0xFF) | (header[4] & 0xFF) << 8;
                byte[] payload = new byte[(header[8] & 0xFF) | (header[9] & 0xFF) << 8];
                in.readFully(payload);
                if (!hung) onCommand(out, type, mid, new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException end) {
            // link closed
        } finally {
            links.remove(out);
        }
    }

    private static void send(OutputStream out, int type, int mid, int status, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[10 + p.length];
        f[2] = (byte) type;
        f[4] = (byte) mid;
        f[5] = (byte) status;
        f[8] = (byte) (p.length >> 8);
        f[9] = (byte) p.length;
        System.arraycopy(p, 0, f, 10, p.length);
        try {
            synchronized (out) {
                out.write(f);
                out.flush();
            }
        } catch (IOException e) {
            // the link is gone; its reader drops it
        }
    }

    /** An empty SET frame with a status: the answer to a command. */
    private static void ack(OutputStream out, int mid, boolean ok) {
        send(out, 2, mid, ok ? 1 : 2, "");
    }

    /** A value frame to every link. */
    private void push(int mid, Object value) {
        if (hung) return;
        for (OutputStream out : links) send(out, 2, mid, 1, String.valueOf(value));
    }

    private synchronized void onCommand(OutputStream out, int type, int mid, String data) {
        boolean get = type == 1;
        switch (mid) {
            case 3: // register: "<ip>,<port>"
            case 4: // deregister
                ack(out, mid, data.contains(","));
                break;
            case 208:
                if (data.startsWith("READ_")) {
                    String key = data.substring(5);
                    if (nv.containsKey(key)) send(out, 2, 208, 1, key + ":" + nv.get(key));
                    else ack(out, 208, false);
                } else if (data.startsWith("WRITE_") && data.indexOf(',') > 6) {
                    nv.put(data.substring(6, data.indexOf(',')), data.substring(data.indexOf(',') + 1));
                    ack(out, 208, true);
                } else {
                    ack(out, 208, false);
                }
                break;
            case 90:
                if (get) {
                    send(out, 2, 90, 1, name);
                } else {
                    boolean ok = !data.isEmpty() && data.length() <= 50;
                    if (ok) name = data;
                    ack(out, 90, ok);
                }
                break;
            case 64:
            case 219:
                if (!get) {
                    int v = parse(data, -1);
                    if (v < 0 || v > 100) {
                        ack(out, mid, false);
                        break;
                    }
                    if (mid == 64) volume = v;
                    else zoneVolume = v;
                }
                push(mid, mid == 64 ? volume : zoneVolume);
                break;
            case 107:
                if (!get) scene = data;
                if (scene != null) push(107, scene);
                else ack(out, 107, false);
                break;
            case 100:
                String r = data.startsWith("SET") ? data.substring(3) : "";
                boolean okRole = r.equals("FREE") || r.equals("MASTER") || r.equals("SLAVE");
                if (okRole) role = r;
                ack(out, 100, okRole);
                if (okRole) push(103, ddmsMode());
                break;
            case 104:
                zoneId = data;
                ack(out, 104, true);
                break;
            case 105:
                concurrentSsid = data;
                ack(out, 105, true);
                break;
            case 106:
                int t = data.equals("SETSTEREO") ? 0 : data.equals("SETLEFT") ? 1 : data.equals("SETRIGHT") ? 2 : -1;
                if (t >= 0) speakerType = String.valueOf(t);
                ack(out, 106, t >= 0);
                if (t >= 0) push(103, ddmsMode());
                break;
            case 101: // stand-alone
            case 142: // home AP
                netMode = mid == 101 ? "P2P-GO" : "WLAN";
                ack(out, mid, true);
                break;
            case 103:
                send(out, 2, 103, 1, ddmsMode());
                break;
            case 125:
                int comma = data.indexOf(',');
                if (comma > 0) {
                    homeSsid = data.substring(0, comma);
                    homePassphrase = data.substring(comma + 1);
                    System.out.println("WiFiSpeakerStandIn " + address + ": joins " + homeSsid);
                }
                ack(out, 125, comma > 0);
                break;
            case 51:
                send(out, 2, 51, 1, String.valueOf(playState));
                break;
            case 50:
                send(out, 2, 50, 1, url == null ? "NO_SOURCE" : String.valueOf(DIRECT_URL));
                break;
            case 49:
                send(out, 2, 49, 1, String.valueOf(position()));
                break;
            case 40:
                playControl(data);
                break;
            case 41:
                if (data.startsWith("PLAYITEM:DIRECT:")) {
                    playlist.clear();
                    playlist.add(data.substring("PLAYITEM:DIRECT:".length()));
                    playIndex(0);
                } else if (data.equals("GETUI:PLAY") && url != null) {
                    push(42, playView());
                }
                break;
            case 52:
                if (data.startsWith("CLEAR:")) {
                    playlist.clear();
                    index = -1;
                    stopPlaying();
                } else if (data.startsWith("ADDTRACK:") && data.indexOf('#') > 0) {
                    playlist.add(data.substring(data.indexOf('#') + 1));
                } else if (data.startsWith("UPDATECURRENT:")) {
                    playlist.clear();
                    Matcher m = Pattern.compile("\"Url\"\\s*:\\s*\"DIRECT:((?:[^\"\\\\]|\\\\.)*)\"").matcher(data);
                    while (m.find()) playlist.add(m.group(1).replace("\\/", "/").replace("\\\"", "\""));
                    Matcher i = Pattern.compile("\"PlayIndex\"\\s*:\\s*(\\d+)").matcher(data);
                    playIndex(i.find() ? Integer.parseInt(i.group(1)) : 0);
                }
                break;
            default:
                ack(out, mid, false);
                break;
        }
    }

    private String ddmsMode() {
        return role + "," + speakerType + "," + (netMode.equals("WLAN") ? concurrentSsid : zoneId);
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------- playing

    private void playControl(String c) {
        if (c.equals("PLAY") || c.equals("RESUME")) {
            if (playState == PAUSED) setState(PLAYING);
            else if (playState == STOPPED && index >= 0) playIndex(index);
        } else if (c.equals("PAUSE")) {
            if (playState == PLAYING) setState(PAUSED);
        } else if (c.equals("STOP")) {
            stopPlaying();
        } else if (c.startsWith("SEEK:")) {
            long to = parse(c.substring(5), -1);
            if (to >= 0 && url != null) {
                positionMs = Math.min(to, durationMs);
                startedAt = System.currentTimeMillis();
                push(49, positionMs);
            }
        } else if (c.equals("NEXT")) {
            if (index + 1 < playlist.size()) playIndex(index + 1);
            else push(54, "error_nonextsong");
        } else if (c.equals("PREV")) {
            if (index > 0) playIndex(index - 1);
            else push(54, "error_noprevsong");
        } else if (c.startsWith("REPEAT:")) {
            int m = c.endsWith(":OFF") ? 0 : c.endsWith(":ONE") ? 1 : c.endsWith(":ALL") ? 2 : repeat;
            repeat = m;
            if (url != null) push(42, playView());
        } else if (c.startsWith("SHUFFLE:")) {
            shuffle = c.endsWith(":ON") ? 1 : 0;
            if (url != null) push(42, playView());
        } else if (c.equals("MUTE") || c.equals("UNMUTE")) {
            push(64, c.equals("MUTE") ? 0 : volume);
        }
    }

    private long position() {
        return playState == PLAYING ? Math.min(durationMs, positionMs + System.currentTimeMillis() - startedAt) : positionMs;
    }

    private void setState(int state) {
        positionMs = position();
        startedAt = System.currentTimeMillis();
        playState = state;
        push(51, state);
    }

    private void stopPlaying() {
        generation++;
        if (playState != STOPPED) setState(STOPPED);
        positionMs = 0;
    }

    /** Fetches the playlist's entry i over HTTP and starts it by the clock once its length is known. */
    private void playIndex(int i) {
        if (i < 0 || i >= playlist.size()) return;
        final int gen = ++generation;
        index = i;
        url = playlist.get(i);
        durationMs = 0;
        setState(CONNECTING);
        positionMs = 0;
        final String fetch = url;
        spawn("fetch", () -> {
            long length = -1;
            try (InputStream in = new URL(fetch).openStream()) {
                byte[] bytes = in.readAllBytes();
                AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(bytes));
                length = (long) (f.getFrameLength() * 1000.0 / f.getFormat().getFrameRate());
            } catch (Exception e) {
                // unreachable or not audio that javax.sound reads
            }
            synchronized (WiFiSpeakerStandIn.this) {
                if (gen != generation) return;
                if (length <= 0) {
                    push(54, "error_playfail");
                    setState(STOPPED);
                    return;
                }
                durationMs = length;
                push(50, DIRECT_URL);
                setState(PLAYING);
                push(49, 0);
                push(64, volume);
                push(42, playView());
            }
        });
    }

    private void tick() throws InterruptedException {
        while (running) {
            Thread.sleep(1000);
            synchronized (this) {
                if (playState != PLAYING) continue;
                long pos = position();
                push(49, pos);
                if (pos < durationMs) continue;
                if (repeat == 1) playIndex(index);
                else if (index + 1 < playlist.size()) playIndex(index + 1);
                else if (repeat == 2) playIndex(0);
                else {
                    setState(STOPPED);
                    push(54, "success");
                }
            }
        }
    }

    private String playView() {
        String track = url.substring(url.lastIndexOf('/') + 1);
        return "{\"CMD ID\":3,\"Title\":\"PlayView\",\"Window CONTENTS\":{"
                + "\"TrackName\":" + quote(track) + ",\"Artist\":\"\",\"Album\":\"\",\"Genre\":\"\","
                + "\"PlayUrl\":" + quote(url) + ",\"CoverArtUrl\":\"\","
                + "\"TotalTime\":" + durationMs + ",\"Current_time\":" + position() + ","
                + "\"PlayState\":" + playState + ",\"Repeat\":" + repeat + ",\"Shuffle\":" + shuffle + ","
                + "\"Current Source\":" + DIRECT_URL + "}}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---------------------------------------------------------------- SAC

    private void onDeviceName(HttpExchange x) throws IOException {
        String n;
        synchronized (this) {
            n = name;
        }
        reply(x, "GET".equals(x.getRequestMethod()) ? 200 : 405, n);
    }

    private void onSacConfiguration(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod())) {
            reply(x, 405, "");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        boolean ok;
        synchronized (this) {
            ok = name.equals(form.get("data")) && form.get("SSID") != null && !form.get("SSID").isEmpty();
            if (ok) {
                homeSsid = form.get("SSID");
                homeSecurity = form.get("Security");
                homePassphrase = form.get("Passphrase");
                String newName = form.get("Devicename");
                if (newName != null && !newName.isEmpty()) name = newName;
            }
        }
        if (ok) System.out.println("WiFiSpeakerStandIn " + address + ": joins " + homeSsid + " (" + homeSecurity + "), named " + name);
        reply(x, ok ? 200 : 400, ok ? "OK" : "bad configuration");
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}

/*
 * Stand-in for Sonos speakers (ZonePlayers) on the home network, for tests and the start.
 *
 * Runs one or more speakers on loopback addresses 127.0.0.2, 127.0.0.3 … (never a multicast, LAN or
 * internet address), all on one port (1400 by default; 0 picks one port free on all of them). Each
 * is a NanoHTTPD server answering what the app sends (../shared/notes/servers.md, section a): the
 * device description and the SOAP actions of DeviceProperties, ZoneGroupTopology, AVTransport,
 * RenderingControl and AlarmClock, from state kept per speaker and per group. On Play the speaker
 * fetches its track URI over HTTP (following redirects, loopback hosts only) and reports
 * TRANSITIONING, then PLAYING, or STOPPED when the fetch fails. A UDP socket (127.0.0.1:1900 by
 * default) answers SSDP M-SEARCH for ZonePlayer:1 or ssdp:all with one reply per speaker, sent back
 * to the sender. The description lists no services: the app reads none.
 */
package standin;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SonosSpeakers {
    public static final String ZONE_PLAYER = "urn:schemas-upnp-org:device:ZonePlayer:1";
    public static final String DESCRIPTION = "/xml/device_description.xml";
    public static final String PLAYING = "PLAYING", PAUSED = "PAUSED_PLAYBACK", STOPPED = "STOPPED",
            TRANSITIONING = "TRANSITIONING";
    private static final Map<String, String> CONTROL = Map.of(
            "DeviceProperties", "/DeviceProperties/Control",
            "ZoneGroupTopology", "/ZoneGroupTopology/Control",
            "AVTransport", "/MediaRenderer/AVTransport/Control",
            "RenderingControl", "/MediaRenderer/RenderingControl/Control",
            "AlarmClock", "/AlarmClock/Control");
    private static final String[] ALARM_KEYS = {"ID", "StartTime", "Duration", "Recurrence", "Enabled", "RoomUUID",
            "ProgramURI", "ProgramMetaData", "PlayMode", "Volume", "IncludeLinkedZones"};

    private final List<Speaker> speakers = new ArrayList<>();
    private final OkHttpClient http = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).dns(host -> {
        InetAddress a = host.equals("localhost") ? InetAddress.getLoopbackAddress()
                : host.matches("[0-9.]+|.*:.*") ? InetAddress.getByName(host) : null;
        if (a == null || !a.isLoopbackAddress())
            throw new UnknownHostException(host + ": a stand-in speaker fetches from loopback only");
        return List.of(a);
    }).connectTimeout(2, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
    private DatagramSocket ssdp;
    private int port, searches, nextAlarm = 1, alarmVersion = 1, nextGroup = 1;

    private SonosSpeakers() {
    }

    /** Starts speakers named rooms on port 1400, answering SSDP on 127.0.0.1:1900. */
    public static SonosSpeakers start(String... rooms) throws IOException {
        return start(1400, "127.0.0.1", 1900, rooms);
    }

    /**
     * Starts one speaker per room on 127.0.0.2, 127.0.0.3 … and the SSDP responder on
     * ssdpHost:ssdpPort (a loopback address). Port 0 picks a free port, for the speakers one port
     * free on all their addresses.
     */
    public static SonosSpeakers start(int port, String ssdpHost, int ssdpPort, String... rooms) throws IOException {
        if (rooms.length == 0 || rooms.length > 250)
            throw new IllegalArgumentException("1 to 250 rooms");
        InetAddress host = InetAddress.getByName(ssdpHost);
        if (!host.isLoopbackAddress())
            throw new IllegalArgumentException(ssdpHost + " is no loopback address");
        SonosSpeakers set = new SonosSpeakers();
        for (int attempt = 0; ; attempt++) {
            set.port = port;
            try {
                for (int i = 0; i < rooms.length; i++) {
                    Speaker s = set.new Speaker(i, rooms[i]);
                    set.speakers.add(s);
                    s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                    set.port = s.getListeningPort();
                }
                break;
            } catch (IOException e) {
                set.speakers.forEach(Speaker::stop);
                set.speakers.clear();
                if (port != 0 || attempt == 20)
                    throw e;
            }
        }
        try {
            set.ssdp = new DatagramSocket(new InetSocketAddress(host, ssdpPort));
        } catch (IOException e) {
            set.stop();
            throw e;
        }
        Thread t = new Thread(set::answerSearches, "SSDP stand-in");
        t.setDaemon(true);
        t.start();
        return set;
    }

    /** Stops every speaker and the SSDP responder. Fetches still running are left to fail. */
    public void stop() {
        synchronized (this) {
            for (Speaker s : speakers)
                s.transport.gen++;
        }
        speakers.forEach(Speaker::stop);
        if (ssdp != null)
            ssdp.close();
        http.connectionPool().evictAll();
    }

    public int port() {
        return port;
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    /** How many M-SEARCH requests were answered. */
    public synchronized int searches() {
        return searches;
    }

    public List<Speaker> speakers() {
        return List.copyOf(speakers);
    }

    public Speaker speaker(int index) {
        return speakers.get(index);
    }

    /** The speaker with that UUID or name, or null. */
    public synchronized Speaker find(String uuidOrName) {
        for (Speaker s : speakers)
            if (s.uuid.equals(uuidOrName) || s.name.equals(uuidOrName))
                return s;
        return null;
    }

    private Speaker byUuid(String uuid) {
        for (Speaker s : speakers)
            if (s.uuid.equals(uuid))
                return s;
        return null;
    }

    /** Runs speakers from the command line: [--port=N] [--ssdp-port=N] room names … */
    public static void main(String[] args) throws Exception {
        int port = 1400, ssdpPort = 1900;
        List<String> rooms = new ArrayList<>();
        for (String a : args) {
            if (a.startsWith("--port="))
                port = Integer.parseInt(a.substring(7));
            else if (a.startsWith("--ssdp-port="))
                ssdpPort = Integer.parseInt(a.substring(12));
            else
                rooms.add(a);
        }
        if (rooms.isEmpty())
            rooms.add("Living Room");
        SonosSpeakers set = start(port, "127.0.0.1", ssdpPort, rooms.toArray(new String[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(set::stop));
        for (Speaker s : set.speakers())
            System.out.println(s.name() + "  " + s.uuid + "  " + s.location());
        System.out.println("SSDP on 127.0.0.1:" + set.ssdpPort() + "; Ctrl-C stops.");
        Thread.currentThread().join();
    }

    /** What plays in a group; the coordinator holds it, and hands it on with the coordination. */
    private static final class Transport {
        String state = STOPPED, uri = "", meta = "", fetched;
        long posMs, since;
        int gen;

        long position() {
            // Position keeps growing while PLAYING, with no track end: the state never leaves
            // PLAYING by itself, whereas a real renderer stops when the track runs out.
            return posMs + (state.equals(PLAYING) ? (System.nanoTime() - since) / 1_000_000 : 0);
        }

        void mark(String newState) {
            posMs = position();
            since = System.nanoTime();
            state = newState;
            gen++;
        }
    }

    private static final class Fault extends RuntimeException {
        final int code;

        Fault(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    public final class Speaker extends NanoHTTPD {
        public final String ip, uuid, mac, serial;
        private final Map<String, Integer> counts = new ConcurrentHashMap<>();
        private final List<Map<String, String>> alarms = new ArrayList<>();
        private String name, groupId, avUri = "";
        private Speaker coordinator = this;
        private Transport transport = new Transport();
        private int volume = 20, bass, treble;
        private boolean mute, loudness = true;

        private Speaker(int index, String name) {
            super("127.0.0." + (index + 2), port);
            String hex = String.format("000E58%06X", index + 2);
            this.ip = "127.0.0." + (index + 2);
            this.uuid = "RINCON_" + hex + "01400";
            this.mac = hex.replaceAll("(..)(?!$)", "$1:");
            this.serial = mac.replace(':', '-') + ":" + (index + 2);
            this.name = name;
            this.groupId = uuid + ":" + nextGroup++;
        }

        public int port() {
            return getListeningPort();
        }

        private <T> T read(Supplier<T> value) {
            synchronized (SonosSpeakers.this) {
                return value.get();
            }
        }

        public String location() {
            return "http://" + ip + ":" + getListeningPort() + DESCRIPTION;
        }

        /** How many times this SOAP action (e.g. "Play") reached this speaker. */
        public int count(String action) {
            return counts.getOrDefault(action, 0);
        }

        public String name() {
            return read(() -> name);
        }

        public void setName(String name) {
            synchronized (SonosSpeakers.this) {
                this.name = name;
            }
        }

        /** The coordinator of this speaker's group (itself when it stands alone or leads). */
        public Speaker coordinator() {
            return read(() -> coordinator);
        }

        public String groupId() {
            return read(() -> coordinator.groupId);
        }

        public int volume() {
            return read(() -> volume);
        }

        public boolean muted() {
            return read(() -> mute);
        }

        public int bass() {
            return read(() -> bass);
        }

        public int treble() {
            return read(() -> treble);
        }

        public boolean loudness() {
            return read(() -> loudness);
        }

        /** The group's transport state: PLAYING, PAUSED_PLAYBACK, STOPPED or TRANSITIONING. */
        public String transportState() {
            return read(() -> coordinator.transport.state);
        }

        /** The URI given with SetAVTransportURI (x-rincon:<uuid> for a group member). */
        public String avTransportUri() {
            return read(() -> coordinator == this ? transport.uri : avUri);
        }

        public String trackUri() {
            return read(() -> coordinator.transport.uri);
        }

        public String trackMetaData() {
            return read(() -> coordinator.transport.meta);
        }

        /** The URL the last successful fetch ended at, after redirects, or null. */
        public String fetchedUrl() {
            return read(() -> coordinator.transport.fetched);
        }

        public long positionMs() {
            return read(() -> coordinator.transport.position());
        }

        /** Copies of the alarms this speaker holds, keyed by the attribute names of ListAlarms. */
        public List<Map<String, String>> alarms() {
            synchronized (SonosSpeakers.this) {
                List<Map<String, String>> copy = new ArrayList<>();
                alarms.forEach(a -> copy.add(new LinkedHashMap<>(a)));
                return copy;
            }
        }

        /** Gives this room an alarm (buzzer, two hours); startTime is HH:MM:SS, e.g. DAILY. */
        public Map<String, String> addAlarm(String startTime, String recurrence, boolean enabled) {
            synchronized (SonosSpeakers.this) {
                Map<String, String> a = new LinkedHashMap<>();
                String[] values = {String.valueOf(nextAlarm++), startTime, "02:00:00", recurrence, enabled ? "1" : "0",
                        uuid, "x-rincon-buzzer:0", "", "SHUFFLE", "25", "0"};
                for (int i = 0; i < ALARM_KEYS.length; i++)
                    a.put(ALARM_KEYS[i], values[i]);
                alarms.add(a);
                alarmVersion++;
                return new LinkedHashMap<>(a);
            }
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            if (session.getMethod() == Method.GET && uri.equals(DESCRIPTION))
                return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=\"utf-8\"", description());
            String action = session.getHeaders().get("soapaction");
            // Only a GET of the description and a POST of a SOAP action are served; SUBSCRIBE and
            // UNSUBSCRIBE, which a real speaker accepts for GENA eventing, get 404, so no events
            // are ever sent.
            if (session.getMethod() != Method.POST || action == null)
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            String body;
            try {
                byte[] b = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
                new DataInputStream(session.getInputStream()).readFully(b);
                body = new String(b, StandardCharsets.UTF_8);
            } catch (IOException | NumberFormatException e) {
                return fault(402);
            }
            Matcher m = Pattern.compile("\"?urn:schemas-upnp-org:service:(\\w+):1#(\\w+)\"?").matcher(action.trim());
            // Services absent from CONTROL, such as GroupRenderingControl or ContentDirectory,
            // fault 401 here, though a real speaker offers them.
            if (!m.matches() || !uri.equals(CONTROL.get(m.group(1))))
                return fault(401);
            counts.merge(m.group(2), 1, Integer::sum);
            try {
                String[] out;
                synchronized (SonosSpeakers.this) {
                    out = act(m.group(1), m.group(2), body);
                }
                StringBuilder x = new StringBuilder();
                for (int i = 0; i < out.length; i += 2)
                    x.append('<').append(out[i]).append('>').append(esc(out[i + 1])).append("</").append(out[i]).append('>');
                return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=\"utf-8\"",
                        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle="
                                + "\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + m.group(2) + "Response"
                                + " xmlns:u=\"urn:schemas-upnp-org:service:" + m.group(1) + ":1\">" + x + "</u:"
                                + m.group(2) + "Response></s:Body></s:Envelope>");
            } catch (Fault f) {
                return fault(f.code);
            }
        }

        /** One action on the state (under the set's lock); returns the reply's names and values. */
        private String[] act(String service, String action, String body) {
            Transport t = coordinator.transport;
            switch (service + "#" + action) {
                case "DeviceProperties#GetZoneInfo":
                    return new String[]{"SerialNumber", serial, "SoftwareVersion", "79.1-56030", "DisplaySoftwareVersion",
                            "16.3", "HardwareVersion", "1.20.1.6-2.1", "IPAddress", ip, "MACAddress", mac,
                            "CopyrightInfo", "", "ExtraInfo", "", "HTAudioIn", "0", "Flags", "0"};
                case "ZoneGroupTopology#GetZoneGroupState":
                    return new String[]{"ZoneGroupState", topology()};
                case "AVTransport#SetAVTransportURI": {
                    String uri = arg(body, "CurrentURI"), meta = arg(body, "CurrentURIMetaData");
                    if (uri == null)
                        throw new Fault(402);
                    if (uri.startsWith("x-rincon:")) {
                        Speaker to = byUuid(uri.substring(9));
                        if (to == null || to == this)
                            throw new Fault(714);
                        leave();
                        transport = new Transport();
                        coordinator = to.coordinator;
                        avUri = uri;
                    } else {
                        if (coordinator != this)
                            leave();
                        transport.mark(STOPPED);
                        transport.posMs = 0;
                        transport.uri = uri;
                        transport.meta = meta == null ? "" : meta;
                        transport.fetched = null;
                    }
                    return new String[0];
                }
                case "AVTransport#BecomeCoordinatorOfStandaloneGroup":
                    leave();
                    return new String[]{"DelegatedGroupCoordinatorID", "", "NewGroupID", groupId};
                case "AVTransport#DelegateGroupCoordinationTo": {
                    Speaker to = byUuid(arg(body, "NewCoordinator"));
                    if (coordinator != this)
                        throw new Fault(800);
                    if (to == null || to == this || to.coordinator != this)
                        throw new Fault(402);
                    to.transport = transport;
                    to.groupId = groupId;
                    to.coordinator = to;
                    to.avUri = "";
                    transport = new Transport();
                    for (Speaker s : speakers)
                        if (s.coordinator == this) {
                            s.coordinator = to;
                            s.avUri = "x-rincon:" + to.uuid;
                        }
                    if (!"true".equalsIgnoreCase(arg(body, "RejoinGroup")) && !"1".equals(arg(body, "RejoinGroup"))) {
                        coordinator = this;
                        groupId = uuid + ":" + nextGroup++;
                    }
                    return new String[0];
                }
                case "AVTransport#Play":
                    leading();
                    if (t.uri.isEmpty())
                        throw new Fault(701);
                    if (!t.state.equals(PLAYING)) {
                        t.mark(TRANSITIONING);
                        int gen = t.gen;
                        Thread f = new Thread(() -> fetch(t, gen), "speaker " + ip + " fetch");
                        f.setDaemon(true);
                        f.start();
                    }
                    return new String[0];
                case "AVTransport#Pause":
                    leading();
                    if (t.state.equals(STOPPED))
                        throw new Fault(701);
                    t.mark(PAUSED);
                    return new String[0];
                case "AVTransport#Stop":
                    leading();
                    t.mark(STOPPED);
                    t.posMs = 0;
                    return new String[0];
                case "AVTransport#Seek": {
                    leading();
                    String[] hms = String.valueOf(arg(body, "Target")).split(":");
                    // Only REL_TIME seeks are taken; a real speaker also seeks by TRACK_NR in its
                    // queue, which faults 710 here.
                    if (!"REL_TIME".equals(arg(body, "Unit")) || hms.length != 3)
                        throw new Fault(710);
                    if (t.uri.isEmpty())
                        throw new Fault(701);
                    try {
                        t.posMs = 1000 * (3600 * Long.parseLong(hms[0]) + 60 * Long.parseLong(hms[1]) + Long.parseLong(hms[2]));
                    } catch (NumberFormatException e) {
                        throw new Fault(711);
                    }
                    t.since = System.nanoTime();
                    return new String[0];
                }
                case "AVTransport#GetTransportInfo":
                    return new String[]{"CurrentTransportState", t.state, "CurrentTransportStatus", "OK", "CurrentSpeed", "1"};
                case "AVTransport#GetPositionInfo": {
                    long s = t.position() / 1000;
                    // TrackDuration is always 0:00:00 and AbsTime NOT_IMPLEMENTED, even for a file
                    // whose length a real speaker would report.
                    return new String[]{"Track", t.uri.isEmpty() ? "0" : "1", "TrackDuration", "0:00:00", "TrackMetaData",
                            t.meta, "TrackURI", t.uri, "RelTime", String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60),
                            "AbsTime", "NOT_IMPLEMENTED", "RelCount", "2147483647", "AbsCount", "2147483647"};
                }
                case "RenderingControl#GetVolume":
                    return new String[]{"CurrentVolume", String.valueOf(volume)};
                case "RenderingControl#SetVolume":
                    volume = number(body, "DesiredVolume", 0, 100);
                    return new String[0];
                case "RenderingControl#GetMute":
                    return new String[]{"CurrentMute", mute ? "1" : "0"};
                case "RenderingControl#SetMute":
                    mute = flag(body, "DesiredMute");
                    return new String[0];
                case "RenderingControl#GetBass":
                    return new String[]{"CurrentBass", String.valueOf(bass)};
                case "RenderingControl#SetBass":
                    bass = number(body, "DesiredBass", -10, 10);
                    return new String[0];
                case "RenderingControl#GetTreble":
                    return new String[]{"CurrentTreble", String.valueOf(treble)};
                case "RenderingControl#SetTreble":
                    treble = number(body, "DesiredTreble", -10, 10);
                    return new String[0];
                case "RenderingControl#GetLoudness":
                    return new String[]{"CurrentLoudness", loudness ? "1" : "0"};
                case "RenderingControl#SetLoudness":
                    loudness = flag(body, "DesiredLoudness");
                    return new String[0];
                case "RenderingControl#ResetBasicEQ":
                    bass = 0;
                    treble = 0;
                    loudness = true;
                    return new String[]{"Bass", "0", "Treble", "0", "Loudness", "1", "LeftVolume", "100", "RightVolume", "100"};
                case "AlarmClock#ListAlarms": {
                    StringBuilder x = new StringBuilder("<Alarms>");
                    for (Speaker s : speakers)
                        for (Map<String, String> a : s.alarms) {
                            x.append("<Alarm");
                            a.forEach((k, v) -> x.append(' ').append(k).append("=\"").append(esc(v)).append('"'));
                            x.append("/>");
                        }
                    return new String[]{"CurrentAlarmList", x + "</Alarms>", "CurrentAlarmListVersion",
                            uuid + ":" + alarmVersion};
                }
                case "AlarmClock#UpdateAlarm":
                    for (Speaker s : speakers)
                        for (Map<String, String> a : s.alarms)
                            if (a.get("ID").equals(arg(body, "ID"))) {
                                for (String k : ALARM_KEYS) {
                                    String v = arg(body, k.equals("StartTime") ? "StartLocalTime" : k);
                                    if (v != null && !k.equals("ID"))
                                        a.put(k, k.equals("Enabled") ? (flag(body, k) ? "1" : "0") : v);
                                }
                                alarmVersion++;
                                return new String[0];
                            }
                    throw new Fault(801);
                default:
                    // Every other action of these services, such as GetMediaInfo or AddURIToQueue,
                    // faults 401 here, though a real speaker serves it.
                    throw new Fault(401);
            }
        }

        /** Transport commands go to a group's coordinator only, as on a real speaker. */
        private void leading() {
            if (coordinator != this)
                throw new Fault(800);
        }

        /** Leaves the group; a leaving coordinator hands the group and what plays to its next member. */
        private void leave() {
            Speaker next = null;
            for (Speaker s : speakers)
                if (s != this && s.coordinator == this) {
                    if (next == null) {
                        next = s;
                        s.transport = transport;
                        s.groupId = groupId;
                        transport = new Transport();
                    }
                    s.coordinator = next;
                    s.avUri = next == s ? "" : "x-rincon:" + next.uuid;
                }
            if (coordinator != this)
                transport = new Transport();
            if (coordinator != this || next != null) {
                coordinator = this;
                avUri = "";
                groupId = uuid + ":" + nextGroup++;
            }
        }

        private void fetch(Transport t, int gen) {
            String uri, got = null;
            synchronized (SonosSpeakers.this) {
                uri = t.uri;
            }
            try (okhttp3.Response r = http.newCall(new Request.Builder().url(uri).build()).execute()) {
                if (r.isSuccessful()) {
                    // Reads one chunk of at most 64 KiB and then counts as playing, whatever the
                    // content; a real speaker streams and decodes the whole track and fails on
                    // data it cannot play.
                    r.body().byteStream().read(new byte[1 << 16]);
                    got = r.request().url().toString();
                }
            } catch (Exception e) {
                got = null;
            }
            synchronized (SonosSpeakers.this) {
                if (t.gen != gen)
                    return;
                t.fetched = got;
                t.mark(got != null ? PLAYING : STOPPED);
            }
        }

        private String description() {
            // Lists only the root device; a real description also nests MediaRenderer and
            // MediaServer devices under deviceList, where AVTransport and RenderingControl belong.
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + ZONE_PLAYER
                    + "</deviceType><friendlyName>" + ip + " - Sonos One</friendlyName><manufacturer>Sonos, Inc."
                    + "</manufacturer><manufacturerURL>http://www.sonos.com</manufacturerURL><modelNumber>S18"
                    + "</modelNumber><modelDescription>Sonos One</modelDescription><modelName>Sonos One</modelName>"
                    + "<serialNum>" + serial + "</serialNum><UDN>uuid:" + uuid + "</UDN><roomName>" + esc(name())
                    + "</roomName><displayName>One</displayName></device></root>";
        }
    }

    /** The ZoneGroupState document: one ZoneGroup per coordinator, the coordinator listed first. */
    private String topology() {
        StringBuilder x = new StringBuilder("<ZoneGroupState><ZoneGroups>");
        for (Speaker c : speakers) {
            if (c.coordinator != c)
                continue;
            x.append("<ZoneGroup Coordinator=\"").append(c.uuid).append("\" ID=\"").append(c.groupId).append("\">");
            List<Speaker> members = new ArrayList<>(List.of(c));
            for (Speaker s : speakers)
                if (s.coordinator == c && s != c)
                    members.add(s);
            for (Speaker s : members)
                x.append("<ZoneGroupMember UUID=\"").append(s.uuid).append("\" Location=\"").append(s.location())
                        .append("\" ZoneName=\"").append(esc(s.name)).append("\" Icon=\"x-rincon-roomicon:living\"")
                        .append(" Configuration=\"1\" SoftwareVersion=\"79.1-56030\" SWGen=\"2\" BootSeq=\"8\"/>");
            x.append("</ZoneGroup>");
        }
        return x + "</ZoneGroups><VanishedDevices></VanishedDevices></ZoneGroupState>";
    }

    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)\\s*$").matcher(msg);
                // Answers only ZonePlayer:1 and ssdp:all, at once, with one reply per speaker
                // whose ST is always ZonePlayer:1; a UPnP device also answers upnp:rootdevice and
                // its own uuid, waits a random delay of up to MX seconds, sends one reply per
                // root, uuid, type and service for ssdp:all, and announces itself by NOTIFY, which
                // never happens here.
                if (!p.getAddress().isLoopbackAddress() || !msg.startsWith("M-SEARCH * HTTP/1.1") || !st.find()
                        || !st.group(1).equals(ZONE_PLAYER) && !st.group(1).equals("ssdp:all"))
                    continue;
                synchronized (this) {
                    searches++;
                }
                for (Speaker s : speakers()) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\nLOCATION: " + s.location()
                            + "\r\nSERVER: Linux UPnP/1.0 Sonos/79.1-56030 (ZPS18)\r\nST: " + ZONE_PLAYER + "\r\nUSN: uuid:"
                            + s.uuid + "::" + ZONE_PLAYER + "\r\nX-RINCON-HOUSEHOLD: Sonos_standin\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1);
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (ssdp.isClosed())
                    return;
            }
        }
    }

    /** The text of the first element of that name in the request, unescaped; null if absent. */
    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">|<" + name + "/>", Pattern.DOTALL).matcher(body);
        if (!m.find())
            return null;
        return m.group(1) == null ? "" : m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static boolean flag(String body, String name) {
        String v = arg(body, name);
        if (v == null)
            throw new Fault(402);
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    private static int number(String body, String name, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(arg(body, name).trim())));
        } catch (RuntimeException e) {
            throw new Fault(402);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static NanoHTTPD.Response fault(int code) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/xml; charset=\"utf-8\"",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org"
                        + "/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError"
                        + "</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                        + "</errorCode></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }
}

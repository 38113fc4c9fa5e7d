/*
 * Controls one Sonos speaker over UPnP SOAP. Most public methods wrap a single control action:
 * they send it through the private upnp helper as an HTTP POST to the speaker's ip and port, then
 * return the raw reply or parse one value out of it. The read methods share one namespace-aware
 * XmlPullParser held in a field. Each of them points that parser at its new reply with setInput,
 * and rebuilds it first if the constructor could not create one. getGroupTopology reads the zone
 * group state, builds a new controller for each usable member, and sends every member that is not
 * a coordinator out of its group. Failures are printed and turned into default results such as
 * null, 0, -1, "ERROR" or an empty collection, rather than thrown.
 */
package mitetec.sonostube.Sonos;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import mitetec.sonostube.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance stands for one speaker address; it holds no open connection, and every call below
 * is a separate HTTP request to ip and port.
 */
public class SonosController {
    public final String ip;
    private final int port;

    /**
     * Empty for a controller built directly; getGroupTopology fills name and uuid from the
     * ZoneName and UUID attributes of the zone group reply.
     */
    public String name;
    private String uuid;
    /**
     * Starts false; nothing in this class reads it.
     */
    public boolean active;

    /**
     * Reused by every parsing method of this instance; each one calls setInput, which restarts the
     * parser on that method's own reply, so no parse state carries over between calls.
     */
    private XmlPullParser parser = null;

    public SonosController(String ip, int port) {
        this.ip = ip;
        this.port = port;
        this.name = "";
        this.uuid = "";
        this.active = false;

        // If the factory throws here, parser stays null and each parsing method builds a new one
        // the first time it runs.
        try {
            XmlPullParserFactory xmlPullParserFactory;
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            this.parser = xmlPullParserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one SOAP action and returns the reply body, or null when the request fails, the reply
     * is unsuccessful or empty, or anything throws. Callers therefore treat any non-null result as
     * success. unescape is true only for calls whose replies are parsed afterwards.
     */
    private String upnp(String xmlPath, String xmlDef, String method, String args, boolean unescape) {
        String ANSWER = null;
        // method and args go into the envelope as they are, with no escaping, so args must already
        // be a well-formed XML fragment such as "<InstanceID>0</InstanceID>"; an empty args gives
        // an empty action element.
        String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + method + " xmlns:u=\"" + xmlDef + "\">" + args + "</u:" + method + "></s:Body></s:Envelope>";

        try {
            // The SOAPACTION header joins service type and action with '#', for example
            // "urn:schemas-upnp-org:service:AVTransport:1#Pause"; executeForString runs
            // synchronously, so the calling thread waits for the speaker's reply.
            ANResponse<String> response =
                    AndroidNetworking.post("http://" + this.ip + ":" + this.port + xmlPath)
                            .addHeaders("Content-Type", "text/xml")
                            .addHeaders("SOAPACTION", xmlDef + "#" + method)
                            .addByteBody(xml.getBytes(StandardCharsets.UTF_8))
                            .setPriority(Priority.HIGH)
                            .setOkHttpClient(Utils.okHttpClient)
                            .build()
                            .executeForString();
            if (response.isSuccess()) {
                ANSWER = response.getResult();
            }
            // An empty body is treated like a failed request, so an action that answers with
            // nothing counts as failure for every caller.
            if (ANSWER == null || ANSWER.equals("")) {
                return null;
            }
            // Unescapes the whole reply so that XML carried as escaped text inside a SOAP element
            // turns into real tags the pull parser can walk; getGroupTopology relies on this to
            // see ZoneGroup elements.
            if (unescape) {
                ANSWER = StringEscapeUtils.unescapeXml(ANSWER);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ANSWER = null;
        }

        return ANSWER;
    }

    /**
     * Returns true when a GetZoneInfo request gets a successful, non-empty reply from ip and port;
     * any failure gives false.
     */
    public boolean checkExistence() {
        String result = null;
        try {
            result = upnp("/DeviceProperties/Control", "urn:schemas-upnp-org:service:DeviceProperties:1", "GetZoneInfo", "", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result != null;
    }

    /**
     * Returns the usable members found in the zone group state, keyed by UUID, as new controllers.
     * Members missing UUID, ZoneName or Location are skipped. So are members whose ChannelMapSet
     * does not yield their own UUID, zone bridges, invisible members, and members whose Location
     * cannot be cut into host and port. As a side effect, every returned member that is not listed
     * as a coordinator gets a removeFromGroup request. On any exception during parsing the result
     * map is still empty, because it is filled only after the loop.
     */
    public LinkedHashMap<String, SonosController> getGroupTopology() {
        LinkedHashMap<String, SonosController> controllers = new LinkedHashMap<>();

        try {
            String xml = upnp("/ZoneGroupTopology/Control", "urn:schemas-upnp-org:service:ZoneGroupTopology:1", "GetZoneGroupState", "", true);
            // Rebuilds the shared parser when the constructor could not create one.
            if (this.parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                this.parser = xmlPullParserFactory.newPullParser();
            }
            if (xml != null && this.parser != null) {
                // Passing null as encoding lets the parser decide; the bytes come from getBytes
                // with the platform default charset.
                this.parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);

                Map<String, SonosController> allControllers = new HashMap<>();
                Set<String> coordinators = new HashSet<>();
                String coordinator,tagName,channelMap;
                int eventType = this.parser.getEventType();
                // Walks every event to the end of the document; only START_TAG events are
                // examined, and getName is read for every event but used only on those.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tagName = this.parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // Every Coordinator attribute is collected, including a null one when the
                        // attribute is absent, so coordinators may hold null.
                        if (tagName.equalsIgnoreCase("ZoneGroup")) {
                            coordinator = this.parser.getAttributeValue(null, "Coordinator");
                            coordinators.add(coordinator);
                        } else if (tagName.equalsIgnoreCase("ZoneGroupMember")) {
                            String uuid = this.parser.getAttributeValue(null, "UUID");
                            String name = this.parser.getAttributeValue(null, "ZoneName");
                            String location = this.parser.getAttributeValue(null, "Location");
                            // A member missing any of these three attributes is dropped before
                            // further checks; each skip path advances the parser itself because
                            // continue bypasses the next() at the bottom of the loop.
                            if (uuid == null || name == null || location == null) {
                                eventType = this.parser.next();
                                continue;
                            }
                            channelMap = this.parser.getAttributeValue(null, "ChannelMapSet");
                            // A member with a ChannelMapSet is kept only when Utils.match of that
                            // pattern against the attribute returns exactly this member's UUID; a
                            // member without the attribute passes this check.
                            if (channelMap != null) {
                                if (!uuid.equals(Utils.match("(.*):LF,LF*", channelMap))) {
                                    eventType = this.parser.next();
                                    continue;
                                }
                            }
                            // IsZoneBridge "1" drops the member; any other value or no attribute
                            // keeps it.
                            String bridge = this.parser.getAttributeValue(null, "IsZoneBridge");
                            if (bridge != null) {
                                if (bridge.equals("1")) {
                                    eventType = this.parser.next();
                                    continue;
                                }
                            }
                            // Invisible "1" drops the member in the same way.
                            String invisible = this.parser.getAttributeValue(null, "Invisible");
                            if (invisible != null) {
                                if (invisible.equals("1")) {
                                    eventType = this.parser.next();
                                    continue;
                                }
                            }

                            // Drops the first 7 and last 27 characters of Location and splits the
                            // rest on ':'; anything other than exactly two parts skips the member.
                            // A Location shorter than 34 characters makes substring throw, which
                            // ends the whole parse with an empty result.
                            String[] loc = location.substring(7, location.length() - 27).split(":");
                            if (loc.length != 2) {
                                eventType = this.parser.next();
                                continue;
                            }
                            String ip = loc[0];
                            // A non-numeric port throws NumberFormatException here, which also
                            // ends the parse and returns the empty map.
                            int port = Integer.parseInt(loc[1]);

                            SonosController controller = new SonosController(ip, port);
                            controller.name = name;
                            controller.uuid = uuid;

                            // A UUID seen twice keeps the later member, since put replaces the
                            // earlier controller.
                            allControllers.put(uuid, controller);
                        }
                    }
                    eventType = this.parser.next();
                }
                // Result order is the iteration order of the HashMap, not document order. Each
                // non-coordinator member is sent BecomeCoordinatorOfStandaloneGroup, one request
                // at a time, before the method returns.
                for (SonosController controller : allControllers.values()) {
                    controllers.put(controller.uuid, controller);
                    if (!coordinators.contains(controller.uuid)) {
                        controller.removeFromGroup();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return controllers;
    }

    /**
     * Asks this speaker to leave its group and lead a group of its own; the reply is discarded.
     */
    public void removeFromGroup() {
        try {
            upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "BecomeCoordinatorOfStandaloneGroup", "<InstanceID>0</InstanceID>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins this speaker to the group of the speaker whose UUID is coordinator, by setting its
     * transport URI to "x-rincon:" followed by that UUID with empty metadata; returns the raw
     * reply or null.
     */
    public String addToGroup(String coordinator) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>x-rincon:" + coordinator + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Hands coordination of this speaker's group to coordinatorUuid, with RejoinGroup True;
     * returns the raw reply or null.
     */
    public String changeGroupControllerTo(String coordinatorUuid) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "DelegateGroupCoordinationTo", "<InstanceID>0</InstanceID><NewCoordinator>" + coordinatorUuid + "</NewCoordinator><RejoinGroup>True</RejoinGroup>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Sets the transport URI and metadata without starting playback; both strings are inserted
     * unescaped, so metaData must already be escaped to sit inside an XML element.
     */
    public String initialize(String queue, String metaData) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + queue + "</CurrentURI><CurrentURIMetaData>" + metaData + "</CurrentURIMetaData>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Sets the transport URI and, only when that reply is non-null, sends Play and returns Play's
     * reply; a failed SetAVTransportURI returns null without sending Play.
     */
    public String play(String uri, String metaData) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData>" + metaData + "</CurrentURIMetaData>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ANSWER != null) {
            return this.play();
        }
        return ANSWER;
    }

    /**
     * Speed 1 is sent with every Play; both play(uri, metaData) and seek call this after their
     * first request succeeds.
     */
    private String play() {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Returns the raw Pause reply, or null on failure.
     */
    public String pause() {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Pause", "<InstanceID>0</InstanceID>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Sends Stop and discards the reply, so callers cannot tell whether it worked.
     */
    public void stop() {
        try {
            upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Stop", "<InstanceID>0</InstanceID>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks within the current track by relative time and then sends Play, returning Play's reply;
     * pos is inserted as the Target text unchanged. A failed Seek returns null and Play is not
     * sent.
     */
    public String seek(String pos) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + pos + "</Target>", false);

            if (ANSWER != null) {
                return this.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Returns the Master channel volume, or 0 when the request fails, no CurrentVolume element is
     * found, or its text is not an integer.
     */
    public int getVolume() {
        int ANSWER = 0;
        try {
            String xml = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            String name,value=null;
            if (this.parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                this.parser = xmlPullParserFactory.newPullParser();
            }
            if (xml != null && this.parser != null) {
                this.parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);

                int eventType = this.parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = this.parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // nextText reads the element's text and moves the parser to its end tag; a
                        // parse failure throws before ANSWER is set, so 0 is returned.
                        if (name.equalsIgnoreCase("CurrentVolume")) {
                            value = this.parser.nextText();
                            ANSWER = Integer.parseInt(value);
                        }
                    }
                    // Stops at the first element found, so later events in the reply are never
                    // read.
                    if (value != null) {
                        break;
                    }
                    eventType = this.parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Sends the int as DesiredVolume on the Master channel unchecked; range limits, if any, are
     * left to the speaker.
     */
    public String setVolume(int value) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + value + "</DesiredVolume>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Returns true only when CurrentMute reads exactly "1"; any other text, a missing element or a
     * failed request gives false.
     */
    public boolean getMute() {
        boolean ANSWER = false;
        try {
            String xml = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            String name,value=null;
            if (this.parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                this.parser = xmlPullParserFactory.newPullParser();
            }
            if (xml != null && this.parser != null) {
                this.parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);

                int eventType = this.parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = this.parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("CurrentMute")) {
                            value = this.parser.nextText();
                            ANSWER = value.equals("1");
                        }
                    }
                    if (value != null) {
                        break;
                    }
                    eventType = this.parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * The boolean is concatenated directly, so DesiredMute carries the text "true" or "false".
     */
    public String setMute(boolean value) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>" + value + "</DesiredMute>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Same parse as getVolume but for CurrentBass, with no Channel argument; failure returns 0.
     */
    public int getBass() {
        int ANSWER = 0;
        try {
            String xml = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetBass", "<InstanceID>0</InstanceID>", true);
            String name,value=null;
            if (this.parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                this.parser = xmlPullParserFactory.newPullParser();
            }
            if (xml != null && this.parser != null) {
                this.parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);

                int eventType = this.parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = this.parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("CurrentBass")) {
                            value = this.parser.nextText();
                            ANSWER = Integer.parseInt(value);
                        }
                    }
                    if (value != null) {
                        break;
                    }
                    eventType = this.parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Sends DesiredBass without a Channel element, matching GetBass.
     */
    public String setBass(int value) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetBass", "<InstanceID>0</InstanceID><DesiredBass>" + value + "</DesiredBass>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Same parse for CurrentTreble; failure returns 0.
     */
    public int getTreble() {
        int ANSWER = 0;
        try {
            String xml = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetTreble", "<InstanceID>0</InstanceID>", true);
            String name,value=null;
            if (this.parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                this.parser = xmlPullParserFactory.newPullParser();
            }
            if (xml != null && this.parser != null) {
                this.parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);

                int eventType = this.parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = this.parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("CurrentTreble")) {
                            value = this.parser.nextText();
                            ANSWER = Integer.parseInt(value);
                        }
                    }
                    if (value != null) {
                        break;
                    }
                    eventType = this.parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Sends DesiredTreble without a Channel element, matching GetTreble.
     */
    public String setTreble(int value) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetTreble", "<InstanceID>0</InstanceID><DesiredTreble>" + value + "</DesiredTreble>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Unlike the other getters, the default here is true, so a failed request or missing
     * CurrentLoudness reports loudness on; it becomes false only when the element exists and is
     * not "1".
     */
    public boolean getLoudness() {
        boolean ANSWER = true;
        try {
            String response = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            String name,value=null;
            if (parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                parser = xmlPullParserFactory.newPullParser();
            }
            if (response != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(response.getBytes()), null);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("CurrentLoudness")) {
                            value = parser.nextText();
                            ANSWER = value.equals("1");
                        }
                    }
                    if (value != null) {
                        break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * DesiredLoudness carries the text "true" or "false" from the boolean.
     */
    public String setLoudness(boolean value) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredLoudness>" + value + "</DesiredLoudness>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Sends bass, treble and loudness in one ResetBasicEQ action; loudness is written as "true" or
     * "false", and the raw reply or null is returned.
     */
    public String resetEQ(int bass, int treble, boolean loudness) {
        String ANSWER = null;
        try {
            ANSWER = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "ResetBasicEQ", "<InstanceID>0</InstanceID><Bass>" + bass + "</Bass><Treble>" + treble + "</Treble><Loudness>" + loudness + "</Loudness>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Can be:<br><ul>
     *     <li>PLAYING</li>
     *     <li>PAUSED</li>
     *     <li>STOPPED</li>
     *     <li>BUFFERING</li>
     *     <li>IDLE</li>
     *     <li>ERROR</li>
     *     </ul>
     */
    public String getPlaybackStatus() {
        try {
            // Returns at the first CurrentTransportState element; if the reply is missing, has no
            // such element, or parsing throws, execution falls through to the "ERROR" return.
            String response = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "GetTransportInfo", "<InstanceID>0</InstanceID>", true);
            String value,name;
            if (parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                parser = xmlPullParserFactory.newPullParser();
            }
            if (response != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(response.getBytes()), null);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("CurrentTransportState")) {
                            value = parser.nextText();
                            // Maps the speaker's states onto this class's names, for example
                            // "PAUSED_PLAYBACK" to "PAUSED" and "TRANSITIONING" to "BUFFERING";
                            // any other state text becomes "IDLE".
                            switch (value) {
                                case "STOPPED":
                                    return "STOPPED";
                                case "PAUSED_PLAYBACK":
                                    return "PAUSED";
                                case "PLAYING":
                                    return "PLAYING";
                                case "TRANSITIONING":
                                    return "BUFFERING";
                                default:
                                    return "IDLE";
                            }
                        }
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "ERROR";
    }

    /**
     * Returns the position in the current track in milliseconds, or -1 when the request fails,
     * RelTime is missing, the speaker reports NOT_IMPLEMENTED, or the text cannot be parsed.
     */
    public long currentTrackTime() {
        long ANSWER = -1;
        try {
            String xml = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "GetPositionInfo", "<InstanceID>0</InstanceID>", true);
            String name,value=null;
            if (this.parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                this.parser = xmlPullParserFactory.newPullParser();
            }
            if (xml != null && this.parser != null) {
                this.parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);

                int eventType = this.parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = this.parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("RelTime")) {
                            value = this.parser.nextText();
                            // Expects "H:MM:SS"; a value with fewer than three parts throws when
                            // time[1] or time[2] is read, and -1 is returned.
                            String[] time = value.split(":");
                            if (time[0].equals("NOT_IMPLEMENTED")) {
                                ANSWER = -1;
                            } else {
                                // Example: "0:03:25" gives 3600*0 + 60*3 + 25 = 205 seconds, then
                                // 205000 milliseconds.
                                ANSWER = 3600 * Long.parseLong(time[0]) + 60 * Long.parseLong(time[1]) + Long.parseLong(time[2]);
                                ANSWER *= 1000;
                            }
                        }
                    }
                    if (value != null) {
                        break;
                    }
                    eventType = this.parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANSWER;
    }

    /**
     * Returns one map per Alarm element whose Enabled attribute is exactly "1"; disabled alarms
     * and alarms without the attribute are left out. Any attribute that is absent is stored as a
     * null value under its key. An exception partway through keeps the alarms collected up to that
     * point.
     */
    public List<Map<String,String>> listAlarms() {
        List<Map<String,String>> alarms = new ArrayList<>();
        try {
            String xml = upnp("/AlarmClock/Control", "urn:schemas-upnp-org:service:AlarmClock:1", "ListAlarms", "", true);
            String tagName,enabled;
            if (this.parser == null) {
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                this.parser = xmlPullParserFactory.newPullParser();
            }
            if (xml != null && this.parser != null) {
                this.parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);

                int eventType = this.parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tagName = this.parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (tagName.equalsIgnoreCase("Alarm")) {
                            enabled = this.parser.getAttributeValue(null, "Enabled");
                            if (enabled != null) {
                                if (enabled.equals("1")) {
                                    // These keys are the ones updateAlarm reads, so a map from
                                    // here can be passed back unchanged.
                                    Map<String,String> alarm = new HashMap<>();
                                    alarm.put("ID", this.parser.getAttributeValue(null, "ID"));
                                    alarm.put("StartTime", this.parser.getAttributeValue(null, "StartTime"));
                                    alarm.put("Duration", this.parser.getAttributeValue(null, "Duration"));
                                    alarm.put("Recurrence", this.parser.getAttributeValue(null, "Recurrence"));
                                    alarm.put("RoomUUID", this.parser.getAttributeValue(null, "RoomUUID"));
                                    alarm.put("ProgramURI", this.parser.getAttributeValue(null, "ProgramURI"));
                                    alarm.put("ProgramMetaData", this.parser.getAttributeValue(null, "ProgramMetaData"));
                                    alarm.put("PlayMode", this.parser.getAttributeValue(null, "PlayMode"));
                                    alarm.put("Volume", this.parser.getAttributeValue(null, "Volume"));
                                    alarm.put("IncludeLinkedZones", this.parser.getAttributeValue(null, "IncludeLinkedZones"));

                                    alarms.add(alarm);
                                }
                            }
                        }
                    }
                    eventType = this.parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alarms;
    }

    /**
     * Every map value is concatenated as-is, so a missing key is sent as the text "null". Values
     * must already be XML-escaped. The alarm is switched on when enabled is true, off when false.
     */
    public void updateAlarm(Map<String,String> alarm, boolean enabled) {
        try {
            // The map's StartTime value is sent in the StartLocalTime element; every other key has
            // the same name as its element, and the reply is discarded.
            upnp("/AlarmClock/Control","urn:schemas-upnp-org:service:AlarmClock:1", "UpdateAlarm", "<ID>"+alarm.get("ID")+"</ID>"+
                "<StartLocalTime>"+alarm.get("StartTime")+"</StartLocalTime>" +
                "<Duration>"+alarm.get("Duration")+"</Duration>" +
                "<Recurrence>"+alarm.get("Recurrence")+"</Recurrence>" +
                "<RoomUUID>"+alarm.get("RoomUUID")+"</RoomUUID>" +
                "<ProgramURI>"+alarm.get("ProgramURI")+"</ProgramURI>" +
                "<ProgramMetaData>"+alarm.get("ProgramMetaData")+"</ProgramMetaData>" +
                "<PlayMode>"+alarm.get("PlayMode")+"</PlayMode>" +
                "<Volume>"+alarm.get("Volume")+"</Volume>" +
                "<IncludeLinkedZones>"+alarm.get("IncludeLinkedZones")+"</IncludeLinkedZones>" +
                "<Enabled>"+enabled+"</Enabled>", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

// Stand-in for Cling's control point: searches by SSDP and puts what answers in the registry.
// The M-SEARCH goes by unicast UDP to the loopback address in the system property
// "cling.ssdp.target" (default "127.0.0.1:1900"); replies are taken for "cling.ssdp.wait" ms
// (default 2000). Each reply's LOCATION is fetched as the device description.
package org.fourthline.cling.controlpoint;

import android.util.Log;

import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class ControlPoint {
    private static final String TAG = "ControlPoint";
    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)");

    private final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /** Searches on a background thread; the registry listeners hear of each device found. */
    public void search(UpnpHeader searchTarget) {
        new Thread(() -> searchNow(searchTarget.getString()), "ssdp-search").start();
    }

    private void searchNow(String searchTarget) {
        String target = System.getProperty("cling.ssdp.target", "127.0.0.1:1900");
        int wait = Integer.getInteger("cling.ssdp.wait", 2000);
        InetSocketAddress address;
        try {
            int colon = target.lastIndexOf(':');
            address = new InetSocketAddress(InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1)));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Bad SSDP target " + target, e);
            return;
        }
        if (!address.getAddress().isLoopbackAddress()) {
            Log.w(TAG, "SSDP target is not a loopback address: " + target);
            return;
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + target + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + Math.max(1, wait / 1000) + "\r\n"
                    + "ST: " + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(search, search.length, address));

            Set<String> locations = new HashSet<>();
            byte[] buffer = new byte[8192];
            long deadline = System.currentTimeMillis() + wait;
            for (long left = wait; left > 0; left = deadline - System.currentTimeMillis()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                Map<String, String> reply = parseReply(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String location = reply == null ? null : reply.get("LOCATION");
                // Descriptions are fetched one at a time inside the wait: one slow host (2 s
                // connect, 2 s read) can use up the 2000 ms default and leave later replies
                // unread, whereas Cling fetches descriptors in parallel.
                RemoteDevice device = location != null && locations.add(location)
                        ? describe(location, reply.get("CACHE-CONTROL")) : null;
                if (device != null)
                    registry.addDevice(device);
            }
        } catch (IOException e) {
            Log.w(TAG, "SSDP search failed", e);
        }
    }

    /** The headers of an "HTTP/1.1 200 OK" reply, names in upper case; null for anything else. */
    private static Map<String, String> parseReply(String message) {
        String[] lines = message.split("\r?\n");
        if (!lines[0].trim().matches("HTTP/1\\.1 200( .*)?"))
            return null;
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(), lines[i].substring(colon + 1).trim());
        }
        return headers;
    }

    /** Fetches and reads the device description; null when that fails. */
    private static RemoteDevice describe(String location, String cacheControl) {
        try {
            URL url = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            Element device;
            try (InputStream in = connection.getInputStream()) {
                device = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("device").item(0);
            } finally {
                connection.disconnect();
            }
            if (device == null)
                throw new IOException("No device element");
            Matcher maxAge = MAX_AGE.matcher(cacheControl == null ? "" : cacheControl);
            String udn = text(device, "UDN");
            if (udn == null)
                throw new IOException("No UDN");
            // Only the root device's type, UDN and maker fields are read; Cling also builds the
            // embedded devices and services.
            return new RemoteDevice(
                    new RemoteDeviceIdentity(udn, url, maxAge.find() ? Integer.parseInt(maxAge.group(1)) : 1800),
                    DeviceType.valueOf(String.valueOf(text(device, "deviceType"))),
                    text(device, "manufacturer"), text(device, "modelName"), text(device, "modelNumber"));
        } catch (Exception e) {
            // A failed description, such as a deviceType not in urn form, is only logged; Cling
            // also tells listeners through remoteDeviceDiscoveryFailed.
            Log.w(TAG, "Cannot describe the device at " + location, e);
            return null;
        }
    }

    /** The text of the element's first child element of that name, or null. */
    private static String text(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element && ((Element) child).getTagName().equals(name))
                return child.getTextContent().trim();
        return null;
    }
}

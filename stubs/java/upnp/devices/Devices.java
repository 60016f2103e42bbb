/*
 * Each M-SEARCH is answered at once, with one unicast reply for every matching target. It does not
 * wait the random delay up to the MX value that SSDP asks of devices, and it ignores the MAN
 * header.
 */
package upnp.devices;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import upnp.Http;

/**
 * Device stand-ins (not the maker's devices): hosts media servers and renderers and answers
 * unicast M-SEARCH for all of them on one UDP port (no multicast), each device on its own HTTP
 * port. Run:
 * java -cp target/classes upnp.devices.Devices --port P [--server NAME FOLDER]... [--renderer NAME]...
 */
public class Devices implements Runnable {
    private final DatagramSocket socket;
    private final List<Device> devices = new CopyOnWriteArrayList<Device>();

    /** Answers M-SEARCH on the port (0 picks a free one). */
    public Devices(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(port));
        Http.daemon(this, "ssdp-" + getPort());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public <T extends Device> T add(T device) {
        devices.add(device);
        return device;
    }

    /** The device stops answering, as if switched off. */
    public void remove(Device device) {
        devices.remove(device);
        device.close();
    }

    public void close() {
        socket.close();
        for (Device d : devices) {
            remove(d);
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String st = null;
                String text = new String(p.getData(), 0, p.getLength(), "UTF-8");
                for (String line : text.split("\r?\n")) {
                    if (line.toUpperCase(Locale.US).startsWith("ST:")) {
                        st = line.substring(3).trim();
                    }
                }
                if (!text.startsWith("M-SEARCH") || st == null) {
                    continue;
                }
                String host = Http.localAddressTo(p.getAddress().getHostAddress());
                for (Device d : devices) {
                    for (String t : d.targets()) {
                        if (st.equals("ssdp:all") || st.equalsIgnoreCase(t)) {
                            byte[] answer = Http.utf8("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
                                    + "EXT:\r\nLOCATION: http://" + host + ":" + d.getPort()
                                    + "/description.xml\r\nSERVER: Linux/1.0 UPnP/1.0 upnp-devices/1.0\r\n"
                                    + "ST: " + t + "\r\nUSN: " + (t.equals(d.udn) ? t : d.udn + "::" + t)
                                    + "\r\n\r\n");
                            socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                        }
                    }
                }
            } catch (IOException e) {
                // closed, or one answer lost
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        Devices host = new Devices(port);
        for (int i = 0; i < args.length; i++) {
            Device d = null;
            if (args[i].equals("--server") && i + 2 < args.length) {
                d = host.add(new MediaServer(args[++i], new File(args[++i])));
            } else if (args[i].equals("--renderer") && i + 1 < args.length) {
                d = host.add(new Renderer(args[++i]));
            }
            if (d != null) {
                System.out.println(d.udn + " " + d.name + " http://127.0.0.1:" + d.getPort() + "/description.xml");
            }
        }
        System.out.println("M-SEARCH answered on UDP port " + host.getPort()
                + " (run the app with -Dupnp.search.address=127.0.0.1:" + host.getPort() + ")");
        Thread.currentThread().join();
    }
}

/*
 * startServer picks the host address, binds an ephemeral ServerSocket and starts a daemon accept
 * loop. Each accepted socket gets its own daemon thread running serve, which parses the request
 * line and headers, looks the path up in sources, sends the whole body or one byte range, and
 * closes. getUrl is the only way into sources: it registers a Uri under a numbered path and builds
 * the URL from host and the bound port, so startServer must run first. stopServer closes the
 * listening socket, which ends the accept loop, and closes every open client so their threads end.
 * sources and clients are concurrent collections because getUrl, the accept thread and the client
 * threads use them at once.
 */
package com.fennolor.apps.musicplay.server;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.Helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves local media to the network players (a WiFi speaker, a Cast receiver) over HTTP. getUrl gives a track's
 * content Uri or an album-art file an address http://&lt;this device's IPv4&gt;:&lt;port&gt;/&lt;n&gt;, answered
 * with its bytes, Content-Type and Content-Length, and with byte ranges (206) for the players' seeks. Only the
 * sources handed to getUrl are served. Each instance listens on its own ephemeral port: startServer binds before
 * it returns and accepts on a background thread, one thread per connection.
 */
public class HttpLocalServerManager {
    private static final String TAG = HttpLocalServerManager.class.getSimpleName();

    /**
     * The application context, so no activity is held; serve uses it to open content Uris.
     */
    private Context context;
    private ServerSocket serverSocket;
    /**
     * The text form of the chosen address, reused in every URL that getUrl builds.
     */
    private String host;
    /**
     * Maps a served path to its Uri; this class never removes entries, so a URL stays valid while
     * the server runs.
     */
    private final Map<String, Uri> sources = new ConcurrentHashMap<>();
    /**
     * Open connections, kept so stopServer can close them; serve removes each one when it
     * finishes.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public void startServer(Context context) {
        // A second start while listening keeps the current port, so URLs already handed out keep
        // working.
        if (isRunning()) {
            return;
        }
        this.context = context.getApplicationContext();

        // The address the speaker and the Cast receiver reach us at; a host without a WiFi interface serves on
        // loopback.
        NetworkInterface iface = Helpers.getActiveNetworkInterface();
        InetAddress address = (iface != null) ? Helpers.getLocalV4Address(iface) : null;
        host = ((address != null) ? address : InetAddress.getLoopbackAddress()).getHostAddress();

        try {
            // Port 0 lets the system choose a free port, which getLocalPort reads back.
            final ServerSocket socket = new ServerSocket(0);
            // Set before the thread starts, so isRunning is true as soon as startServer returns.
            serverSocket = socket;
            Thread acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(socket);
                }
            }, TAG);
            // Daemon threads do not keep the process alive when the app exits.
            acceptThread.setDaemon(true);
            acceptThread.start();
            Logger.info(TAG, "startServer> serving at http://" + host + ":" + socket.getLocalPort());
        } catch (IOException e) {
            // A bind failure is only logged; isRunning then reports that nothing is listening.
            Logger.error(TAG, "startServer> cannot listen: " + e);
        }
    }

    public void stopServer() {
        if (serverSocket != null) {
            try {
                // Closing makes the blocked accept throw, which ends the accept loop once isClosed
                // is true.
                serverSocket.close();
            } catch (IOException e) {
                Logger.warn(TAG, "stopServer> " + e);
            }
        }
        // Closing a client makes its blocked read or write fail, so its serve thread runs its
        // finally block.
        for (Socket client : clients) {
            close(client);
        }
    }

    public boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    /**
     * Returns the address at which the source is served: a content Uri, or a file path with or without the file
     * scheme. The same source keeps its path while the server runs.
     */
    public String getUrl(Uri source) {
        String path = null;
        // Searches by value, so a Uri registered earlier gets its old path back.
        for (Map.Entry<String, Uri> entry : sources.entrySet()) {
            if (entry.getValue().equals(source)) {
                path = entry.getKey();
            }
        }

        if (path == null) {
            // The file's extension is kept in the path for players that go by it.
            String name = source.getLastPathSegment();
            // dot > 0 skips names with no dot and names that start with one. For example, the
            // fourth source, song.mp3, becomes /3.mp3, and a name without a dot becomes /3.
            int dot = (name == null) ? -1 : name.lastIndexOf('.');
            path = "/" + sources.size() + ((dot > 0) ? name.substring(dot) : "");
            sources.put(path, source);
        }

        // Needs startServer to have run, since serverSocket supplies the port.
        return "http://" + host + ":" + serverSocket.getLocalPort() + path;
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                // Added before its thread starts, so stopServer can close it even while serve is
                // still reading the request.
                clients.add(client);
                Thread clientThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, TAG + "-client");
                clientThread.setDaemon(true);
                clientThread.start();
            } catch (IOException e) {
                // closed by stopServer
            }
        }
    }

    /**
     * Answers one GET or HEAD request and closes the connection.
     */
    private void serve(Socket client) {
        InputStream body = null;
        try {
            // A client silent for 30 s makes the next read throw SocketTimeoutException, an
            // IOException, which ends serve.
            client.setSoTimeout(30000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // For example, "GET /3.mp3 HTTP/1.1" splits into method, path and version.
            String[] request = readLine(in).split(" ");
            String range = null;
            // Headers end at the empty line; readLine also returns "" at end of stream, so a
            // request that is cut off ends the loop as well.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                // Header names are matched without regard to case; only Range is used, and a later
                // Range line replaces an earlier one.
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }

            if (request.length < 2 || !(request[0].equals("GET") || request[0].equals("HEAD"))) {
                respond(out, "405 Method Not Allowed", null);
                return;
            }

            String path = request[1];
            int query = path.indexOf('?');
            // The query is dropped before lookup, so /3.mp3?x=1 finds the same source as /3.mp3.
            Uri source = sources.get((query >= 0) ? path.substring(0, query) : path);
            long length = -1;
            String type = null;

            // Content Uris are opened through the ContentResolver; any other Uri is read as a
            // local file path.
            if (source != null && "content".equals(source.getScheme())) {
                ContentResolver resolver = context.getContentResolver();
                AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(source, "r");
                if (descriptor != null) {
                    length = descriptor.getLength();
                    // Some providers report no length, so the descriptor's stat size is used; if
                    // that is unknown too, length stays negative and the client gets 404.
                    if (length == AssetFileDescriptor.UNKNOWN_LENGTH) {
                        length = descriptor.getParcelFileDescriptor().getStatSize();
                    }
                    body = descriptor.createInputStream();
                    type = resolver.getType(source);
                }
            } else if (source != null && new File(source.getPath()).isFile()) {
                File file = new File(source.getPath());
                length = file.length();
                body = new FileInputStream(file);
                type = URLConnection.guessContentTypeFromName(file.getName());
            }

            if (body == null || length < 0) {
                respond(out, "404 Not Found", null);
                return;
            }

            // A single range: "bytes=first-last", "bytes=first-" or "bytes=-suffix"; anything else is ignored.
            long first = 0, last = length - 1;
            // partial is set only when the range parses; a malformed range falls back to the full
            // 200 response.
            boolean partial = false;
            if (range != null && range.startsWith("bytes=")) {
                String spec = range.substring(6).trim();
                int dash = spec.indexOf('-');
                try {
                    if (dash == 0) {
                        // Suffix form: bytes=-500 on a 2000-byte body gives bytes 1500 to 1999; a
                        // suffix longer than the body starts at 0.
                        first = Math.max(0, length - Long.parseLong(spec.substring(1)));
                    } else {
                        // bytes=100- keeps last at length - 1, bytes=100-199 sets last to 199, and
                        // a last past the end is cut to length - 1.
                        first = Long.parseLong(spec.substring(0, dash));
                        if (dash < spec.length() - 1) {
                            last = Math.min(last, Long.parseLong(spec.substring(dash + 1)));
                        }
                    }
                    partial = true;
                } catch (RuntimeException e) {
                    first = 0;
                    last = length - 1;
                }
                // For example, bytes=3000- on a 2000-byte body gives first 3000, which is past
                // last 1999.
                if (partial && first > last) {
                    respond(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n");
                    return;
                }
            }

            // Both ends are inclusive, hence + 1: bytes 100-199 are 100 bytes. An empty file gives
            // last -1 and count 0.
            long count = last - first + 1;
            String headers = "Content-Type: " + ((type != null) ? type : "application/octet-stream") + "\r\n"
                    + "Content-Length: " + count + "\r\n"
                    + "Accept-Ranges: bytes\r\n"
                    + (partial ? "Content-Range: bytes " + first + "-" + last + "/" + length + "\r\n" : "");
            // HEAD gets the same status and headers but no body.
            respond(out, partial ? "206 Partial Content" : "200 OK", headers);

            if (request[0].equals("GET")) {
                // skip may return 0 before the end is reached. Reading one byte then both tests
                // for end of stream and moves on by one, which Math.max(n, 1) counts.
                for (long skipped = 0; skipped < first; ) {
                    long n = body.skip(first - skipped);
                    if (n <= 0 && body.read() < 0) {
                        break;
                    }
                    skipped += Math.max(n, 1);
                }
                byte[] buffer = new byte[16384];
                // Sends at most count bytes in 16 KB blocks; the int cast cannot overflow, since
                // the minimum is at most 16384.
                for (long left = count; left > 0; ) {
                    int n = body.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
            out.flush();
        } catch (IOException e) {
            Logger.debug(TAG, "serve> " + e);
        } finally {
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
            // The finally block runs on every path, including the early error replies, so each
            // connection answers exactly one request.
            close(client);
            clients.remove(client);
        }
    }

    private static void respond(OutputStream out, String status, String headers) throws IOException {
        // Every response closes the connection; without headers only Content-Length: 0 is sent, so
        // error replies have no body.
        String head = "HTTP/1.1 " + status + "\r\n" + ((headers != null) ? headers : "Content-Length: 0\r\n")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time and takes each byte as a char, which suits ASCII headers.
        // Dropping CR lets both CRLF and a bare LF end a line.
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

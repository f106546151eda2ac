package com.zaltatia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the tracking server, which can't be had here. It listens on 127.0.0.1 at
 * https.proxyPort as the https proxy that every tracker request goes through: it accepts the
 * CONNECT, does the TLS itself with the key at javax.net.ssl.keyStore, records each request (the
 * host it was reached as, path, method, and the parameters of the query or the POST body) and
 * answers {"Result":1} when its sig is the one the tracker's formula gives for that endpoint and
 * action, {"Result":0} otherwise.
 */
public class TrackingServer {
    public static class Request {
        public final String host;
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String answer;

        Request(String host, String method, String path, Map<String, String> params, String answer) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.params = params;
            this.answer = answer;
        }

        public String get(String key) {
            return params.get(key);
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + " " + params + " -> " + answer;
        }
    }

    private static TrackingServer _inst;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private ServerSocket _serverSocket;
    private SSLContext _sslContext;

    /**
     * Starts the one stand-in of this process, or restarts it after stop().
     */
    public static synchronized TrackingServer start() throws Exception {
        if (_inst == null) {
            _inst = new TrackingServer();
            char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            _inst._sslContext = SSLContext.getInstance("TLS");
            _inst._sslContext.init(kmf.getKeyManagers(), null, null);
        }
        if (_inst._serverSocket == null || _inst._serverSocket.isClosed()) {
            _inst.listen();
        }
        return _inst;
    }

    /**
     * Stops listening: requests are then refused on 127.0.0.1 and get no answer.
     */
    public synchronized void stop() throws IOException {
        _serverSocket.close();
    }

    public List<Request> withAction(String actionType) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (actionType.equals(request.get("actiontype"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private void listen() throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("https.proxyPort")));
        _serverSocket = serverSocket;
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * One request a connection: the tunnel is closed after the answer.
     */
    private void serve(Socket socket) {
        try (Socket raw = socket) {
            String connect = readHead(raw.getInputStream()).split("\r\n")[0];
            String host = connect.split(" ")[1].split(":")[0];
            OutputStream rawOut = raw.getOutputStream();
            rawOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            rawOut.flush();
            SSLSocket tls = (SSLSocket) _sslContext.getSocketFactory().createSocket(raw, host, 443, true);
            tls.setUseClientMode(false);
            InputStream in = tls.getInputStream();
            String[] head = readHead(in).split("\r\n");
            String[] line = head[0].split(" ");
            String method = line[0];
            String path = line[1];
            int length = 0;
            for (String header : head) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<String, String>();
            int query = path.indexOf('?');
            if (query >= 0) {
                parse(path.substring(query + 1), params);
                path = path.substring(0, query);
            }
            parse(body, params);
            String answer = "{\"Result\":" + (sign(method, path, params).equals(params.get("sig")) ? 1 : 0) + "}";
            requests.add(new Request(host, method, path, params, answer));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = tls.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
            tls.close();
        } catch (Exception e) {
            // a client that went away: nothing to answer
        }
    }

    /**
     * The tracker's signature for this request: bulk POSTs sign the advertising ID's last 6
     * characters and BulkJSON; debug logs leave out partnerid; ALIVE leaves out uniqueid; every
     * other request signs partnerid, appname, uniqueid, the last 6 characters of actiontime and
     * actiontype.
     */
    static String sign(String method, String path, Map<String, String> p) throws Exception {
        String partner = p.getOrDefault("partnerid", "");
        String app = p.getOrDefault("appname", "");
        String unique = p.getOrDefault("uniqueid", "");
        String type = p.getOrDefault("actiontype", "");
        String time = last6(p.getOrDefault("actiontime", ""));
        String text;
        if (method.equals("POST")) {
            text = partner + app + unique + last6(p.getOrDefault("AAIDorIDFV", "")) + p.getOrDefault("BulkJSON", "");
        } else if (path.endsWith("log_direct_debug.php")) {
            text = app + unique + time + type;
        } else if (type.equals("ALIVE")) {
            text = partner + app + time + type;
        } else {
            text = partner + app + unique + time + type;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String last6(String value) {
        return value.length() > 6 ? value.substring(value.length() - 6) : value;
    }

    private static void parse(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads up to the blank line that ends an HTTP head, byte by byte so that nothing after it is
     * consumed.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int last4 = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                return head.toString(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IOException("connection closed");
    }
}

// Stand-in for the push server, which can't be had here: the dispatch endpoint over HTTP and the
// TCP push connection, with the frames and ciphers the library speaks. Not the real server; for
// trying the library on this machine, and the tests' peer.
//   java stubs/PushServer.java [httpPort 8700] [tcpPort 8701] [appKey demo-key] [appSecret demo-secret]
// Port 0 picks a free one. POST /dispatch is the library's PC_DISPATCH_URL; POST /push with a JSON
// object pushes it as msg_data to every connected client. It prints a line for each thing received.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PushServer {
    private final String appKey;
    private final String appSecret;
    private final HttpServer http;
    private final ServerSocket tcp;
    /** logged-in device sockets, each with its logged-in account id ("" for none) */
    private final Map<Socket, String> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger msgIds = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8700,
                args.length > 1 ? Integer.parseInt(args[1]) : 8701,
                args.length > 2 ? args[2] : "demo-key",
                args.length > 3 ? args[3] : "demo-secret");
    }

    public PushServer(int httpPort, int tcpPort, String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/dispatch", this::dispatch);
        http.createContext("/push", this::push);
        tcp = new ServerSocket(tcpPort, 50, loopback);
        http.start();
        new Thread(this::accept).start();
        System.out.println("push server: dispatch http://" + loopback.getHostAddress() + ":" + getHttpPort()
                + "/dispatch, push http://" + loopback.getHostAddress() + ":" + getHttpPort() + "/push, tcp " + getTcpPort());
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
        for (Socket socket : sessions.keySet()) {
            socket.close();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        System.out.println("dispatch: uid " + form.get("uid") + ", app_key " + form.get("app_key"));
        String sign = digest("SHA-1", appSecret + form.get("round") + form.get("timestamp"));
        if (!appKey.equals(form.get("app_key"))) {
            answer(exchange, "{\"code\":1001,\"msg\":\"unknown app_key\"}");
        } else if (!sign.equals(form.get("sign"))) {
            answer(exchange, "{\"code\":1002,\"msg\":\"wrong sign\"}");
        } else {
            answer(exchange, "{\"code\":0,\"host\":\"" + tcp.getInetAddress().getHostAddress() + "\",\"port\":" + getTcpPort() + "}");
        }
    }

    private void push(HttpExchange exchange) throws IOException {
        String msgData = read(exchange).trim();
        System.out.println("push: " + msgData);
        int reached = 0;
        for (Map.Entry<Socket, String> session : sessions.entrySet()) {
            String msg = "{\"msg_id\":\"" + msgIds.incrementAndGet() + "\",\"account_id\":\"" + session.getValue()
                    + "\",\"is_offline\":\"0\",\"receipt\":\"1\",\"msg_data\":" + msgData + ",\"app_key\":\"" + appKey
                    + "\",\"send_time\":" + System.currentTimeMillis() / 1000 + "}";
            try {
                send(session.getKey(), 268435985, msg);
                reached++;
            } catch (Exception e) {
                System.out.println("push failed: " + e);
            }
        }
        answer(exchange, "{\"code\":0,\"reached\":" + reached + "}");
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = tcp.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            System.out.println("tcp closed");
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] frame = Arrays.copyOf(head, ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt());
                in.readFully(frame, 4, frame.length - 4);
                ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                int seq = buffer.getInt(50);
                byte[] payload = Arrays.copyOfRange(frame, 58, 58 + buffer.getInt(54));
                String body = payload.length == 0 ? "" : new String(cipher(Cipher.DECRYPT_MODE,
                        digest("MD5", "vendor" + seq + "!&$_").substring(0, 16)).doFinal(Base64.getUrlDecoder().decode(payload)),
                        StandardCharsets.UTF_8);
                handle(socket, buffer.getInt(4), body);
            }
        } catch (Exception e) {
            System.out.println("client gone: " + e);
        } finally {
            sessions.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Socket socket, int cmd, String body) throws Exception {
        switch (cmd) {
            case 268435968:
                System.out.println("device login: " + body);
                if (appKey.equals(field(body, "app_key")) && appSecret.equals(field(body, "app_secret"))) {
                    sessions.put(socket, "");
                    send(socket, 268435969, "{\"code\":0,\"user_id\":\"" + field(body, "uid") + "\"}");
                } else {
                    send(socket, 268435969, "{\"code\":1003,\"msg\":\"wrong app_key or app_secret\"}");
                }
                break;
            case 268435488:
                System.out.println("heartbeat");
                send(socket, 268435489, "");
                break;
            case 268435970:
                System.out.println("user login: " + body);
                sessions.put(socket, field(body, "account_id"));
                send(socket, 268435971, "{\"account_id\":\"" + field(body, "account_id") + "\",\"nickname\":\""
                        + field(body, "nickname") + "\",\"phone\":\"" + field(body, "phone")
                        + "\",\"account_type\":\"" + field(body, "account_type") + "\"}");
                break;
            case 268435972:
                System.out.println("user logout: " + body);
                sessions.put(socket, "");
                send(socket, 268435973, "{\"account_id\":\"" + field(body, "account_id") + "\"}");
                break;
            case 268435986:
                System.out.println("receipt: " + body);
                break;
            default:
                System.out.println("unknown cmd " + cmd + ": " + body);
        }
    }

    private void send(Socket socket, int cmd, String body) throws Exception {
        // the client decrypts with the key "vendor" + seq + "!&$_", which needs a six-digit seq
        byte[] frame = frame(cmd, 100000 + frames.getAndIncrement() % 900000, body);
        synchronized (socket) {
            socket.getOutputStream().write(frame);
        }
    }

    /** A frame from the server: the body is encrypted with the unhashed key of the six-digit seq. */
    public static byte[] frame(int cmd, int seq, String body) throws Exception {
        byte[] payload = body.isEmpty() ? new byte[0] : Base64.getUrlEncoder().encode(
                cipher(Cipher.ENCRYPT_MODE, "vendor" + seq + "!&$_").doFinal(body.getBytes(StandardCharsets.UTF_8)));
        ByteBuffer buffer = ByteBuffer.allocate(58 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, 58 + payload.length).putInt(4, cmd).putInt(8, 130).putInt(50, seq).putInt(54, payload.length);
        buffer.position(58);
        buffer.put(payload);
        return buffer.array();
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(bytes));
        return cipher;
    }

    private static String digest(String algorithm, String src) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(src.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A top-level string or number of a flat JSON object, still JSON-escaped; "" when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        return !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

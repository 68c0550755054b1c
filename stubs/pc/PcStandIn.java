// Plain stand-in for the PC program (a host, not rebuilt here): an HTTP server on 127.0.0.1 that
// answers the camera requests of the app and keeps what it receives.
// Run: java stubs/pc/PcStandIn.java [--port 8765] [--token HEX48] [--out pc-out] [--air]
//                                   [--protocol srt|rtsp] [--stream-port 9710]
// rtsp hands the receiving to Debian's ffmpeg (ffmpeg -rtsp_flags listen ... -c copy).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class PcStandIn {
    static final int LOOP_SECONDS = 60;
    static String token;
    static File out;
    static boolean air;
    static String protocol;
    static int streamPort;
    static long frames, lastFrameAt, lastVideoAt, streamBytes;
    static String loopState = "idle", loopDetail = "";
    static long loopStartedAt;
    static int loopCount;
    static List<byte[]> loopFrames = new ArrayList<>();
    static Process ffmpeg;
    static DatagramSocket srtSocket;
    static File streamFile;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--air")) options.put("air", "true");
            else if (args[i].startsWith("--") && i + 1 < args.length) options.put(args[i].substring(2), args[++i]);
        }
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        token = options.getOrDefault("token", HexFormat.of().withUpperCase().formatHex(random));
        out = new File(options.getOrDefault("out", "pc-out"));
        out.mkdirs();
        air = options.containsKey("air");
        protocol = options.getOrDefault("protocol", "srt");
        streamPort = Integer.parseInt(options.getOrDefault("stream-port", "9710"));
        int port = Integer.parseInt(options.getOrDefault("port", "8765"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cam/", exchange -> {
            try { handle(exchange); } catch (Exception failure) {
                failure.printStackTrace();
                reply(exchange, 500, "{\"error\":\"" + failure.getMessage() + "\"}");
            }
        });
        server.start();
        System.out.println("PC stand-in on http://127.0.0.1:" + port + " token " + token + " output " + out.getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (ffmpeg != null) ffmpeg.destroy(); }));
    }

    static synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String rotation = exchange.getRequestHeaders().getFirst("X-Thunder-Rotation");
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"error\":\"Wrong token\"}");
            return;
        }
        long now = System.currentTimeMillis();
        tickLoop(now);
        switch (method + " " + path) {
            case "POST /cam/frame" -> {
                if (body.length < 4 || (body[0] & 0xFF) != 0xFF || (body[1] & 0xFF) != 0xD8) {
                    reply(exchange, 400, "{\"error\":\"Not a JPEG frame\"}");
                    return;
                }
                Files.write(new File(out, "latest.jpg").toPath(), body);
                frames++;
                lastFrameAt = now;
                if (loopState.equals("preparing")) { loopState = "recording"; loopStartedAt = now; loopFrames.clear(); }
                if (loopState.equals("recording")) loopFrames.add(body);
                System.out.println("frame " + frames + " " + body.length + " bytes, rotation " + rotation);
                reply(exchange, 200, "{\"air\":" + air + ",\"recording\":" + loopState.equals("recording") + "}");
            }
            case "POST /cam/end" -> {
                System.out.println("camera ended after " + frames + " frames");
                lastFrameAt = 0;
                reply(exchange, 200, "{}");
            }
            case "GET /cam/loop" -> replyLoop(exchange);
            case "POST /cam/loop" -> {
                String operation = new String(body, StandardCharsets.UTF_8).replaceAll(".*\"operation\"\\s*:\\s*\"(\\w+)\".*", "$1");
                if (operation.equals("start")) {
                    if (loopState.equals("saving")) loopState = "busy";
                    else if (now - lastFrameAt > 2000) { loopState = "error"; loopDetail = "No camera is sending"; }
                    else { loopState = "preparing"; loopDetail = ""; }
                } else if (operation.equals("stop")) {
                    if (loopState.equals("preparing")) loopState = "idle";
                    else if (loopState.equals("recording")) saveLoop();
                }
                System.out.println("loop " + operation + " -> " + loopState);
                replyLoop(exchange);
            }
            case "POST /cam/stream" -> {
                String host = exchange.getLocalAddress().getAddress().getHostAddress();
                openStream(host);
                reply(exchange, 200, protocol.equals("rtsp")
                        ? "{\"protocol\":\"rtsp\",\"endpoint\":\"rtsp://" + host + ":" + streamPort + "/cam\",\"user\":\"cam\",\"password\":\"" + token.substring(0, 12) + "\"}"
                        : "{\"protocol\":\"srt\",\"endpoint\":\"srt://" + host + ":" + streamPort + "\",\"passphrase\":\"" + token.substring(0, 16) + "\"}");
            }
            case "GET /cam/stream" -> {
                // ffmpeg ends with each connection: a listening one is ready for the app's reconnect.
                if (streamFile != null) openStream(exchange.getLocalAddress().getAddress().getHostAddress());
                if (streamFile != null && streamFile.length() != streamBytes) { streamBytes = streamFile.length(); lastVideoAt = now; }
                boolean receiving = now - lastVideoAt < 2000;
                System.out.println("stream control: receiving " + receiving + " (" + streamBytes + " bytes), rotation " + rotation);
                reply(exchange, 200, "{\"receiving\":" + receiving + ",\"air\":" + air + ",\"recording\":" + loopState.equals("recording") + "}");
            }
            default -> reply(exchange, 404, "{\"error\":\"Unknown request\"}");
        }
    }

    /** A recording loop ends by itself at 60 s. */
    static void tickLoop(long now) {
        if (loopState.equals("recording") && now - loopStartedAt >= LOOP_SECONDS * 1000L) saveLoop();
    }

    /** Saving writes the loop's frames on a thread: "saving" until they are on disk, then "saved". */
    static void saveLoop() {
        loopState = "saving";
        List<byte[]> saved = new ArrayList<>(loopFrames);
        loopFrames.clear();
        File folder = new File(out, "loop-" + (++loopCount));
        new Thread(() -> {
            folder.mkdirs();
            try {
                for (int i = 0; i < saved.size(); i++)
                    Files.write(new File(folder, String.format("frame-%05d.jpg", i)).toPath(), saved.get(i));
            } catch (IOException failure) {
                failure.printStackTrace();
            }
            synchronized (PcStandIn.class) {
                loopState = "saved";
                System.out.println("loop saved: " + saved.size() + " frames in " + folder);
            }
        }).start();
    }

    static void replyLoop(HttpExchange exchange) throws IOException {
        long seconds = loopState.equals("recording") ? (System.currentTimeMillis() - loopStartedAt) / 1000 : 0;
        reply(exchange, 200, "{\"state\":\"" + loopState + "\",\"seconds\":" + seconds + ",\"detail\":\"" + loopDetail + "\"}");
    }

    /** Starts the receiver unless it runs: ffmpeg for rtsp, a UDP socket into a file for srt. */
    static void openStream(String host) throws IOException {
        if (ffmpeg != null && ffmpeg.isAlive() || srtSocket != null) return;
        if (protocol.equals("rtsp")) {
            streamFile = new File(out, "stream-" + System.currentTimeMillis() + ".ts");
            ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-rtsp_flags", "listen",
                    "-i", "rtsp://" + host + ":" + streamPort + "/cam", "-c", "copy", "-flush_packets", "1", streamFile.getPath())
                    .inheritIO().start();
            try { Thread.sleep(700); } catch (InterruptedException ignored) { }
            return;
        }
        streamFile = new File(out, "stream-" + System.currentTimeMillis() + ".h264");
        srtSocket = new DatagramSocket(new InetSocketAddress(host, streamPort));
        new Thread(() -> {
            byte[] buffer = new byte[2048];
            try (OutputStream file = new FileOutputStream(streamFile)) {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    srtSocket.receive(packet);
                    file.write(packet.getData(), 0, packet.getLength());
                    file.flush();
                }
            } catch (IOException failure) {
                failure.printStackTrace();
            }
        }).start();
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(bytes); }
    }
}

/*
 * Stand-in for the radio list server and the radio streams, which can't be had here.
 *
 * A small HTTP server on 127.0.0.1 (a plain ServerSocket, so the icy-* headers go out in lower
 * case, as Android's HttpURLConnection would hand them to ExoPlayer) serving:
 *   GET /radios.json   the station list beside this file, as fetchRemoteRadios reads it
 *   GET /<name>.png    the logo images beside it
 *   GET /stream/<n>    an endless MPEG-1 Layer III stream of silent frames for station n; with
 *                      "Icy-MetaData: 1" it sends icy-name / icy-genre / icy-br / icy-metaint and a
 *                      StreamTitle block after every 8192 bytes of audio
 * Files are read from the directory in the system property radioserver.dir, else stubs/server
 * under the working directory. Run: java stubs/server/RadioListServer.java [port]
 */
package server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each accepted connection gets its own daemon thread, which answers one request and then closes.
 * The accept thread, those threads and stop share the clients set.
 */
public class RadioListServer {
    public static final int DEFAULT_PORT = 8089;
    /**
     * Audio bytes between two metadata blocks; the same number goes out as icy-metaint, so client
     * and server count the same interval.
     */
    private static final int META_INT = 8192;
    // MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding, no CRC: 144 * 128000 / 44100 = 417 bytes.
    private static final int FRAME_LENGTH = 417;
    /**
     * Matches one flat JSON object that holds a number field, with group 1 holding its digits; an
     * object with braces inside it is not matched.
     */
    private static final Pattern STATION = Pattern.compile("\\{[^{}]*\"number\"\\s*:\\s*(\\d+)[^{}]*\\}");

    private final ServerSocket serverSocket;
    private final Path baseDir;
    /**
     * A concurrent set, because the accept thread adds, client threads remove and stop iterates,
     * possibly all at once.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private RadioListServer(ServerSocket serverSocket, Path baseDir) {
        this.serverSocket = serverSocket;
        this.baseDir = baseDir;
    }

    public static RadioListServer start(int port) throws IOException {
        // Backlog of 50, listening on the loopback address only.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        RadioListServer server = new RadioListServer(socket, Paths.get(System.getProperty("radioserver.dir", "stubs/server")));
        Thread acceptThread = new Thread(server::acceptLoop, "radio-list-server");
        // A daemon thread, so a JVM running tests can exit without calling stop; start returns at
        // once.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return server;
    }

    public void stop() {
        try {
            // Closing the listening socket makes accept throw, and isClosed then ends acceptLoop.
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            // Closing a streaming client makes its next write throw, which ends the endless loop
            // in stream.
            closeQuietly(client);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RadioListServer server = start(port);
        System.out.println("Radio list server listening on http://127.0.0.1:" + port + "/ serving " + server.baseDir.toAbsolutePath());
        // The accept thread is a daemon, so the main thread has to block here to keep the server
        // alive.
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread thread = new Thread(() -> handle(client), "radio-list-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket client) {
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes come through unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            String requestLine = in.readLine();
            // null means the client closed before sending a line.
            if (requestLine == null) {
                return;
            }
            // Case-insensitive keys, so KEY and Icy-MetaData are found however the client writes
            // them; a repeated header keeps its last value.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                // A line without a colon, or one starting with a colon, is skipped.
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            // A request line with no path is treated as /, which gets a 404.
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            // Strips the query, so /radios.json?x=1 is served as /radios.json.
            if (query >= 0) {
                path = path.substring(0, query);
            }
            System.out.println(requestLine + " KEY: " + headers.get("KEY"));

            // Only GET is served; any other method, or an empty request line, gets 405.
            if (!parts[0].equals("GET")) {
                sendStatus(out, "405 Method Not Allowed");
            } else if (path.equals("/radios.json")) {
                sendFile(out, baseDir.resolve("radios.json"), "application/json");
            } else if (path.matches("/[A-Za-z0-9_-]+\\.png")) {
                sendFile(out, baseDir.resolve(path.substring(1)), "image/png");
            } else if (path.matches("/stream/\\d+")) {
                // Metadata is interleaved only when the header is exactly "1".
                stream(out, Integer.parseInt(path.substring("/stream/".length())), "1".equals(headers.get("Icy-MetaData")));
            } else {
                sendStatus(out, "404 Not Found");
            }
            // The buffered stream has to be flushed before the socket closes, or a short response
            // is never sent.
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    private void sendFile(OutputStream out, Path file, String contentType) throws IOException {
        // A missing file or a directory gives 404; otherwise the whole file is read into memory
        // and sent with its length.
        if (!Files.isRegularFile(file)) {
            sendStatus(out, "404 Not Found");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        writeHead(out, "200 OK", "Content-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n");
        out.write(body);
    }

    private void sendStatus(OutputStream out, String status) throws IOException {
        // The body is the status text plus a newline: "404 Not Found" gives 14 bytes.
        byte[] body = (status + "\n").getBytes(StandardCharsets.ISO_8859_1);
        writeHead(out, status, "Content-Type: text/plain\r\nContent-Length: " + body.length + "\r\n");
        out.write(body);
    }

    private void writeHead(OutputStream out, String status, String headers) throws IOException {
        // Each line in headers must already end in CRLF; Connection: close is always added, and
        // the blank line ends the head.
        String head = "HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void stream(OutputStream out, int number, boolean icy) throws IOException {
        String station = findStation(number);
        // A 404 also follows when radios.json has no entry with the number. If radios.json itself
        // is missing, findStation throws and handle closes without a reply.
        if (station == null) {
            sendStatus(out, "404 Not Found");
            return;
        }
        String name = field(station, "name");
        String headers = "Content-Type: audio/mpeg\r\n";
        if (icy) {
            // The genre is empty when the entry has no genre string.
            headers += "icy-name: " + name + "\r\nicy-genre: " + field(station, "genre") + "\r\nicy-br: 128\r\nicy-metaint: " + META_INT + "\r\n";
        }
        // No Content-Length is given, so the body runs until the connection closes.
        writeHead(out, "200 OK", headers);

        // The four header bytes give the format described at FRAME_LENGTH; the other 413 bytes
        // stay zero.
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x00;
        // Counts down across frames and batches, so the metadata interval is not reset per write.
        int untilMeta = META_INT;
        int song = 1;
        try {
            while (true) {
                // A batch of 50 frames is about 1.3 s of audio (50 * 1152 / 44100 s) sent every
                // 100 ms plus write time. The stream thus runs ahead of real time, and blocking
                // writes leave the pace to the client's reads.
                for (int i = 0; i < 50; i++) {
                    if (!icy) {
                        out.write(frame);
                        continue;
                    }
                    int offset = 0;
                    while (offset < frame.length) {
                        // Splits a frame at the metadata point. After 19 whole frames (7923
                        // bytes), 269 bytes of the 20th go out, then the block, then its last 148
                        // bytes, leaving 8044 until the next block.
                        int count = Math.min(untilMeta, frame.length - offset);
                        out.write(frame, offset, count);
                        offset += count;
                        untilMeta -= count;
                        if (untilMeta == 0) {
                            // Song numbers rise from 1 with each block, so the client sees a new
                            // title every 8192 audio bytes.
                            out.write(metadataBlock(name + " - Song " + song++));
                            untilMeta = META_INT;
                        }
                    }
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the stream; a client hang-up instead throws
            // IOException out to handle.
            Thread.currentThread().interrupt();
        }
    }

    /** One length byte N, then StreamTitle='...'; padded with zeros to 16 * N bytes. */
    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        // Rounds up to whole 16-byte blocks: StreamTitle='One - Song 1'; is 27 bytes, which gives
        // 2 blocks, a length byte of 2 and 33 bytes in all, with 5 zero bytes of padding.
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** The text of the radios.json entry with that number, or null. */
    private String findStation(int number) throws IOException {
        // Reads radios.json again on every stream request, so edits to the file apply without a
        // restart.
        String json = new String(Files.readAllBytes(baseDir.resolve("radios.json")), StandardCharsets.UTF_8);
        Matcher matcher = STATION.matcher(json);
        while (matcher.find()) {
            // The first entry with the number wins when numbers repeat.
            if (Integer.parseInt(matcher.group(1)) == number) {
                return matcher.group();
            }
        }
        return null;
    }

    private static String field(String station, String name) {
        // Only string values match; a missing or non-string field gives "". The name goes into the
        // pattern unescaped, so it has to be a plain word.
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(station);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}

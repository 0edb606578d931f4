/*
 * STAND-IN for the Mahjong game's online score server. This is NOT the real service: it is a small
 * local server that speaks the same binary protocol as game.ui.ScoreConnection, so the online parts
 * of the game (player name, sending a score, the two ranked lists, the web link) can be run and tested
 * on this machine. Everything is kept in memory and is lost when it stops.
 *
 * Start (Java 11+ single-file source launch, default port 18077, bound to 127.0.0.1):
 *     java stubs/ScoreServer.java [port]
 * In-process (tests): ScoreServer s = ScoreServer.start(0); ... s.port() ... s.stop();
 *
 * JAD settings that point the game at it:
 *     Score-Online: true
 *     Score-Server-URL: http://localhost:18077/score
 *     Score-Web-URL: http://localhost:18077/web
 *
 * Protocol: POST /score, body = byte type, writeUTF player name, then the type's data.
 *   type 3 (first contact)  no data                                        -> 0
 *   type 2 (register name)  the new name's ASCII bytes                     -> 0 | 2 | 3 + string suggestion
 *   type 0 (send score)     byte 1, byte gameId, byte versionId, long time,
 *                           byte 3, int score, int rounds, byte 5          -> 0 + list 1 | 7 | 6 + error byte
 *   type 1 (score list)     byte 2, byte list (1 best per name, 2 all), byte 5 -> 0 + list | 7 | 6 + error byte
 * Answer body: byte result code, then its data. A string is one length byte and that many ASCII bytes.
 * A list: byte count (0: nothing more), int rank of the asking player's best entry (0: none), then
 * count (at most 10) entries of string name, 3 bytes initials, int score, int rounds; if the player
 * ranks beyond 10, the 10th entry is the player's own.
 * Error bytes after 6: 1 header unreadable, 2 unknown type, 3 wrong data length, 4 wrong marker byte,
 * 5 unknown list type, 6 score or rounds out of range.
 * GET /web?dat=... answers a text/plain page that echoes the dat value.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ScoreServer {
    public static final int DEFAULT_PORT = 18077;

    /** One score as it was sent. */
    private record Score(String name, int score, int rounds, long time, long seq) {
    }

    /** A request the server refuses with code 6 and this error byte. */
    private static final class BadRequest extends Exception {
        final int error;

        BadRequest(int error, String message) {
            super(message);
            this.error = error;
        }
    }

    private static final Comparator<Score> RANKING =
            Comparator.comparingInt(Score::score).reversed().thenComparingLong(Score::seq);

    private final HttpServer http;
    private final Set<String> names = new HashSet<>();
    private final List<Score> scores = new ArrayList<>();
    private long nextSeq = 1;

    private ScoreServer(HttpServer http) {
        this.http = http;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ScoreServer server = start(port);
        System.out.println("ScoreServer (stand-in) on http://127.0.0.1:" + server.port()
                + "/score, web link http://127.0.0.1:" + server.port() + "/web");
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) and returns it running. */
    public static ScoreServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ScoreServer server = new ScoreServer(http);
        http.createContext("/score", server::handleScore);
        http.createContext("/web", server::handleWeb);
        http.createContext("/", server::handleOther);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static void log(String line) {
        System.out.println("[ScoreServer] " + line);
    }

    private void handleOther(HttpExchange ex) throws IOException {
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 404");
        sendText(ex, 404, "Not found. POST /score for the score protocol, GET /web?dat=... for the web link.\n");
    }

    private void handleWeb(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String dat = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("dat=")) {
                    dat = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> web link, dat=" + dat);
        sendText(ex, 200, "Mahjong web link arrived at the stand-in score server.\n"
                + (dat == null ? "No dat value was given.\n" : "dat=" + dat + " (" + dat.length() + " hex digits)\n"));
    }

    private void handleScore(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 405");
            sendText(ex, 405, "The score protocol uses POST.\n");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        String note = answer(body, new DataOutputStream(answer));
        byte[] bytes = answer.toByteArray();
        log("POST " + ex.getRequestURI() + " " + body.length + " bytes: " + note + " (answer " + bytes.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Works out the answer to one request body; returns a note for the log. */
    private synchronized String answer(byte[] body, DataOutputStream out) throws IOException {
        int type = -1;
        String name = null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            byte[] data;
            try {
                type = in.readUnsignedByte();
                name = in.readUTF().trim().toUpperCase(Locale.ROOT);
                data = in.readAllBytes();
            } catch (IOException e) {
                throw new BadRequest(1, "header unreadable");
            }
            String who = "type=" + type + " name=\"" + name + "\"";
            switch (type) {
                case 3:
                    out.writeByte(0);
                    return who + " first contact -> 0";
                case 2: {
                    String wanted = new String(data, StandardCharsets.ISO_8859_1);
                    if (!validName(wanted)) {
                        out.writeByte(2);
                        return who + " register \"" + wanted + "\" -> 2 (name refused)";
                    }
                    wanted = wanted.toUpperCase(Locale.ROOT);
                    if (names.contains(wanted)) {
                        String free = suggest(wanted);
                        if (free == null) {
                            out.writeByte(2);
                            return who + " register \"" + wanted + "\" -> 2 (taken, no free suggestion)";
                        }
                        out.writeByte(3);
                        writeString(out, free);
                        return who + " register \"" + wanted + "\" -> 3 (taken, suggest " + free + ")";
                    }
                    names.add(wanted);
                    out.writeByte(0);
                    return who + " register \"" + wanted + "\" -> 0 (registered)";
                }
                case 0: {
                    if (!names.contains(name)) {
                        out.writeByte(7);
                        return who + " send score -> 7 (name unknown)";
                    }
                    if (data.length != 21) {
                        throw new BadRequest(3, "score data is " + data.length + " bytes, not 21");
                    }
                    DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
                    marker(d, 1);
                    int gameId = d.readUnsignedByte();
                    int versionId = d.readUnsignedByte();
                    long time = d.readLong();
                    marker(d, 3);
                    int score = d.readInt();
                    int rounds = d.readInt();
                    marker(d, 5);
                    if (score < 0 || score > 999999 || rounds < 0) {
                        throw new BadRequest(6, "score " + score + " rounds " + rounds + " out of range");
                    }
                    scores.add(new Score(name, score, rounds, time, nextSeq++));
                    out.writeByte(0);
                    int rank = writeList(out, 1, name);
                    return who + " send score " + score + " rounds " + rounds + " time " + time + "ms game "
                            + gameId + " version " + versionId + " -> 0 + list 1, rank " + rank;
                }
                case 1: {
                    if (!names.contains(name)) {
                        out.writeByte(7);
                        return who + " score list -> 7 (name unknown)";
                    }
                    if (data.length != 3) {
                        throw new BadRequest(3, "list data is " + data.length + " bytes, not 3");
                    }
                    DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
                    marker(d, 2);
                    int list = d.readUnsignedByte();
                    marker(d, 5);
                    if (list != 1 && list != 2) {
                        throw new BadRequest(5, "unknown list type " + list);
                    }
                    out.writeByte(0);
                    int rank = writeList(out, list, name);
                    return who + " score list " + list + " -> 0 + list, rank " + rank;
                }
                default:
                    throw new BadRequest(2, "unknown request type");
            }
        } catch (BadRequest e) {
            out.writeByte(6);
            out.writeByte(e.error);
            return "type=" + type + " name=\"" + name + "\" -> 6 error " + e.error + " (" + e.getMessage() + ")";
        }
    }

    private static void marker(DataInputStream d, int expected) throws IOException, BadRequest {
        int b = d.readUnsignedByte();
        if (b != expected) {
            throw new BadRequest(4, "marker " + b + " where " + expected + " belongs");
        }
    }

    private static boolean validName(String name) {
        if (name.length() < 3 || name.length() > 8) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    /** A free name close to a taken one: a digit appended, else trailing characters replaced by digits. */
    private String suggest(String taken) {
        List<String> candidates = new ArrayList<>();
        if (taken.length() < 8) {
            for (int d = 1; d <= 10; d++) {
                candidates.add(taken + (d % 10));
            }
        }
        for (int digits = 1, limit = 10; digits <= 3; digits++, limit *= 10) {
            String stem = taken.substring(0, taken.length() - digits);
            for (int n = 1; n <= limit; n++) {
                String number = String.valueOf(n % limit);
                while (number.length() < digits) {
                    number = "0" + number;
                }
                candidates.add(stem + number);
            }
        }
        for (String c : candidates) {
            if (!names.contains(c) && validName(c)) {
                return c;
            }
        }
        return null;
    }

    /** Writes list 1 (each name's best) or 2 (every score) as the player sees it; returns the player's rank. */
    private int writeList(DataOutputStream out, int list, String player) throws IOException {
        List<Score> ranked;
        if (list == 1) {
            Map<String, Score> best = new LinkedHashMap<>();
            for (Score s : scores) {
                Score old = best.get(s.name());
                if (old == null || RANKING.compare(s, old) < 0) {
                    best.put(s.name(), s);
                }
            }
            ranked = new ArrayList<>(best.values());
        } else {
            ranked = new ArrayList<>(scores);
        }
        ranked.sort(RANKING);
        int count = Math.min(10, ranked.size());
        out.writeByte(count);
        if (count == 0) {
            return 0;
        }
        int rank = 0;
        for (int i = 0; i < ranked.size() && rank == 0; i++) {
            if (ranked.get(i).name().equals(player)) {
                rank = i + 1;
            }
        }
        List<Score> shown = new ArrayList<>(ranked.subList(0, count));
        if (rank > 10) {
            shown.set(9, ranked.get(rank - 1));
        }
        out.writeInt(rank);
        for (Score s : shown) {
            writeString(out, s.name());
            out.write((s.name() + "   ").substring(0, 3).getBytes(StandardCharsets.ISO_8859_1));
            out.writeInt(s.score());
            out.writeInt(s.rounds());
        }
        return rank;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.writeByte(bytes.length);
        out.write(bytes);
    }
}

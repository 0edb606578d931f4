/*
 * STAND-IN for the Mahjong game's online score server. This is NOT the real service: it is a small
 * local server that speaks the same binary protocol as game.ui.ScoreConnection, so the online parts
 * of the game (player name, sending a score, the two ranked lists, the web link) can be run and tested
 * on this machine. Everything is kept in memory and is lost when it stops.
 *
 * Start (Java 16+ single-file source launch, default port 18077, bound to 127.0.0.1):
 *     java stubs/ScoreServer.java [port]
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
 *                           byte 3, int score, int rounds, byte 5          -> 0 + list 1 | 7
 *   type 1 (score list)     byte 2, byte list (1 best per name, 2 all), byte 5 -> 0 + list | 7
 * Answer body: byte result code, then its data. A string is one length byte and that many ASCII bytes.
 * A list: byte count (0: nothing more), int rank of the asking player's best entry (0: none), then
 * count (at most 10) entries of string name, 3 bytes initials, int score, int rounds; if the player
 * ranks beyond 10, the 10th entry is the player's own.
 * 7 answers a score or list request from a name the server does not know.
 * GET /web?dat=... answers one text/plain line that echoes the query.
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
    private record Score(String name, int score, int rounds, long seq) {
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
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private static void log(String line) {
        System.out.println("[ScoreServer] " + line);
    }

    private void handleWeb(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> web link");
        send(ex, "text/plain; charset=utf-8", ("Mahjong web link arrived at the stand-in score server: " + query + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void handleScore(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        String note = answer(body, new DataOutputStream(answer));
        byte[] bytes = answer.toByteArray();
        log("POST " + ex.getRequestURI() + " " + body.length + " bytes: " + note + " (answer " + bytes.length + " bytes)");
        send(ex, "application/octet-stream", bytes);
    }

    private static void send(HttpExchange ex, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Works out the answer to one request body; returns a note for the log. */
    private synchronized String answer(byte[] body, DataOutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int type = in.readUnsignedByte();
        String name = in.readUTF().trim().toUpperCase(Locale.ROOT);
        byte[] data = in.readAllBytes();
        String who = "type=" + type + " name=\"" + name + "\"";
        if ((type == 0 || type == 1) && !names.contains(name)) {
            out.writeByte(7);
            return who + " -> 7 (name unknown)";
        }
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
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
                d.readUnsignedByte();
                int gameId = d.readUnsignedByte();
                int versionId = d.readUnsignedByte();
                long time = d.readLong();
                d.readUnsignedByte();
                int score = d.readInt();
                int rounds = d.readInt();
                scores.add(new Score(name, score, rounds, nextSeq++));
                out.writeByte(0);
                int rank = writeList(out, 1, name);
                return who + " send score " + score + " rounds " + rounds + " time " + time + "ms game "
                        + gameId + " version " + versionId + " -> 0 + list 1, rank " + rank;
            }
            case 1: {
                d.readUnsignedByte();
                int list = d.readUnsignedByte();
                out.writeByte(0);
                int rank = writeList(out, list, name);
                return who + " score list " + list + " -> 0 + list, rank " + rank;
            }
            default:
                return who + " -> no answer (unknown type)";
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

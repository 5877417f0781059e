/*
 * Stand-in for the game's online score server (not rebuilt here): a small desktop HTTP server
 * that answers the game's score client (EffectSystem) on this machine only. It keeps in memory
 * what clients send - registered names, scores with their ghost races, the values sent to
 * "range" - and answers from that; boards are the submitted times in rank order. The news and
 * player message texts come from the command line:
 *
 *     java -cp target/classes scoreserver.ScoreServer [port (8642)] [news] [message]
 *
 * The game finds it through the app property SCORESERVERURL=http://127.0.0.1:<port>/.
 * Wire format (GET url/op?query, UTF-8 text lines): see EffectSystem.
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    static class Entry {
        String name;
        int time;
        int car;
        byte[] ghost;

        String payload() {
            return car + "," + time;
        }
    }

    private final Map<String, String> names = new HashMap<>();
    private final Map<Integer, List<Entry>> boards = new HashMap<>();
    private final Map<String, Integer> values = new HashMap<>();
    private final String news;
    private final String message;

    ScoreServer(String news, String message) {
        this.news = news;
        this.message = message;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        ScoreServer server = new ScoreServer(args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "");
        HttpServer http = server.start(port);
        System.out.println("score server on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String op = ex.getRequestURI().getPath().substring(1);
        String name = q.getOrDefault("name", "");
        byte[] answer = null;
        switch (op) {
            case "register": {
                String number = q.getOrDefault("number", "");
                // A registered name is taken; only its number's owner may register it again.
                boolean ok = !name.isEmpty()
                        && (!names.containsKey(name) || !number.isEmpty() && names.get(name).equals(number));
                if (ok) {
                    names.put(name, number);
                }
                answer = text(ok ? "1" : "0");
                break;
            }
            case "score": {
                Entry entry = new Entry();
                entry.name = name;
                entry.car = Integer.parseInt(q.getOrDefault("car", "0"));
                entry.ghost = readAll(ex.getRequestBody());
                boolean ok = !name.isEmpty();
                try {
                    entry.time = Integer.parseInt(q.getOrDefault("score", "").trim());
                } catch (NumberFormatException e) {
                    ok = false;
                }
                if (ok) {
                    // A player keeps one entry per board, the best (lowest) time.
                    List<Entry> board = boards.computeIfAbsent(Integer.parseInt(q.get("id")), k -> new ArrayList<>());
                    Entry old = find(board, name);
                    if (old == null || entry.time < old.time) {
                        board.remove(old);
                        board.add(entry);
                        board.sort((a, b) -> Integer.compare(a.time, b.time));
                    }
                }
                answer = text(ok ? "1" : "0");
                break;
            }
            case "board": {
                List<Entry> board = ranked(Integer.parseInt(q.get("id")));
                int from = Math.max(0, Integer.parseInt(q.getOrDefault("from", "0")));
                StringBuilder out = new StringBuilder();
                out.append(board.indexOf(find(board, name)) + 1).append('\n');
                for (int i = from; i < board.size() && i < from + 10; i++) {
                    Entry e = board.get(i);
                    out.append(i + 1).append('\t').append(e.name).append('\t').append(e.time).append('\t')
                            .append(e.payload()).append('\n');
                }
                answer = text(out.toString());
                break;
            }
            case "ghost": {
                for (Entry e : ranked(Integer.parseInt(q.get("id")))) {
                    if (e.payload().equals(q.get("key")) && e.ghost.length > 0) {
                        answer = e.ghost;
                        break;
                    }
                }
                break;
            }
            case "info":
                answer = text(news + "\n" + message + "\n");
                break;
            case "range": {
                values.put(name, Integer.parseInt(q.getOrDefault("value", "0")));
                double sum = 0;
                for (int v : values.values()) {
                    sum += v;
                }
                answer = text(values.size() + " received, average " + Math.round(sum * 10 / values.size()) / 10.0);
                break;
            }
            default:
                break;
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
        ex.close();
    }

    /**
     * Board id's entries in rank order; board 0 is the top list: every player's best entry over
     * all boards.
     */
    private List<Entry> ranked(int id) {
        if (id != 0) {
            return boards.getOrDefault(id, new ArrayList<>());
        }
        List<Entry> top = new ArrayList<>();
        for (List<Entry> board : boards.values()) {
            for (Entry e : board) {
                Entry old = find(top, e.name);
                if (old == null || e.time < old.time) {
                    top.remove(old);
                    top.add(e);
                }
            }
        }
        top.sort((a, b) -> Integer.compare(a.time, b.time));
        return top;
    }

    private static Entry find(List<Entry> board, String name) {
        for (Entry e : board) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] text(String s) throws IOException {
        return s.getBytes("UTF-8");
    }
}

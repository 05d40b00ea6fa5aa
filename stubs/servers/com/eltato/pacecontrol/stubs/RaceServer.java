/*
 * Stand-in for the remote race server (the real one can't be had here). It serves the three
 * POST routes that RaceApiClient speaks, under /api/v1/remoterace/: enter pairs contestants by
 * race name and checks the distance, opponents keeps the ready flags and hands out the time left
 * to one shared start, progress stores each contestant's points and returns the others'.
 * Only the JDK is used, so it runs as a single file:
 *     java stubs/servers/com/eltato/pacecontrol/stubs/RaceServer.java [PORT]
 */
package com.eltato.pacecontrol.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RaceServer {
    /** Contestants one race holds; the app shows a single opponent. */
    static final int MAX_CONTESTANTS = 2;
    /** Time from the moment all are ready to the shared start. */
    static final long COUNTDOWN_MS = 15000;

    static final class Contestant {
        final String key = UUID.randomUUID().toString();
        final String uuid;
        final String name;
        final Race race;
        boolean ready;
        boolean left;
        final List<Map<String, Object>> points = new ArrayList<>();

        Contestant(String uuid, String name, Race race) {
            this.uuid = uuid;
            this.name = name;
            this.race = race;
        }

        long lastTime() {
            return points.isEmpty() ? Long.MIN_VALUE : ((Number) points.get(points.size() - 1).get("time")).longValue();
        }
    }

    static final class Race {
        final double distance;
        final String units;
        final List<Contestant> contestants = new ArrayList<>();
        long startAt;

        Race(double distance, String units) {
            this.distance = distance;
            this.units = units;
        }
    }

    private final HttpServer server;
    private final Map<String, Race> races = new LinkedHashMap<>();
    private final Map<String, Contestant> byKey = new LinkedHashMap<>();

    public RaceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/remoterace/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL of the routes, for the app's race server setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/v1/remoterace/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring("/api/v1/remoterace/".length());
        int status = 200;
        Object answer;
        try (InputStream in = exchange.getRequestBody()) {
            // HttpServer undoes the chunked transfer encoding that the client uses.
            Map<String, Object> request = asMap(new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value());
            synchronized (this) {
                switch (route) {
                    case "enter": answer = enter(request); break;
                    case "opponents": answer = opponents(request); break;
                    case "progress": answer = progress(request); break;
                    default: answer = null; status = 404;
                }
            }
        } catch (RuntimeException e) {
            answer = null;
            status = 400;
        }
        byte[] body = answer == null ? new byte[0] : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> enter(Map<String, Object> request) {
        String raceName = (String) request.get("raceName");
        double distance = ((Number) request.get("distance")).doubleValue();
        String units = (String) request.get("distanceUnits");
        String uuid = (String) request.get("contestantUUID");
        Race race = races.get(raceName);
        if (race == null || race.contestants.stream().allMatch(c -> c.left)) {
            race = new Race(distance, units);
            races.put(raceName, race);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (race.distance != distance || !race.units.equals(units)) {
            answer.put("distance", race.distance);
            answer.put("distanceUnits", race.units);
            return answer;
        }
        Contestant contestant = null;
        for (Contestant c : race.contestants) {
            if (c.uuid.equals(uuid) && !c.left) {
                contestant = c;
            }
        }
        if (contestant == null) {
            if (race.contestants.size() >= MAX_CONTESTANTS || race.startAt != 0) {
                answer.put("opponentCount", MAX_CONTESTANTS);
                answer.put("distance", race.distance);
                answer.put("distanceUnits", race.units);
                return answer;
            }
            contestant = new Contestant(uuid, (String) request.get("contestantName"), race);
            race.contestants.add(contestant);
            byKey.put(contestant.key, contestant);
        }
        answer.put("key", contestant.key);
        answer.put("opponentCount", race.contestants.size() - 1);
        return answer;
    }

    private Object opponents(Map<String, Object> request) {
        Contestant me = byKey.get((String) request.get("key"));
        if (me == null) {
            return error("ERR1001");
        }
        me.ready = Boolean.TRUE.equals(request.get("ready"));
        Race race = me.race;
        List<Object> list = new ArrayList<>();
        boolean allReady = race.contestants.size() > 1;
        for (Contestant c : race.contestants) {
            allReady &= c.ready || c.left;
            if (c != me && !c.left) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("key", c.key);
                o.put("name", c.name);
                o.put("status", c.ready ? "R" : "C");
                list.add(o);
            }
        }
        if (allReady && !list.isEmpty() && race.startAt == 0) {
            race.startAt = System.currentTimeMillis() + COUNTDOWN_MS;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("opponents", list);
        if (race.startAt != 0) {
            answer.put("millisToStart", Math.max(0, race.startAt - System.currentTimeMillis()));
        }
        return answer;
    }

    private Object progress(Map<String, Object> request) {
        Contestant me = byKey.get((String) request.get("key"));
        if (me == null) {
            return error("ERR1001");
        }
        for (Object p : (List<?>) request.get("progress")) {
            Map<String, Object> point = asMap(p);
            long time = ((Number) point.get("time")).longValue();
            if (time < 0) {
                // The leave or finish marker: kept as the last point, so the others see it.
                me.left = true;
                me.points.add(point);
            } else if (!me.left && time > me.lastTime()) {
                me.points.add(point);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Contestant c : me.race.contestants) {
            if (c != me) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("key", c.key);
                o.put("progress", new ArrayList<>(c.points));
                list.add(o);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("opponents", list);
        return answer;
    }

    private static Map<String, Object> error(String code) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return (Map<String, Object>) o;
    }

    /** The little JSON that the routes read and write. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String name = (String) value();
                    skip();
                    expect(':');
                    map.put(name, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad object");
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad array");
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        switch (d) {
                            case 'n': d = '\n'; break;
                            case 't': d = '\t'; break;
                            case 'r': d = '\r'; break;
                            case 'b': d = '\b'; break;
                            case 'f': d = '\f'; break;
                            case 'u': d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
                            default: break;
                        }
                    }
                    sb.append(d);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return Double.valueOf(word);
            }
        }

        private void skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c);
        }

        static String write(Object o) {
            if (o instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object e : (List<?>) o) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(e));
                }
                return sb.append(']').toString();
            }
            if (o instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                return sb.append('"').toString();
            }
            if (o instanceof Double && ((Double) o) == Math.rint((Double) o) && !Double.isInfinite((Double) o)) {
                return String.valueOf(((Double) o).longValue());
            }
            return String.valueOf(o);
        }
    }

    public static void main(String[] args) throws IOException {
        RaceServer server = new RaceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Race server stand-in at " + server.getBaseUrl());
    }
}

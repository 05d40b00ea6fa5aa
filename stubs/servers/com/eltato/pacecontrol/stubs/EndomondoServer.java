/*
 * Stand-in for the Endomondo mobile API (https://api.mobile.endomondo.com/mobile), which
 * EndomondoExporter logs in to and uploads tracks to; the real service can't be had here.
 * POST /mobile/auth checks the form against the one account the server is started with and
 * answers "OK" with an authToken line, or a first line that isn't OK. POST /mobile/track checks
 * the token, gunzips the body, parses the point lines and keeps the workout, then answers "OK".
 * Only the JDK is used, so it runs as a single file:
 *     java stubs/servers/com/eltato/pacecontrol/stubs/EndomondoServer.java PORT EMAIL PASSWORD
 * The app reaches it through the setting pref_key_endomondo_url = http://127.0.0.1:PORT/mobile
 */
package com.eltato.pacecontrol.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class EndomondoServer {
    /** One uploaded point: UTC time, event code (-1 for none), position, distance and altitude. */
    public static final class Point {
        public final long time;
        public final int event;
        public final double latitude, longitude, distanceKm, altitude;

        Point(long time, int event, double latitude, double longitude, double distanceKm, double altitude) {
            this.time = time;
            this.event = event;
            this.latitude = latitude;
            this.longitude = longitude;
            this.distanceKm = distanceKm;
            this.altitude = altitude;
        }
    }

    /** One uploaded workout, kept under its workoutId; an upload under the same id replaces it. */
    public static final class Track {
        public final String workoutId;
        public final long durationSeconds;
        public final double distanceKm;
        public final int sport;
        public final List<Point> points = new ArrayList<>();

        Track(String workoutId, long durationSeconds, double distanceKm, int sport) {
            this.workoutId = workoutId;
            this.durationSeconds = durationSeconds;
            this.distanceKm = distanceKm;
            this.sport = sport;
        }
    }

    private final HttpServer server;
    private final String email;
    private final String password;
    /** authToken to the deviceId it was paired with. */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Track> tracks = new LinkedHashMap<>();

    public EndomondoServer(int port, String email, String password) throws IOException {
        this.email = email;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobile/auth", this::auth);
        server.createContext("/mobile/track", this::track);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL for the app's setting pref_key_endomondo_url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/mobile";
    }

    public synchronized Map<String, Track> getTracks() {
        return new LinkedHashMap<>(tracks);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return form;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            form.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void auth(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        Map<String, String> form;
        try (InputStream in = exchange.getRequestBody()) {
            form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String deviceId = form.get("deviceId");
        if (deviceId == null || deviceId.isEmpty() || !"pair".equals(form.get("action"))) {
            reply(exchange, 200, "INVALID_REQUEST\n");
        } else if (!email.equalsIgnoreCase(form.get("email")) || !password.equals(form.get("password"))) {
            reply(exchange, 200, "AUTH_FAILED\n");
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (this) {
                tokens.put(token, deviceId);
            }
            reply(exchange, 200, "OK\naction=PAIRED\nauthToken=" + token + "\n");
        }
    }

    private void track(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String deviceId;
        synchronized (this) {
            deviceId = tokens.get(query.get("authToken"));
        }
        if (deviceId == null) {
            exchange.getRequestBody().close();
            reply(exchange, 200, "AUTH_FAILED\n");
            return;
        }
        String workoutId = query.get("workoutId");
        Track track;
        try (InputStream body = "true".equals(query.get("gzip"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            if (workoutId == null || workoutId.isEmpty())
                throw new IllegalArgumentException("no workoutId");
            track = new Track(workoutId, Long.parseLong(query.get("duration")),
                    Double.parseDouble(query.get("distance")), Integer.parseInt(query.getOrDefault("sport", "0")));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty())
                    continue;
                // time;event;lat;lon;distance km;speed;altitude;heart rate;
                String[] f = line.split(";", -1);
                if (f.length < 8)
                    throw new IllegalArgumentException("short point line: " + line);
                track.points.add(new Point(format.parse(f[0]).getTime(),
                        f[1].isEmpty() ? -1 : Integer.parseInt(f[1]),
                        Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]),
                        f[6].isEmpty() ? 0 : Double.parseDouble(f[6])));
            }
        } catch (Exception e) {
            reply(exchange, 400, "ERROR\nmessage=" + e.getMessage() + "\n");
            return;
        }
        int number;
        synchronized (this) {
            tracks.put(workoutId, track);
            number = tracks.size();
        }
        reply(exchange, 200, "OK\nworkout.id=" + number + "\npoints=" + track.points.size() + "\n");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: EndomondoServer PORT EMAIL PASSWORD");
            System.exit(2);
        }
        EndomondoServer server = new EndomondoServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Endomondo stand-in at " + server.getBaseUrl() + " for " + args[1]);
    }
}

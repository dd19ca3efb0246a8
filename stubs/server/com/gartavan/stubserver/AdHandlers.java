/*
 * Serves two JSON endpoints on the given HttpServer once register() has added them. /ad/pos needs
 * the whole query to be exactly type=N (an extra parameter gives 400). It rereads adpos.json on
 * each request through dataFile() and the small Json parser, and answers adOpen and adLimit as
 * false unless they are literally true. It adds the type's two positions only when that type has
 * an object under positions. Json reads every number as a Double and writes whole values without a
 * fraction, so platform 1 goes out as 1. /ip answers ok for loopback or local-network callers,
 * with one place name repeated three times; for any other caller it answers unknown with an empty
 * list.
 */
package com.gartavan.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad position config and the IP lookup.
 * GET /ad/pos?type=N: {"adOpen", "adLimit", "mainPosId", "fallbackPosId"} for that AdPosConst type from adpos.json
 * (read on each request; without the two positions when none is set for the type).
 * GET /ip: the caller's address as {"ret", "ip", "data": [country, province, city]}.
 */
final class AdHandlers {
    private static final String DATA = "stubs/server/adpos.json";

    private AdHandlers() {
    }

    static void register(HttpServer server) {
        server.createContext("/ad/pos", AdHandlers::adPos);
        server.createContext("/ip", AdHandlers::ip);
    }

    private static void adPos(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String type = query != null && query.matches("type=-?\\d+") ? query.substring(5) : null;
        if (type == null) {
            send(ex, 400, "{\"error\":\"type=N required\"}");
            return;
        }
        Map<?, ?> data = (Map<?, ?>) new Json(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8)).value();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("adOpen", Boolean.TRUE.equals(data.get("adOpen")));
        answer.put("adLimit", Boolean.TRUE.equals(data.get("adLimit")));
        Object positions = data.get("positions");
        Object pos = positions instanceof Map ? ((Map<?, ?>) positions).get(type) : null;
        if (pos instanceof Map) {
            answer.put("mainPosId", ((Map<?, ?>) pos).get("mainPosId"));
            answer.put("fallbackPosId", ((Map<?, ?>) pos).get("fallbackPosId"));
        }
        send(ex, 200, Json.write(answer));
    }

    private static void ip(HttpExchange ex) throws IOException {
        InetAddress addr = ex.getRemoteAddress().getAddress();
        String place = addr.isLoopbackAddress() ? "本机"
                : addr.isSiteLocalAddress() || addr.isLinkLocalAddress() ? "局域网" : null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ret", place != null ? "ok" : "unknown");
        answer.put("ip", addr.getHostAddress());
        answer.put("data", place != null ? List.of(place, place, place) : List.of());
        send(ex, 200, Json.write(answer));
    }

    /**
     * adpos.json from the working directory (the project root under Maven), else from the project root found
     * from this class's location (target/test-classes).
     */
    private static Path dataFile() throws IOException {
        Path path = Paths.get(DATA);
        if (Files.exists(path)) {
            return path;
        }
        try {
            Path classes = Paths.get(AdHandlers.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classes.getParent().getParent().resolve(DATA);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Just enough JSON for adpos.json and the answers: objects, arrays, strings (no \\u escapes), numbers,
     * true/false/null.
     */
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
                while (!next('}')) {
                    String key = (String) value();
                    next(':');
                    map.put(key, value());
                    next(',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (!next(']')) {
                    list.add(value());
                    next(',');
                }
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                while ((c = s.charAt(++i)) != '"') {
                    sb.append(c == '\\' ? s.charAt(++i) : c);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false")
                    ? (Object) Boolean.valueOf(word) : (Object) Double.valueOf(word);
        }

        private boolean next(char c) {
            skip();
            if (s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object o : (List<?>) v) {
                    sb.append(sb.length() > 1 ? "," : "").append(write(o));
                }
                return sb.append(']').toString();
            }
            if (v instanceof String) {
                return '"' + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            }
            if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
                return String.valueOf(((Double) v).longValue());
            }
            return String.valueOf(v);
        }
    }
}

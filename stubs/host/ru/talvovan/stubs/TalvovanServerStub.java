/*
 * Stand-in for the app's server, which can't be had here: a small working replacement of the three
 * community URLs (create, change the unique name, invite users) on the JDK's com.sun.net.httpserver,
 * listening on 127.0.0.1. It keeps the communities in memory and answers in the JSON shape that
 * CreateTalvovanCommunityActivity.parseResponse reads. Start: see README.md.
 */
package ru.talvovan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TalvovanServerStub {

    public static class Community {
        public int id;
        public int ownerId;
        public String minitel;
        public Map<String, String> fields = new LinkedHashMap<>();
        public byte[] photo;
        public String photoContentType;
        public int photoId = -1;
        public List<String> invitedUsers = new ArrayList<>();
    }

    private static final String[] TRANSLIT = {"a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o",
            "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    public final Map<Integer, Community> communities = new LinkedHashMap<>();
    private final HttpServer server;
    private int nextId = 1;
    private int nextPhotoId = 1;

    public TalvovanServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/community/create", exchange -> handle(exchange, this::create));
        server.createContext("/api/community/change_unique_name", exchange -> handle(exchange, this::changeUniqueName));
        server.createContext("/api/community/invite_users", exchange -> handle(exchange, this::inviteUsers));
        server.start();
    }

    /** The address to give the app as its "talvovan.server" setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Endpoint {
        String answer(int userId, Map<String, String> params, Map<String, byte[]> files, Map<String, String> fileTypes);
    }

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        String answer;
        try {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> fileTypes = new HashMap<>();
            if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files, fileTypes);
            } else {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            int userId = toInt(query.get("user_id"));
            synchronized (this) {
                answer = userId > 0 ? endpoint.answer(userId, params, files, fileTypes) : error("invalid user");
            }
        } catch (RuntimeException e) {
            answer = error("bad request: " + e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String create(int userId, Map<String, String> params, Map<String, byte[]> files, Map<String, String> fileTypes) {
        String title = params.getOrDefault("title", "").trim();
        if (title.isEmpty())
            return error("empty title");
        Community community = new Community();
        community.id = nextId++;
        community.ownerId = userId;
        community.fields.putAll(params);
        community.minitel = uniqueName(title, community.id);
        byte[] photo = files.get("photo");
        if (photo != null && photo.length > 0) {
            community.photo = photo;
            community.photoContentType = fileTypes.get("photo");
            community.photoId = nextPhotoId++;
        }
        communities.put(community.id, community);
        return companyAnswer(community, "");
    }

    private String changeUniqueName(int userId, Map<String, String> params, Map<String, byte[]> files, Map<String, String> fileTypes) {
        Community community = communities.get(toInt(params.get("community_id")));
        if (community == null)
            return error("unknown community");
        String name = params.getOrDefault("minitel", "").trim();
        if (name.isEmpty())
            return error("empty name");
        for (Community other : communities.values()) {
            if (other != community && other.minitel.equalsIgnoreCase(name))
                return error("name is taken");
        }
        community.minitel = name;
        return companyAnswer(community, "");
    }

    private String inviteUsers(int userId, Map<String, String> params, Map<String, byte[]> files, Map<String, String> fileTypes) {
        Community community = communities.get(toInt(params.get("community_id")));
        if (community == null)
            return error("unknown community");
        List<String> users = new ArrayList<>();
        for (String user : params.getOrDefault("users", "").split("[,;\\s]+")) {
            if (!user.isEmpty())
                users.add(user);
        }
        if (users.isEmpty())
            return error("no users to invite");
        community.invitedUsers.addAll(users);
        return companyAnswer(community, ", \"invited\": " + users.size());
    }

    /** The title in Latin letters and digits joined by "-"; the id is added when the name is taken. */
    private String uniqueName(String title, int id) {
        StringBuilder sb = new StringBuilder();
        for (char c : title.toLowerCase().toCharArray()) {
            if (c >= 'а' && c <= 'я')
                sb.append(TRANSLIT[c - 'а']);
            else if (c == 'ё')
                sb.append('e');
            else
                sb.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ? c : '-');
        }
        String name = sb.toString().replaceAll("-+", "-").replaceAll("^-|-$", "");
        if (name.isEmpty())
            name = "community";
        for (Community other : communities.values()) {
            if (other.minitel.equals(name))
                return name + "-" + id;
        }
        return name;
    }

    private static String companyAnswer(Community c, String extra) {
        return String.format("{\"error\": \"\", \"company\": {\"id\": %d, \"minitel\": %s, \"photo_id\": %s}%s}",
                c.id, quote(c.minitel), c.photoId > 0 ? String.valueOf(c.photoId) : "null", extra);
    }

    private static String error(String text) {
        return "{\"error\": " + quote(text) + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null)
            return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Splits the body at each delimiter, CRLF and "--boundary" (the first may open the body without
     * the CRLF). A part is its headers, an empty line and its content, which ends where the next
     * delimiter begins.
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files, Map<String, String> fileTypes) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream withLeadingCrlf = new ByteArrayOutputStream();
        withLeadingCrlf.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        withLeadingCrlf.writeBytes(body);
        body = withLeadingCrlf.toByteArray();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0 || body[partStart] == '-')
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = headerValue(headers, "name=\"");
            if (headers.contains("filename=\"")) {
                files.put(name, content);
                fileTypes.put(name, headers.replaceAll("(?s).*Content-Type: *([^\r\n]*).*", "$1"));
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        int i = headers.indexOf(key);
        return i < 0 ? "" : headers.substring(i + key.length(), headers.indexOf('"', i + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        TalvovanServerStub stub = new TalvovanServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server listening at " + stub.address() + " (run the app with -Dtalvovan.server=" + stub.address() + ")");
    }
}

/*
 * Stand-in for the media server that MediaSignalWrapper talks to over HTTP (the maker's server
 * cannot be had): a JDK HttpServer on 127.0.0.1 at an ephemeral port. It keeps, per room and
 * user, the tracks the user publishes (the a=track lines of the offer), makes a uri for each,
 * and answers every POST from the request and what it holds: the answer SDP names the tracks of
 * the subscribed uris, live rooms get a live url that audiences subscribe to by media type (it
 * carries the first publisher's tracks).
 * Error codes come from real rules: an expired token (after expireTokens) answers 40001, leaving
 * a room the user is not in answers 50002, a live url the server does not know answers 50006, a
 * body that is not a JSON object answers 50001.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaServer {
    private static final int OK = 10000;
    private static final int TOKEN_EXPIRED = 40001;
    private static final int PARAMETER_ERROR = 50001;
    private static final int NOT_IN_ROOM = 50002;
    private static final int NOT_EXIST_RESOURCES = 50006;
    private static final int LIVE_ROOM_TYPE = 2;

    private final HttpServer server;
    private final String url;

    /** Rooms by id: each user in the room with the tracks the user publishes, in offer order. */
    private final Map<String, Room> rooms = new HashMap<>();
    /** Live subscriptions by subscribing user: the live url of each, "" for a subscribe list. */
    private final Map<String, List<String>> subscriptions = new HashMap<>();
    private final Map<String, JSONObject> mcuConfigs = new HashMap<>();
    private final List<Object[]> received = new ArrayList<>();
    private final Set<String> seenTokens = new HashSet<>();
    private final Set<String> expiredTokens = new HashSet<>();
    private String clusterId;

    private static class Room {
        final boolean live;
        final Map<String, List<Track>> users = new LinkedHashMap<>();

        Room(boolean live) {
            this.live = live;
        }
    }

    private static class Track {
        final String roomId;
        final String userId;
        final String streamId;
        final String kind;
        final String uri;
        /** The last resolutionInfo entry of a video stream, as the client sent it. */
        JSONArray resolution;

        Track(String roomId, String userId, String streamId, String kind, String uri) {
            this.roomId = roomId;
            this.userId = userId;
            this.streamId = streamId;
            this.kind = kind;
            this.uri = uri;
        }
    }

    private MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::serve);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static MediaServer start() {
        try {
            MediaServer mediaServer = new MediaServer();
            mediaServer.server.start();
            return mediaServer;
        } catch (IOException e) {
            throw new IllegalStateException("media server cannot start", e);
        }
    }

    /** The base address, e.g. "http://127.0.0.1:PORT". */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The bodies received under path (e.g. "/exchange"), oldest first. Each is the JSON body with
     * the request headers added under "headers" as an object keyed by the lower-cased header
     * name ("roomid", "userid", "token", ...). A body that is not a JSON object is under "raw".
     */
    public synchronized List<JSONObject> requests(String path) {
        List<JSONObject> list = new ArrayList<>();
        for (Object[] entry : received) {
            if (entry[0].equals(path)) {
                list.add((JSONObject) entry[1]);
            }
        }
        return list;
    }

    /** Expires every token seen so far: a later request with one answers 40001. */
    public synchronized void expireTokens() {
        expiredTokens.addAll(seenTokens);
    }

    /** When set, successful /exchange and /broadcast/subscribe answers carry this clusterId. */
    public synchronized void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String text = read(exchange.getRequestBody());
            JSONObject answer = null;
            int status = 200;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                answer = answer(path, exchange, text);
                if (answer == null) {
                    status = 404;
                }
            }
            byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The answer to a POST, or null for a path this server does not serve. */
    private synchronized JSONObject answer(String path, HttpExchange exchange, String text) {
        try {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
            }
            JSONObject body;
            try {
                body = new JSONObject(text);
            } catch (JSONException e) {
                body = null;
            }
            JSONObject record = body != null ? new JSONObject(text) : new JSONObject().put("raw", text);
            record.put("headers", headers);
            received.add(new Object[] {path, record});

            String token = headers.optString("token", body != null ? body.optString("token", "") : "");
            if (!token.isEmpty()) {
                seenTokens.add(token);
            }
            if (!isServed(path)) {
                return null;
            }
            if (expiredTokens.contains(token)) {
                return result(TOKEN_EXPIRED);
            }
            if (body == null) {
                return result(PARAMETER_ERROR);
            }
            String roomId = headers.optString("roomid");
            String userId = headers.optString("userid");
            switch (path) {
                case "/exchange":
                    return exchange(roomId, userId, headers.optInt("roomtype"), body);
                case "/exit":
                    return exit(roomId, userId);
                case "/server/resolution/change":
                    return changeResolution(roomId, userId, body);
                case "/broadcast/subscribe":
                    return subscribeLive(userId, body);
                case "/broadcast/exit":
                    return exitLive(userId, body);
                default: // "/server/mcu/config"
                    mcuConfigs.put(roomId, body);
                    return result(OK);
            }
        } catch (JSONException | RuntimeException e) {
            return result(PARAMETER_ERROR);
        }
    }

    private static boolean isServed(String path) {
        switch (path) {
            case "/exchange":
            case "/exit":
            case "/server/resolution/change":
            case "/broadcast/subscribe":
            case "/broadcast/exit":
            case "/server/mcu/config":
                return true;
            default:
                return false;
        }
    }

    /**
     * The remote side: another member publishes an audio and a video track (stream
     * "userId_tag") as its own exchange would. Answers their media resources.
     */
    public synchronized JSONArray publish(String roomId, String userId, String tag, boolean live) {
        String streamId = userId + "_" + tag;
        try {
            JSONObject offer = new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp",
                    "v=0\na=track:audio " + streamId + " " + streamId + "-a\na=track:video " + streamId + " " + streamId + "-v"));
            return exchange(roomId, userId, live ? LIVE_ROOM_TYPE : 0, offer).getJSONArray("publishList");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Publishes the offer's tracks as the user's whole set and answers the subscribed tracks. */
    private JSONObject exchange(String roomId, String userId, int roomType, JSONObject body)
            throws JSONException {
        if (roomId.isEmpty() || userId.isEmpty()) {
            return result(PARAMETER_ERROR);
        }
        Room room = rooms.get(roomId);
        if (room == null) {
            // The first exchange in a room sets its type.
            room = new Room(roomType == LIVE_ROOM_TYPE);
            rooms.put(roomId, room);
        }
        List<Track> old = room.users.get(userId);
        List<Track> published = new ArrayList<>();
        for (String line : body.getJSONObject("sdp").getString("sdp").split("\n")) {
            if (!line.startsWith("a=track:")) {
                continue;
            }
            String[] parts = line.substring("a=track:".length()).trim().split(" ");
            String kind = parts[0];
            String streamId = parts[1];
            String uri = url + "/rtc/" + roomId + "/" + streamId + "/" + kind;
            if (find(published, uri) != null) {
                continue;
            }
            Track track = old == null ? null : find(old, uri);
            published.add(track != null ? track : new Track(roomId, userId, streamId, kind, uri));
        }
        room.users.put(userId, published);
        recordResolution(published, body.optJSONObject("resolutionInfo"));

        JSONObject answer = result(OK)
                .put("sdp", new JSONObject().put("type", "answer")
                        .put("sdp", answerSdp(known(body.optJSONArray("subscribeList")))))
                .put("publishList", resources(published));
        if (room.live) {
            answer.put("urls", new JSONObject().put("liveUrl", liveUrl(roomId)));
        }
        if (clusterId != null) {
            answer.put("clusterId", clusterId);
        }
        return answer;
    }

    private JSONObject exit(String roomId, String userId) {
        Room room = rooms.get(roomId);
        if (room == null || room.users.remove(userId) == null) {
            return result(NOT_IN_ROOM);
        }
        if (room.users.isEmpty()) {
            rooms.remove(roomId);
        }
        return result(OK);
    }

    private JSONObject changeResolution(String roomId, String userId, JSONObject body) {
        Room room = rooms.get(roomId);
        List<Track> published = room == null ? null : room.users.get(userId);
        if (published == null) {
            return result(NOT_IN_ROOM);
        }
        recordResolution(published, body.optJSONObject("resolutionInfo"));
        return result(OK);
    }

    /**
     * A live url names the tracks of a media type of the room's first user with tracks (one
     * user's streams); a subscribe list names its uris.
     */
    private JSONObject subscribeLive(String userId, JSONObject body) throws JSONException {
        String liveUrl = body.optString("liveUrl");
        List<Track> tracks;
        String roomId;
        if (!liveUrl.isEmpty()) {
            roomId = liveUrl.startsWith(url + "/live/") ? liveUrl.substring((url + "/live/").length()) : "";
            Room room = rooms.get(roomId);
            if (room == null || !room.live) {
                return result(NOT_EXIST_RESOURCES);
            }
            // mediaType 0 is audio, 1 video, 2 both.
            int mediaType = body.optInt("mediaType", 2);
            tracks = new ArrayList<>();
            for (List<Track> published : room.users.values()) {
                for (Track track : published) {
                    if (mediaType == 2 || (mediaType == 0) == track.kind.equals("audio")) {
                        tracks.add(track);
                    }
                }
                if (!published.isEmpty()) {
                    break;
                }
            }
        } else {
            tracks = known(body.optJSONArray("subscribeList"));
            roomId = tracks.isEmpty() ? "" : tracks.get(0).roomId;
        }
        subscriptions.computeIfAbsent(userId, id -> new ArrayList<>()).add(liveUrl);

        JSONArray mcuPublishList = new JSONArray();
        for (Track track : tracks) {
            mcuPublishList.put(resource(track));
        }
        JSONObject answer = result(OK)
                .put("sdp", new JSONObject().put("type", "answer").put("sdp", answerSdp(tracks)))
                .put("mcuPublishList", mcuPublishList)
                .put("roomId", roomId);
        if (clusterId != null) {
            answer.put("clusterId", clusterId);
        }
        return answer;
    }

    /** Ends the user's live subscriptions: the one of the given live url, or all without one. */
    private JSONObject exitLive(String userId, JSONObject body) {
        String liveUrl = body.optString("liveUrl");
        List<String> list = subscriptions.get(userId);
        boolean ended = false;
        if (list != null) {
            for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
                String subscribed = it.next();
                if (liveUrl.isEmpty() || liveUrl.equals(subscribed)) {
                    it.remove();
                    ended = true;
                }
            }
        }
        return result(ended ? OK : NOT_IN_ROOM);
    }

    /** Records {streamId: [{simulcast, resolution}]} on the named video streams. */
    private static void recordResolution(List<Track> published, JSONObject resolutionInfo) {
        if (resolutionInfo == null) {
            return;
        }
        for (Track track : published) {
            JSONArray resolution = resolutionInfo.optJSONArray(track.streamId);
            if (resolution != null && track.kind.equals("video")) {
                track.resolution = resolution;
            }
        }
    }

    /** The published tracks of the subscribe list's uris; unknown uris are left out. */
    private List<Track> known(JSONArray subscribeList) {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; subscribeList != null && i < subscribeList.length(); i++) {
            JSONObject entry = subscribeList.optJSONObject(i);
            String uri = entry == null ? "" : entry.optString("uri");
            for (Room room : rooms.values()) {
                for (List<Track> published : room.users.values()) {
                    Track track = find(published, uri);
                    if (track != null && !tracks.contains(track)) {
                        tracks.add(track);
                    }
                }
            }
        }
        return tracks;
    }

    private static Track find(List<Track> tracks, String uri) {
        for (Track track : tracks) {
            if (track.uri.equals(uri)) {
                return track;
            }
        }
        return null;
    }

    private static String answerSdp(List<Track> tracks) {
        StringBuilder sdp = new StringBuilder("v=0");
        for (Track track : tracks) {
            sdp.append("\na=track:").append(track.kind).append(' ').append(track.streamId)
                    .append(' ').append(track.streamId).append('_').append(track.kind);
        }
        return sdp.toString();
    }

    private static JSONArray resources(List<Track> tracks) throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(resource(track));
        }
        return array;
    }

    /** A media resource (sdp.md); the tag is given when the stream id is "<publisher>_<tag>". */
    private static JSONObject resource(Track track) throws JSONException {
        JSONObject resource = new JSONObject()
                .put("msid", track.streamId)
                .put("mediaType", track.kind.equals("audio") ? 0 : 1)
                .put("uri", track.uri);
        if (track.streamId.startsWith(track.userId + "_")) {
            resource.put("tag", track.streamId.substring(track.userId.length() + 1));
        }
        return resource;
    }

    private String liveUrl(String roomId) {
        return url + "/live/" + roomId;
    }

    private static JSONObject result(int code) {
        try {
            return new JSONObject().put("resultCode", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

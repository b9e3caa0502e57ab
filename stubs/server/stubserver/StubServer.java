// Stand-in for the app's two servers, which can't be had here (own code, written from the app's
// calls): the mobile API (/mobileapi/NAME/key:value/...) as a small working replacement that
// computes every answer from the request, stubs/data.json and what earlier requests stored; the
// MyVoiceNation sign-in service (/mvnApi/apicall/) as a plain stand-in; a placeholder image for
// media paths and plain pages for the ad, poll and privacy addresses it hands out.
// It listens on 127.0.0.1 port 80; stubs/hosts points the app's host names there.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every HTTP path through handle: mobile API paths go to api, which builds a JSON reply of
 * named sections from data.json plus the bookmarks, events and tips gathered since start. Sign-in
 * posts go to signIn, which decrypts the message, runs one account call and may add users or tips.
 * Media paths get the placeholder image, and any other path gets a page echoing it. api and signIn
 * are synchronized on the one instance, so mData, mEvents, mBookmarks and mTokens change only one
 * request at a time. Nothing is written back to disk, so every change ends with the JVM.
 */
public class StubServer {
    /**
     * Base of the share, ad and place addresses written into replies; requests to them fall
     * through to handle's plain page branch.
     */
    private static final String HOST = "http://m.sample-places.example";
    /**
     * Prefix of every photo and avatar address; its path starts with /m/, so handle answers each
     * of them with the placeholder PNG.
     */
    private static final String MEDIA = "http://media.sample-places.example/m/";

    /**
     * Parsed data.json, which changes while running: register appends accounts to its users array
     * and quicktip adds tips into its place objects, so every later read sees them.
     */
    private final JSONObject mData;
    /**
     * Activity feed, seeded from data.json's events and appended by addBookmark and quicktip in
     * arrival order.
     */
    private final List<JSONObject> mEvents = new ArrayList<JSONObject>();
    /**
     * User id to (place objid to bookmark time); the LinkedHashMap keeps first-bookmark order, and
     * bookmarking a place again replaces its time without moving it.
     */
    private final Map<String, Map<String, String>> mBookmarks = new HashMap<String, Map<String, String>>();
    /**
     * Session token to account, filled by session and read by quicktip; never emptied, so tokens
     * last until the JVM ends.
     */
    private final Map<String, JSONObject> mTokens = new HashMap<String, JSONObject>();
    private final byte[] mImage;

    /**
     * A missing file, or JSON without an events array, throws here, and start passes that on
     * before any port is bound.
     */
    private StubServer(String dir) throws Exception {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dir, "data.json")), "UTF-8"));
        mImage = Files.readAllBytes(Paths.get(dir, "placeholder.png"));
        JSONArray events = mData.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            mEvents.add(events.getJSONObject(i));
        }
    }

    /** Starts the server once per JVM; a port already bound by an earlier start is taken as running. */
    public static synchronized void start() throws Exception {
        // A system property rather than a static field marks the server as running, so a copy of
        // this class in another class loader still sees it.
        if (System.getProperty("stubserver.running") != null) {
            return;
        }
        // stubserver.dir defaults to the relative folder stubs, resolved against the working
        // directory.
        final StubServer stub = new StubServer(System.getProperty("stubserver.dir", "stubs"));
        try {
            // Only a BindException is caught below; any other failure leaves the property unset,
            // so a later start tries again.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            // Daemon threads let the JVM exit without stopping the server; the cached pool serves
            // requests in parallel, which is why api and signIn are synchronized.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", exchange -> stub.handle(exchange));
            server.start();
        } catch (BindException alreadyRunning) {
            // bound by this JVM's earlier start from another class loader
        }
        System.setProperty("stubserver.running", "true");
    }

    /**
     * Builds the whole body in memory first so its exact length can go out with the headers; any
     * exception while building becomes a 500 whose body is the exception's text.
     */
    private void handle(HttpExchange exchange) throws IOException {
        // The raw path keeps percent-escapes, so an encoded slash stays inside its value when api
        // splits on '/'.
        String path = exchange.getRequestURI().getRawPath();
        byte[] body;
        String type = "application/json";
        int status = 200;
        try {
            if (path.startsWith("/mobileapi/")) {
                body = api(path).toString().getBytes("UTF-8");
            } else if (path.startsWith("/mvnApi/apicall")) {
                body = signIn(read(exchange.getRequestBody())).toString().getBytes("UTF-8");
            } else if (path.startsWith("/m/")) {
                body = mImage;
                type = "image/png";
            } else {
                // Ad, poll, privacy and share addresses land here and get an HTML page that only
                // echoes the path.
                body = ("<html><body><p>" + path + "</p></body></html>").getBytes("UTF-8");
                type = "text/html";
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes("UTF-8");
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Copies the stream until read reports its end and decodes the whole body as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    // ---------------------------------------------------------------- mobile API

    private synchronized JSONObject api(String path) throws Exception {
        // The path has the shape NAME/key:value/...: for example search/find:pizza/page:2 gives
        // name search and q {find=pizza, page=2}. A segment without a colon or starting with one
        // is dropped, and a repeated key keeps its last value.
        String[] parts = path.substring("/mobileapi/".length()).split("/");
        String name = parts[0];
        Map<String, String> q = new HashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            if (colon > 0) {
                // URLDecoder turns a bare '+' into a space; only a '+' that arrived as %2B
                // survives decoding and then becomes '/', so a%2Bb reads as a/b.
                q.put(parts[i].substring(0, colon),
                        URLDecoder.decode(parts[i].substring(colon + 1), "ISO-8859-1").replace("+", "/"));
            }
        }
        // Null unless both lat and lng are given; a non-numeric value throws
        // NumberFormatException, which handle answers with a 500.
        double[] here = point(q.get("lat"), q.get("lng"));
        // Every reply starts with status 1 and an empty sections array that section appends to; an
        // unknown name sets status 0 but keeps the same shape.
        JSONObject reply = new JSONObject().put("status", 1).put("name", name).put("sections", new JSONArray());
        if (name.equals("markets")) {
            JSONArray markets = mData.getJSONArray("markets");
            JSONArray closest = new JSONArray();
            double best = Double.MAX_VALUE;
            // Linear scan for the single nearest market. With no position or no markets, closest
            // stays empty; on a tie the earlier market wins, because only a strictly smaller
            // distance replaces it.
            for (int i = 0; here != null && i < markets.length(); i++) {
                JSONObject m = markets.getJSONObject(i);
                double d = miles(here, m.getDouble("latitude"), m.getDouble("longitude"));
                if (d < best) {
                    best = d;
                    closest = new JSONArray().put(m);
                }
            }
            section(reply, "markets", markets, 1, markets.length());
            section(reply, "closestMarket", closest, 1, closest.length());
        } else if (name.equals("search")) {
            search(reply, q, here);
        } else if (name.equals("locationDetails")) {
            details(reply, q.get("location"), q.get("user"), here);
        } else if (name.equals("addBookmark") || name.equals("removeBookmark")) {
            // computeIfAbsent creates the user's map even on removeBookmark, and a missing user
            // parameter keys it under null, which HashMap allows.
            Map<String, String> marks = mBookmarks.computeIfAbsent(q.get("user"), k -> new LinkedHashMap<String, String>());
            if (name.equals("addBookmark")) {
                String now = now();
                // Bookmarking again refreshes the date and logs another event; removing only drops
                // the map entry, so earlier bookmark events stay in the feed.
                marks.put(q.get("location"), now);
                mEvents.add(new JSONObject().put("user", q.get("user")).put("place", q.get("location"))
                        .put("type", "bookmarked").put("date", now));
            } else {
                marks.remove(q.get("location"));
            }
            // Both calls answer result true whether or not the location exists or was bookmarked.
            section(reply, "searchResults", new JSONArray().put(new JSONObject().put("result", "true")), 1, 1);
        } else if (name.equals("activities")) {
            activities(reply, q, here);
        } else if (name.equals("suggestWhat") || name.equals("suggestWhere")) {
            boolean what = name.equals("suggestWhat");
            // A missing k defaults to the empty string, which every word contains, so then every
            // title, type, cuisine or place name is suggested.
            String k = q.getOrDefault("k", "").toLowerCase(Locale.US);
            // The case-insensitive TreeSet sorts the suggestions and merges entries that differ
            // only in case, keeping the first one seen.
            TreeSet<String> found = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (JSONObject p : places()) {
                List<String> words = new ArrayList<String>();
                if (what) {
                    words.add(p.getString("title"));
                    addAll(words, p.getJSONArray("locationtype"));
                    addAll(words, p.getJSONArray("cuisine"));
                } else {
                    words.add(p.getString("city") + ", " + p.getString("state"));
                    words.add(p.getString("region"));
                }
                for (String w : words) {
                    if (w.toLowerCase(Locale.US).contains(k)) {
                        found.add(w);
                    }
                }
            }
            JSONArray list = new JSONArray(found);
            section(reply, what ? "what" : "where", list, 1, list.length());
        } else {
            reply.put("status", 0);
        }
        return reply;
    }

    /**
     * Two modes. bestofvp lists one market's places, optionally one section, with sponsored ones
     * split out as featured. Otherwise every word of find must occur in the place's text, and
     * where, if given, must equal its city and state or its region. Results are then sorted by
     * distance, paged and followed by an ad address.
     */
    private void search(JSONObject reply, Map<String, String> q, double[] here) throws Exception {
        // Paging example: page 2 with limit 20 takes results 20 through 39; a page past the end
        // gives an empty data array.
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        // If s_lat comes without s_lng, point gives null, so results fall back to title order and
        // carry no distance.
        double[] near = q.containsKey("s_lat") ? point(q.get("s_lat"), q.get("s_lng")) : here;
        List<JSONObject> results = new ArrayList<JSONObject>();
        if ("bestofvp".equals(q.get("type"))) {
            String section = q.get("section");
            JSONArray featured = new JSONArray();
            for (JSONObject p : places()) {
                if (p.getString("market").equals(q.get("citycode"))
                        && (section == null || section.equals(p.getString("section")))) {
                    // Sponsored places go only to featuredResults, measured from the user's
                    // position rather than from near, and count in neither the paged results nor
                    // their total.
                    if (p.optBoolean("sponsored")) {
                        featured.put(place(p, here));
                    } else {
                        results.add(p);
                    }
                }
            }
            // Featured places are sent on page 1 only, so later pages don't repeat them.
            if (page == 1) {
                section(reply, "featuredResults", featured, 1, featured.length());
            }
        } else {
            // Splitting an empty or blank find yields one empty word, which every text contains,
            // so no find matches all places; leading spaces likewise add an empty first word.
            String[] words = q.getOrDefault("find", "").toLowerCase(Locale.US).split("\\s+");
            String where = q.get("where");
            for (JSONObject p : places()) {
                String text = (p.getString("title") + " " + p.getJSONArray("locationtype").join(" ") + " "
                        + p.getJSONArray("cuisine").join(" ") + " " + p.getString("description")).toLowerCase(Locale.US);
                boolean match = where == null || where.equalsIgnoreCase(p.getString("city") + ", " + p.getString("state"))
                        || where.equalsIgnoreCase(p.getString("region"));
                for (String w : words) {
                    match &= text.contains(w);
                }
                if (match) {
                    results.add(p);
                }
            }
        }
        sortByDistance(results, near);
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(results.size(), page * limit); i++) {
            out.put(place(results.get(i), near));
        }
        // section sets total to the size of this page, so it is overwritten with the number of all
        // matches; perPage is the limit, giving offset (page - 1) × limit.
        JSONObject s = section(reply, "searchResults", out, page, limit);
        s.put("total", results.size());
        // A missing citycode is written into the address as the text null.
        section(reply, "OASUrl", new JSONArray().put(new JSONObject().put("oas_url",
                HOST + "/ads/oas?citycode=" + q.get("citycode") + "&page=" + page)), 1, 1);
    }

    /**
     * Assembles one place's full record for the user: the place itself, reviews with reviewer
     * names, quick tips, a bookmark flag and awards. An unknown objid yields one empty solr
     * section and nothing else.
     */
    private void details(JSONObject reply, String objid, String user, double[] here) throws Exception {
        JSONObject p = find(objid);
        if (p == null) {
            section(reply, "solr", new JSONArray(), 1, 0);
            return;
        }
        JSONArray reviews = new JSONArray();
        JSONArray given = p.optJSONArray("reviews");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject r = given.getJSONObject(i);
            // Reviewers missing from users come back from user as Anonymous.
            JSONObject u = user(r.getString("user"));
            reviews.put(new JSONObject()
                    .put("PlacesReview", new JSONObject().put("Rating", String.valueOf(r.getInt("rating"))).put("Review", r.getString("review")))
                    .put("User", new JSONObject().put("username", u.getString("username")).put("avatar_asset", MEDIA + "u" + u.getString("id") + ".png")));
        }
        JSONArray tips = new JSONArray();
        JSONArray givenTips = p.optJSONArray("tips");
        for (int i = 0; givenTips != null && i < givenTips.length(); i++) {
            JSONObject t = givenTips.getJSONObject(i);
            // Tips added through quicktip carry a username directly, while seeded tips carry a
            // user id that is looked up; every tip gets the same avatar address.
            JSONObject u = t.has("username") ? t : user(t.getString("user"));
            tips.put(new JSONObject().put("tip", t.getString("tip")).put("user",
                    new JSONObject().put("username", u.getString("username")).put("avatar_asset", MEDIA + "u.png")));
        }
        JSONArray awards = new JSONArray();
        JSONObject full = place(p, here);
        // medium must be present, since getString throws without it. A bestofvp place gets one
        // award from its own award fields; otherwise bestofawards and bestofyears are read as
        // parallel arrays, index i of each forming one award.
        if (p.getString("medium").equals("bestofvp")) {
            awards.put(award(p.getString("award"), p, p.getString("award_year"), full));
        } else if (p.has("bestofawards")) {
            for (int i = 0; i < p.getJSONArray("bestofawards").length(); i++) {
                awards.put(award(p.getJSONArray("bestofawards").getString(i), p,
                        String.valueOf(p.getJSONArray("bestofyears").getInt(i)), full));
            }
        }
        // containsKey is checked first because get gives null for a user with no bookmarks.
        boolean marked = mBookmarks.containsKey(user) && mBookmarks.get(user).containsKey(objid);
        section(reply, "solr", new JSONArray().put(full), 1, 1);
        section(reply, "userreviews", reviews, 1, reviews.length());
        section(reply, "quicktips", tips, 1, tips.length());
        section(reply, "isBookmarked", new JSONArray().put(new JSONObject().put("result", String.valueOf(marked))), 1, 1);
        section(reply, "awards", awards, 1, awards.length());
    }

    /**
     * Image and shareLink are taken from the prepared place, so they carry the generated photo and
     * share addresses.
     */
    private static JSONObject award(String name, JSONObject p, String year, JSONObject full) throws Exception {
        return new JSONObject().put("BestOfAward", new JSONObject().put("Award", name)
                .put("Description", p.getString("description")).put("Image", full.getString("photoURL"))
                .put("Year", new JSONObject().put("Year", year)).put("shareLink", full.getString("shareLink")));
    }

    /**
     * Rows are either the user's current bookmarks (bookmarks:1), each dated when it was
     * bookmarked, or the event feed filtered to the user (all users when none is given). They are
     * sorted by name, distance or date, paged, and each is joined with its place and its user's
     * name.
     */
    private void activities(JSONObject reply, Map<String, String> q, final double[] here) throws Exception {
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        String user = q.get("user");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if ("1".equals(q.get("bookmarks"))) {
            Map<String, String> marks = mBookmarks.getOrDefault(user, Collections.<String, String>emptyMap());
            for (Map.Entry<String, String> mark : marks.entrySet()) {
                rows.add(new JSONObject().put("user", user).put("place", mark.getKey()).put("type", "bookmarked").put("date", mark.getValue()));
            }
        } else {
            for (JSONObject e : mEvents) {
                if (user == null || user.equals(e.getString("user"))) {
                    rows.add(e);
                }
            }
        }
        Collections.reverse(rows); // among equal dates the later one comes first
        final String sort = q.getOrDefault("sort", "date");
        // Collections.sort is stable, so the reversal above decides the order of rows whose keys
        // tie. Date strings compare correctly as text because now() writes them zero-padded from
        // year down to second. A distance sort without a position falls back to newest first.
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                try {
                    JSONObject pa = find(a.getString("place")), pb = find(b.getString("place"));
                    if (sort.equals("name")) {
                        return pa.getString("title").compareToIgnoreCase(pb.getString("title"));
                    } else if (sort.equals("distance") && here != null) {
                        return Double.compare(miles(here, pa.getDouble("latitude"), pa.getDouble("longitude")),
                                miles(here, pb.getDouble("latitude"), pb.getDouble("longitude")));
                    }
                    return b.getString("date").compareTo(a.getString("date"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(rows.size(), page * limit); i++) {
            JSONObject e = rows.get(i);
            JSONObject p = find(e.getString("place"));
            // Distance strings stay empty without a position; otherwise 3.1 miles gives 3.10 mi
            // and 4.99 km, since 3.1 × 1.609344 = 4.989.
            String miles = "", km = "";
            if (here != null) {
                double d = miles(here, p.getDouble("latitude"), p.getDouble("longitude"));
                miles = String.format(Locale.US, "%.2f mi", d);
                km = String.format(Locale.US, "%.2f km", d * 1.609344);
            }
            out.put(new JSONObject()
                    .put("places", new JSONObject().put("id", p.getString("objid")).put("name", p.getString("title"))
                            .put("distance", new JSONObject().put("miles", miles).put("kilometers", km)))
                    .put("events", new JSONObject().put("type", e.getString("type")).put("date", e.getString("date")))
                    .put("users", new JSONObject().put("first_name", user(e.getString("user")).getString("username"))));
        }
        // The total is replaced with the count of all rows, not just this page.
        section(reply, "activities", out, page, limit).put("total", rows.size());
        section(reply, "OASUrl", new JSONArray().put(new JSONObject().put("oas_url", HOST + "/ads/oas?page=activities")), 1, 1);
    }

    /** The place as the app reads it, with its distance from the given point. */
    private static JSONObject place(JSONObject p, double[] from) throws Exception {
        // Copying through toString gives a separate object, so the additions and removals below
        // leave mData untouched; reviews and tips are dropped because details sends them in their
        // own sections.
        JSONObject out = new JSONObject(p.toString());
        String objid = p.getString("objid");
        String photo = MEDIA + objid + ".jpg";
        out.put("place", p.getString("title")).put("photoURL_mobile", photo).put("photoURL", photo)
                .put("image", new JSONArray().put(photo))
                .put("shareLink", HOST + "/place/" + objid).put("oas_url", HOST + "/ads/oas?place=" + objid)
                .put("feature_globally", p.optBoolean("sponsored")).put("feature_in_section", false);
        JSONObject distance = new JSONObject();
        // Without a point, distance is an empty object rather than absent.
        if (from != null) {
            distance.put("miles", miles(from, p.getDouble("latitude"), p.getDouble("longitude")));
        }
        out.put("distance", distance);
        out.remove("reviews");
        out.remove("tips");
        return out;
    }

    /**
     * offset is (page - 1) × perPage, so page 3 at 20 per page gives 40; total is this section's
     * own data length.
     */
    private static JSONObject section(JSONObject reply, String name, JSONArray data, int page, int perPage) throws Exception {
        JSONObject s = new JSONObject().put("name", name).put("data", data).put("total", data.length())
                .put("offset", (page - 1) * perPage).put("perPage", perPage);
        reply.getJSONArray("sections").put(s);
        return s;
    }

    /**
     * Builds a new list each call, but over the live place objects, so quicktip's changes show in
     * later reads.
     */
    private List<JSONObject> places() throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray all = mData.getJSONArray("places");
        for (int i = 0; i < all.length(); i++) {
            list.add(all.getJSONObject(i));
        }
        return list;
    }

    /**
     * Linear search that returns the first place with this objid, or null.
     */
    private JSONObject find(String objid) throws Exception {
        for (JSONObject p : places()) {
            if (p.getString("objid").equals(objid)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Falls back to an Anonymous record carrying the given id, so callers never get null;
     * String.valueOf turns a null id into the text null.
     */
    private JSONObject user(String id) throws Exception {
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(id)) {
                return users.getJSONObject(i);
            }
        }
        return new JSONObject().put("id", String.valueOf(id)).put("username", "Anonymous");
    }

    private static void addAll(List<String> words, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            words.add(array.getString(i));
        }
    }

    private static double[] point(String lat, String lng) {
        return lat == null || lng == null ? null : new double[] { Double.parseDouble(lat), Double.parseDouble(lng) };
    }

    /**
     * Nearest first from the given point; without a point, by title ignoring case.
     */
    private static void sortByDistance(List<JSONObject> places, final double[] from) {
        Collections.sort(places, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                try {
                    if (from == null) {
                        return a.getString("title").compareToIgnoreCase(b.getString("title"));
                    }
                    return Double.compare(miles(from, a.getDouble("latitude"), a.getDouble("longitude")),
                            miles(from, b.getDouble("latitude"), b.getDouble("longitude")));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Great-circle distance in miles. */
    static double miles(double[] from, double lat, double lng) {
        // Haversine formula on a sphere of radius 3958.8 miles; two points one degree of latitude
        // apart give 3958.8 × π / 180 ≈ 69.09 miles.
        double dLat = Math.toRadians(lat - from[0]), dLng = Math.toRadians(lng - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from[0]))
                * Math.cos(Math.toRadians(lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String now() {
        // Local time, zero-padded so that the strings sort in time order; SimpleDateFormat isn't
        // thread-safe, and a new one per call shares nothing between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ---------------------------------------------------------------- sign-in service

    private synchronized JSONObject signIn(String form) throws Exception {
        // The form carries app_id and message. message is the Base64 of a Triple DES (CBC, zero
        // IV) encryption of a JSON object whose request field is a call name plus a query string,
        // such as login?user=a%40b.c&password=x. The key comes from the app's secret in
        // data.json's apps object.
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        // optString with a null default gives null for an unknown or missing app_id; the error
        // goes back as JSON with HTTP 200, not a 500.
        String secret = mData.getJSONObject("apps").optString(fields.get("app_id"), null);
        if (secret == null) {
            return error("Unknown application");
        }
        StringBuilder hex = new StringBuilder();
        // SHA-1 gives 20 bytes, that is 40 lowercase hex characters; the ASCII bytes of the first
        // 24 of them form the 24-byte key.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(secret.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex.substring(0, 24).getBytes("UTF-8"), "DESede"),
                new IvParameterSpec(new byte[8]));
        // Bad Base64, a wrong key, bad padding or a missing message all throw here, which handle
        // answers with a 500.
        JSONObject message = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(fields.get("message"))), "UTF-8"));
        String request = message.getString("request");
        int mark = request.indexOf('?');
        String call = mark < 0 ? request : request.substring(0, mark);
        Map<String, String> q = new HashMap<String, String>();
        // A request without '?' parses as an empty query and has no parameters.
        for (String pair : (mark < 0 ? "" : request.substring(mark + 1)).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONArray users = mData.getJSONArray("users");
        JSONObject account = null;
        // user takes precedence over email; the loop compares ignoring case and keeps the last
        // matching account.
        String email = q.containsKey("user") ? q.get("user") : q.get("email");
        for (int i = 0; email != null && i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                account = users.getJSONObject(i);
            }
        }
        if (call.equals("login")) {
            if (account == null) {
                return error("No account for " + email);
            }
            return account.getString("password").equals(q.get("password")) ? session(account) : error("Wrong password");
        } else if (call.equals("register")) {
            if (account != null) {
                return error(email + " is already registered");
            }
            // The duplicate check runs first, so an e-mail that is already registered gets that
            // error even when the password is empty.
            if (email == null || !email.contains("@") || q.getOrDefault("password", "").isEmpty()) {
                return error("An e-mail and a password are needed");
            }
            // New ids continue from 101 plus the current user count, so three users give id 104;
            // the username is the part of the e-mail before '@'.
            account = new JSONObject().put("id", String.valueOf(101 + users.length())).put("email", email)
                    .put("password", q.get("password")).put("username", email.substring(0, email.indexOf('@')))
                    .put("created_ts", now());
            // Stored in mData, so later logins and user lookups for reviews and activity names
            // find the account.
            users.put(account);
            return session(account);
        } else if (call.equals("resetpassword")) {
            return account == null ? error("No account for " + email) : new JSONObject().put("status", "OK");
        } else if (call.equals("quicktip")) {
            // The token is read from the decrypted message, not from the query string; an unknown
            // or missing token counts as not signed in.
            JSONObject user = mTokens.get(message.optString("token"));
            JSONObject p = find(q.get("location"));
            if (user == null) {
                return error("Please sign in first");
            }
            if (p == null || q.getOrDefault("tip", "").isEmpty()) {
                return error("Unknown place or empty tip");
            }
            if (!p.has("tips")) {
                p.put("tips", new JSONArray());
            }
            // Stored tips carry username instead of user, and details reads that directly.
            p.getJSONArray("tips").put(new JSONObject().put("tip", q.get("tip")).put("username", user.getString("username")));
            mEvents.add(new JSONObject().put("user", user.getString("id")).put("place", p.getString("objid"))
                    .put("type", "added a tip").put("date", now()));
            return new JSONObject().put("status", "OK");
        } else if (call.equals("fblogin") || call.equals("g+login")) {
            return error("Facebook and Google+ sign-in are not available");
        }
        return error("Unknown request " + call);
    }

    /**
     * Each sign-in issues a new random token without revoking earlier ones, so one account may
     * hold several.
     */
    private JSONObject session(JSONObject account) throws Exception {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, account);
        return new JSONObject().put("status", "OK").put("token", token).put("user", new JSONObject()
                .put("id", account.getString("id")).put("username", account.getString("username"))
                .put("avatar_asset", MEDIA + "u" + account.getString("id") + ".png")
                .put("created_ts", account.getString("created_ts")));
    }

    /**
     * Errors go out with status ERROR inside the JSON and HTTP 200 from handle.
     */
    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("status", "ERROR").put("error", message);
    }
}

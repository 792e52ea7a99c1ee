/*
 * Stand-in for Firebase Realtime Database: a small in-process tree (nested maps) shared by every
 * reference in the process. Value listeners are called on the main thread with the current value when
 * added and after each write that changes the value at their path. When the system property
 * firebase.database.seed names a server data file, the tree starts with status/<cif>/<firebaseIdUser>
 * = {name, url, stat "3", f (now, ms), iCall ""} for each staff member of that file.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
        seed();
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /** For tests: drops every node and listener and seeds the tree again. */
    public static void reset() {
        FirebaseDatabase database = getInstance();
        synchronized (database) {
            for (Registration registration : database.registrations) {
                registration.active = false;
            }
            database.registrations.clear();
            database.root.clear();
            database.seed();
        }
    }

    private void seed() {
        String file = System.getProperty("firebase.database.seed");
        if (file == null || file.isEmpty()) {
            return;
        }
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            JSONArray staff = data.getJSONArray("staff");
            long now = System.currentTimeMillis();
            for (int i = 0; i < staff.length(); i++) {
                JSONObject member = staff.getJSONObject(i);
                Map<String, Object> user = new TreeMap<>();
                user.put("name", member.optString("contactName"));
                user.put("url", member.optString("contactUrlPhoto"));
                user.put("stat", "3");
                user.put("f", now);
                user.put("iCall", "");
                put(Arrays.asList("status", data.getString("cif"), String.valueOf(member.getInt("firebaseIdUser"))), user);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot seed the database from " + file, e);
        }
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        // Firebase rejects paths holding ".", "#", "$", "[" or "]"; this split takes any text and
        // only drops empty segments.
        for (String segment : (path == null ? "" : path).split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(path, listener, single);
        registrations.add(registration);
        deliver(registration, get(path));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /** Writes every value at its path at once, then tells the listeners whose value changed. */
    synchronized void write(Map<List<String>, Object> updates) {
        List<Registration> touched = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Registration registration : registrations) {
            for (List<String> path : updates.keySet()) {
                if (related(path, registration.path)) {
                    touched.add(registration);
                    before.add(get(registration.path));
                    break;
                }
            }
        }
        for (Map.Entry<List<String>, Object> update : updates.entrySet()) {
            put(update.getKey(), normalize(update.getValue()));
        }
        for (int i = 0; i < touched.size(); i++) {
            Object after = get(touched.get(i).path);
            if (!Objects.equals(before.get(i), after)) {
                deliver(touched.get(i), after);
            }
        }
    }

    private void deliver(Registration registration, Object value) {
        List<String> path = registration.path;
        DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
        onMainThread(() -> {
            synchronized (this) {
                if (!registration.active) {
                    return;
                }
                if (registration.single) {
                    registration.active = false;
                    registrations.remove(registration);
                }
            }
            registration.listener.onDataChange(snapshot);
        });
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** A copy of the value at the path (nested maps for a node), or null when there is none. */
    private Object get(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String segment : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object child = node.get(segment);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new TreeMap<String, Object>();
                node.put(segment, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        // A node left without children no longer exists.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    /** Stored form of a written value: maps become nodes, whole numbers Long, the server time its ms. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double) {
            return value;
        }
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        // Firebase also stores lists, and objects through their getters or public fields; this
        // stub throws for them.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;

        Registration(List<String> path, ValueEventListener listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }
}

// Stand-in for the locks around the phone: the simulated devices listed in stubs/locks.json
// (copied to the class path root), each made by Gson into the class its "kind" names.
package locks;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Locks {

    // kind -> class name (looked up by name, so a kind's class may live in another file)
    private static final Map<String, String> KINDS = new HashMap<>();

    static {
        KINDS.put("type1", "locks.LoRaWanLock");
        KINDS.put("type3", "locks.Ble4SLock");
        KINDS.put("key", "locks.KeyLock");
    }

    private static List<Lock> locks;

    public static synchronized Lock find(String mac) {
        for (Lock lock : all()) {
            if (lock.mac.equalsIgnoreCase(mac)) {
                return lock;
            }
        }
        return null;
    }

    public static synchronized List<Lock> all() {
        if (locks == null) {
            locks = load();
        }
        return locks;
    }

    // reload from /locks.json, forgetting every change made since
    public static synchronized void reset() {
        locks = load();
    }

    private static List<Lock> load() {
        Gson gson = new Gson();
        List<Lock> list = new ArrayList<>();
        try (Reader reader = new InputStreamReader(Locks.class.getResourceAsStream("/locks.json"), StandardCharsets.UTF_8)) {
            for (JsonElement item : JsonParser.parseReader(reader).getAsJsonArray()) {
                String kind = item.getAsJsonObject().get("kind").getAsString();
                Class<?> cls = Class.forName(KINDS.get(kind));
                list.add((Lock) gson.fromJson(item, cls));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /locks.json", e);
        }
        return list;
    }
}

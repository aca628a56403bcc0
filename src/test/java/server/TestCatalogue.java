package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test code's hold on what the backend stand-in sells (its seed's packages and subscriptions),
 * until the next BackendServer.reset().
 */
public final class TestCatalogue {
    private TestCatalogue() {
    }

    /** Takes the products off sale; the Runnable puts them back. */
    @SuppressWarnings("unchecked")
    public static Runnable withdraw(String... itemIds) {
        Map<String, Object> seed = BackendServer.state().seed;
        Map<String, List<Object>> before = new java.util.HashMap<>();
        synchronized (BackendServer.state()) {
            for (String name : new String[]{"packages", "subscriptions"}) {
                List<Object> list = (List<Object>) seed.get(name);
                before.put(name, new ArrayList<>(list));
                for (String id : itemIds) list.removeIf(o -> id.equals(((Map<?, ?>) o).get("item_id")));
            }
        }
        return () -> {
            synchronized (BackendServer.state()) {
                seed.putAll(before);
            }
        };
    }
}

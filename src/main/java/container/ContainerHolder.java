package container;

import java.util.HashMap;
import java.util.Map;

import org.readium.sdk.android.Container;

/**
 * Process-wide registry of the opened EPUB containers, keyed by Container.getNativePtr(). The
 * reader registers its container so that the bookmark screens, started with the id as the
 * "container_id" extra, can reach the same open book.
 */
public class ContainerHolder {

    private static final ContainerHolder instance = new ContainerHolder();

    private final Map<Long, Container> containers = new HashMap<Long, Container>();

    public static ContainerHolder getInstance() {
        return instance;
    }

    public synchronized void put(long id, Container container) {
        containers.put(id, container);
    }

    /** @return the container registered under id, or null */
    public synchronized Container get(long id) {
        return containers.get(id);
    }

    public synchronized void remove(long id) {
        containers.remove(id);
    }
}

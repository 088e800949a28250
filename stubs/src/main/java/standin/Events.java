// Stand-in for the host's EventPublisher: calls, in the publishing thread, the registered
// objects' @EventListener and @PluginEventListener methods whose one parameter takes the event.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Events implements EventPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(Events.class);
    private final List<Object> listeners_m = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object listener) {
        // A listener registered twice is held twice here and gets each event twice, unlike the
        // host's publisher, which keeps one entry per listener.
        listeners_m.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners_m.remove(listener);
    }

    @Override
    public void publish(Object event) {
        for (Object listener : listeners_m) {
            for (Method method : listener.getClass().getMethods()) {
                boolean annotated = method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class);
                if (annotated && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    LOG.info("Delivering {} to {}.{}", event.getClass().getSimpleName(), listener.getClass().getSimpleName(), method.getName());
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        LOG.error("Listener " + method + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}

// Stand-in for the host API type com.atlassian.spring.container.ContainerManager: only the members that the plug-ins call.
package com.atlassian.spring.container;

import java.util.function.Function;

public final class ContainerManager {
    private static Function<String, Object> components_m = name -> null;

    private ContainerManager() {
    }

    /** The host hands in the lookup of its components by name. */
    public static void setComponents(Function<String, Object> components) {
        components_m = components;
    }

    public static Object getComponent(String name) {
        return components_m.apply(name);
    }
}

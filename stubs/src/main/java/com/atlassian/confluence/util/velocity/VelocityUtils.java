// Stand-in for the host API type com.atlassian.confluence.util.velocity.VelocityUtils: only the members that the plug-ins call.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders Velocity 1.7 templates read from the class path. */
public final class VelocityUtils {
    private static VelocityEngine engine_m;

    private VelocityUtils() {
    }

    /**
     * In this stub templates load only from the class path, as UTF-8 with Velocity's log
     * discarded, unlike the host, which renders through its own configured engine.
     */
    private static synchronized VelocityEngine getEngine() {
        if (engine_m == null) {
            VelocityEngine engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
            engine.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
            engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
            engine.init();
            engine_m = engine;
        }
        return engine_m;
    }

    public static String getRenderedTemplate(String templateName, Map<?, ?> context) {
        StringWriter writer = new StringWriter();
        writeRenderedTemplate(writer, templateName, context);
        return writer.toString();
    }

    public static void writeRenderedTemplate(Writer writer, String templateName, Map<?, ?> context) {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        getEngine().getTemplate(name, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
    }
}

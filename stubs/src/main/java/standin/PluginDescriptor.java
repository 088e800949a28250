// Stand-in for the host's plug-in loader: reads the plug-in's atlassian-plugin.xml and lists its
// classes; it is the Plugin and the PluginAccessor that the plug-in sees.
package standin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginDescriptor implements Plugin, PluginAccessor {
    private final Element root_m;
    private final URL location_m;
    private final Date loaded_m = new Date();

    public PluginDescriptor() throws Exception {
        location_m = Thread.currentThread().getContextClassLoader().getResource("atlassian-plugin.xml");
        if (location_m == null) {
            throw new IllegalStateException("No atlassian-plugin.xml on the class path: put the plug-in's jar on it");
        }
        try (InputStream in = location_m.openStream()) {
            root_m = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    /** The elements of the given name anywhere under the given element. */
    public static List<Element> all(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    public List<Element> modules(String name) {
        return all(root_m, name);
    }

    public static String text(Element parent, String name) {
        List<Element> found = all(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** The plug-in's i18n texts. */
    public Properties texts() throws Exception {
        Properties texts = new Properties();
        for (Element resource : modules("resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource.getAttribute("location") + ".properties")) {
                    texts.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
        return texts;
    }

    /** The names of the classes in the plug-in's jar (or classes folder). */
    public List<String> classNames() throws Exception {
        String base = location_m.toString();
        if (base.startsWith("jar:")) {
            String jar = base.substring("jar:file:".length(), base.indexOf("!/"));
            try (JarFile file = new JarFile(java.net.URLDecoder.decode(jar, "UTF-8"))) {
                return file.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).collect(Collectors.toList());
            }
        }
        Path root = Paths.get(location_m.toURI()).getParent();
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.')).collect(Collectors.toList());
        }
    }

    @Override
    public String getKey() {
        return root_m.getAttribute("key");
    }

    @Override
    public String getName() {
        return root_m.getAttribute("name");
    }

    @Override
    public PluginInformation getPluginInformation() {
        Element info = all(root_m, "plugin-info").get(0);
        Map<String, String> params = new LinkedHashMap<>();
        for (Element param : all(info, "param")) {
            params.put(param.getAttribute("name"), param.getTextContent().trim());
        }
        return new PluginInformation(text(info, "version"), params);
    }

    @Override
    public Date getDateLoaded() {
        return loaded_m;
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String key) {
        for (Element module : modules("*")) {
            if (key.equals(module.getAttribute("key")) && module.getParentNode() == root_m) {
                return new ModuleDescriptor<Object>() {
                    @Override
                    public String getKey() {
                        return key;
                    }

                    @Override
                    public String getCompleteKey() {
                        return PluginDescriptor.this.getKey() + ":" + key;
                    }

                    @Override
                    public String getPluginKey() {
                        return PluginDescriptor.this.getKey();
                    }

                    @Override
                    public Plugin getPlugin() {
                        return PluginDescriptor.this;
                    }
                };
            }
        }
        return null;
    }

    @Override
    public Plugin getPlugin(String key) {
        // Only this plug-in's own key is known, so any other key gives null, including those of
        // the host's system plug-ins, which the host's PluginAccessor would find.
        return getKey().equals(key) ? this : null;
    }

    @Override
    public Plugin getEnabledPlugin(String key) {
        // No enabled state is kept: the plug-in counts as enabled whenever getPlugin finds it,
        // while the host gives null for a plug-in that is installed but disabled.
        return getPlugin(key);
    }
}

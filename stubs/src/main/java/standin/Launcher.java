// The stand-in host's launcher: loads the one plug-in whose jar is on the class path, builds its
// Spring context with the stand-in services, creates its modules, publishes PluginEnabledEvent and
// serves it on 127.0.0.1 with Jetty. Settings (system properties): standin.port (8090),
// standin.home (standin-home/<plug-in key>), standin.seed (the seed file, default standin/seed.properties).
// Ctrl-C or TERM stops it as stop() does, closing the databases.
package standin;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.ws.rs.Path;

import org.aopalliance.intercept.MethodInterceptor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;

public class Launcher {
    private static final Logger LOG = LoggerFactory.getLogger(Launcher.class);

    public final PluginDescriptor plugin;
    public final ContentStore content;
    public final Users users = new Users();
    public final Events events = new Events();
    public final Scheduler scheduler = new Scheduler();
    public final Storage storage = new Storage();
    public final HostDatabase database;
    private final ActiveObjectsStore activeObjects_m;
    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    public final Map<String, Macro> macros = new LinkedHashMap<>();
    private final Server server_m;

    public static void main(String[] args) throws Exception {
        Launcher host = start(null);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                LOG.error("Stopping failed", e);
            }
        }));
        LOG.info("{} is served at {}", host.plugin.getName(), host.getBaseUrl());
        host.server_m.join();
    }

    /** Starts the host; a test may hand in a PluginLicenseManager, the host itself has none. */
    public static Launcher start(PluginLicenseManager licenseManager) throws Exception {
        return new Launcher(licenseManager);
    }

    private Launcher(PluginLicenseManager licenseManager) throws Exception {
        plugin = new PluginDescriptor();
        File home = new File(System.getProperty("standin.home", "standin-home/" + plugin.getKey())).getAbsoluteFile();
        home.mkdirs();
        int port = Integer.getInteger("standin.port", 8090);
        database = new HostDatabase(home);
        content = new ContentStore(database::nextContentId);
        seed();
        HostSettings settings = new HostSettings(home, "http://127.0.0.1:" + port);
        Search search = new Search(content, users);
        HostStore store = new HostStore(database);
        activeObjects_m = new ActiveObjectsStore("jdbc:hsqldb:file:" + new File(home, "database/ao").getAbsolutePath(), plugin.getKey(), entities());

        ConfigurableListableBeanFactory beans = context.getBeanFactory();
        Object[][] services = {
            {"pluginAccessor", plugin}, {"pageManager", content}, {"userAccessor", users}, {"eventPublisher", events},
            {"schedulerService", scheduler}, {"xhtmlContent", storage}, {"settingsManager", settings}, {"bandanaManager", store},
            {"cacheManager", new Caches()}, {"i18nResolver", new Templates(plugin.texts())}, {"cqlSearchService", search},
            {"spaceService", search.spaceService()}, {"contentPropertyService", search.contentPropertyService()},
            {"mailServerManager", new Mail(home)},
            {"pluginLicenseManager", licenseManager != null ? licenseManager : new Unlicensed(plugin.getKey())},
            {"activeObjects", activeObjects_m},
        };
        for (Object[] service : services) {
            beans.registerSingleton((String) service[0], service[1]);
        }
        beans.addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String name) {
                return transactional(bean);
            }
        });
        ContainerManager.setComponents(name -> beans.containsBean(name) ? beans.getBean(name) : null);
        for (String name : plugin.classNames()) {
            Class<?> type = Class.forName(name);
            if ((type.isAnnotationPresent(Named.class) || type.isAnnotationPresent(Component.class)) && !type.isInterface()) {
                context.register(type);
                LOG.info("Creating the plug-in's component {}", name);
            }
        }
        context.refresh();

        for (Element macro : plugin.modules("xhtml-macro")) {
            Macro instance = (Macro) create(macro.getAttribute("class"));
            macros.put(macro.getAttribute("name"), instance);
            storage.addMacro(macro.getAttribute("name"), instance);
        }

        server_m = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addFilter(new FilterHolder(new SignIn(users)), "/*", EnumSet.of(DispatcherType.REQUEST));
        PluginLicenseManager licence = context.getBean(PluginLicenseManager.class);
        for (Element servlet : plugin.modules("servlet")) {
            handler.addServlet(new ServletHolder((Servlet) create(servlet.getAttribute("class"))),
                    "/plugins/servlet" + PluginDescriptor.text(servlet, "url-pattern"));
            handler.addFilter(new FilterHolder(new Guard(users, licence, Class.forName(servlet.getAttribute("class")))),
                    "/plugins/servlet" + PluginDescriptor.text(servlet, "url-pattern"), EnumSet.of(DispatcherType.REQUEST));
        }
        for (Element rest : plugin.modules("rest")) {
            Set<Object> resources = new HashSet<>();
            List<String> packages = PluginDescriptor.all(rest, "package").stream().map(p -> p.getTextContent().trim() + ".").collect(Collectors.toList());
            for (String name : plugin.classNames()) {
                if (packages.stream().anyMatch(p -> name.startsWith(p) && name.indexOf('.', p.length()) < 0) && Class.forName(name).isAnnotationPresent(Path.class)) {
                    resources.add(create(name));
                }
            }
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getSingletons().addAll(resources);
            config.getFeatures().put(DefaultResourceConfig.FEATURE_DISABLE_WADL, true);
            config.getResourceFilterFactories().add(new Guard(users, licence, null));
            handler.addServlet(new ServletHolder(new ServletContainer(config)), "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        handler.addServlet(new ServletHolder(new HostPages(this)), "/");
        server_m.setHandler(handler);
        server_m.start();

        events.publish(new PluginEnabledEvent(plugin));
    }

    private void seed() throws Exception {
        Properties seed = new Properties();
        String file = System.getProperty("standin.seed");
        try (InputStream in = file != null ? new java.io.FileInputStream(file) : Launcher.class.getResourceAsStream("/standin/seed.properties")) {
            seed.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String key : seed.stringPropertyNames().stream().sorted().collect(Collectors.toList())) {
            String[] value = seed.getProperty(key).split(",", -1);
            if (key.startsWith("user.")) {
                users.addUser(key.substring(5), value[0].trim(), value[1].trim(), value[2].trim(), Arrays.asList(value[3].trim().split("\\s+")));
            } else if (key.startsWith("space.")) {
                HostPages.createSpace(content, key.substring(6), value[0].trim(), null);
            }
        }
    }

    private Class<?>[] entities() throws ClassNotFoundException {
        List<Element> found = plugin.modules("entity");
        Class<?>[] entities = new Class<?>[found.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = Class.forName(found.get(i).getTextContent().trim());
        }
        return entities;
    }

    /** As in the host, each call of a {@code @Transactional} interface's method runs as one Active Objects transaction. */
    private Object transactional(Object bean) {
        if (ClassUtils.getAllInterfacesAsSet(bean).stream().noneMatch(type -> type.isAnnotationPresent(Transactional.class))) {
            return bean;
        }
        ProxyFactory proxy = new ProxyFactory(bean);
        proxy.setProxyTargetClass(true);
        proxy.addAdvice((MethodInterceptor) call -> activeObjects_m.executeInTransaction(() -> {
            try {
                return call.proceed();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new UndeclaredThrowableException(e);
            }
        }));
        return proxy.getProxy();
    }

    /** A module object of the plug-in, made as the host makes them: its constructor autowired. */
    public Object create(String className) throws ClassNotFoundException {
        String[] component = context.getBeanNamesForType(Class.forName(className));
        if (component.length == 1) {
            return context.getBean(component[0]);
        }
        Object module = context.getAutowireCapableBeanFactory().createBean(Class.forName(className), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        LOG.info("Created the plug-in's module {}", className);
        return module;
    }

    public int getPort() {
        return ((ServerConnector) server_m.getConnectors()[0]).getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() throws Exception {
        server_m.stop();
        context.close();
        scheduler.shutdown();
        activeObjects_m.close();
        database.close();
    }
}

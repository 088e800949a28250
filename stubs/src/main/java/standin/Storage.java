// Stand-in for the host's XhtmlContent: storage format to HTML in its plainest form. The
// plug-in's macros found as ac:structured-macro are executed; create-from-template becomes a
// create form; any other macro shows its title and body; all other markup passes through.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.BlogPostResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storage implements XhtmlContent {
    private static final Logger LOG = LoggerFactory.getLogger(Storage.class);
    private final Map<String, Macro> macros_m = new HashMap<>();

    public void addMacro(String name, Macro macro) {
        macros_m.put(name, macro);
    }

    /** The macros of the storage text, outermost first, in their order. */
    public static List<Element> macros(String storage) {
        return parse(storage).select("ac|structured-macro");
    }

    private static Document parse(String storage) {
        Document doc = Jsoup.parse("<root>" + storage + "</root>", "", Parser.xmlParser());
        doc.outputSettings().prettyPrint(false).escapeMode(Entities.EscapeMode.xhtml);
        return doc;
    }

    /** The macro's definition: its string parameters, and links as typed parameters. */
    public static MacroDefinition definition(Element macro) {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Object> typed = new LinkedHashMap<>();
        for (Element param : macro.select("> ac|parameter")) {
            String name = param.attr("ac:name");
            Element page = param.selectFirst("ri|page");
            Element blog = param.selectFirst("ri|blog-post");
            if (page != null) {
                typed.put(name, new Link(new PageResourceIdentifier(blank(page.attr("ri:space-key")), page.attr("ri:content-title"))));
                params.put(name, page.attr("ri:content-title"));
            } else if (blog != null) {
                typed.put(name, new Link(new BlogPostResourceIdentifier(blank(blog.attr("ri:space-key")), blog.attr("ri:content-title"), null)));
                params.put(name, blog.attr("ri:content-title"));
            } else {
                params.put(name, param.text());
                typed.put(name, param.text());
            }
        }
        Element body = macro.select("> ac|rich-text-body, > ac|plain-text-body").first();
        String id = macro.hasAttr("ac:macro-id") ? macro.attr("ac:macro-id") : UUID.nameUUIDFromBytes(macro.outerHtml().getBytes()).toString();
        return new MacroDefinition(macro.attr("ac:name"), body == null ? null : body.html(), params, typed, MacroId.fromString(id));
    }

    private static String blank(String value) {
        return value.isEmpty() ? null : value;
    }

    @Override
    public String convertStorageToView(String storage, ConversionContext context) {
        Document doc = parse(storage);
        Element macro;
        // A macro's output goes into the view as it is, in the place the macro held.
        List<String> outputs = new java.util.ArrayList<>();
        while ((macro = doc.selectFirst("ac|structured-macro")) != null) {
            outputs.add(render(definition(macro), context));
            macro.before(new org.jsoup.nodes.Comment("standin-macro-" + outputs.size()));
            macro.remove();
        }
        String view = doc.selectFirst("root").html();
        for (int i = outputs.size(); i > 0; i--) {
            view = view.replace("<!--standin-macro-" + i + "-->", outputs.get(i - 1));
        }
        return view;
    }

    private String render(MacroDefinition definition, ConversionContext context) {
        Macro macro = macros_m.get(definition.getName());
        String body = definition.getBodyText() == null ? "" : convertStorageToView(definition.getBodyText(), context);
        if (macro != null) {
            Object previous = context.getProperty("macroDefinition");
            context.setProperty("macroDefinition", definition);
            try {
                return macro.execute(definition.getParameters(), body, context);
            } catch (Exception e) {
                LOG.error("Macro " + definition.getName() + " failed", e);
                return "<div class=\"error\">" + Entities.escape(definition.getName() + ": " + e) + "</div>";
            } finally {
                context.setProperty("macroDefinition", previous);
            }
        }
        if ("create-from-template".equals(definition.getName())) {
            String key = definition.getParameter("blueprintModuleCompleteKey");
            String template = definition.getParameter("templateName");
            long parentId = context.getEntity() == null ? 0 : context.getEntity().getId();
            return "<form method=\"post\" action=\"/pages/createpage.action\">"
                    + "<input type=\"hidden\" name=\"parentId\" value=\"" + parentId + "\">"
                    + "<input type=\"hidden\" name=\"spaceKey\" value=\"" + Entities.escape(String.valueOf(context.getSpaceKey())) + "\">"
                    + "<input type=\"hidden\" name=\"" + (key != null ? "blueprint" : "template") + "\" value=\"" + Entities.escape(key != null ? key : String.valueOf(template)) + "\">"
                    + "<input name=\"title\" placeholder=\"Title\"> <button>" + Entities.escape(String.valueOf(definition.getParameter("buttonLabel"))) + "</button></form>";
        }
        String title = definition.getParameter("title");
        // Every other macro, built-in ones included, becomes a div holding its title and rendered
        // body rather than the output Confluence would give it.
        return "<div class=\"macro-" + definition.getName() + "\">" + (title == null ? "" : "<strong>" + Entities.escape(title) + "</strong>") + body + "</div>";
    }

    @Override
    public String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationErrors) {
        return convertStorageToView(convertWikiToStorage(wiki, context, migrationErrors), context);
    }

    /** Wiki text becomes one paragraph per line. */
    @Override
    public String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationErrors) {
        // No wiki markup is read: each line becomes a paragraph of escaped text, so formatting,
        // links and macros stay literal.
        StringBuilder storage = new StringBuilder();
        for (String line : wiki.split("\\r?\\n")) {
            storage.append("<p>").append(Entities.escape(line)).append("</p>");
        }
        return storage.toString();
    }

    @Override
    public String convertMacroDefinitionToStorage(MacroDefinition definition, ConversionContext context) {
        // Typed parameters are dropped, string parameters are written as text, no macro id is
        // written, and any body becomes a rich-text body, even for plain-text macros.
        StringBuilder storage = new StringBuilder("<ac:structured-macro ac:name=\"").append(Entities.escape(definition.getName())).append("\">");
        definition.getParameters().forEach((name, value) -> storage.append("<ac:parameter ac:name=\"").append(Entities.escape(name)).append("\">")
                .append(Entities.escape(value)).append("</ac:parameter>"));
        if (definition.getBodyText() != null) {
            storage.append("<ac:rich-text-body>").append(definition.getBodyText()).append("</ac:rich-text-body>");
        }
        return storage.append("</ac:structured-macro>").toString();
    }

    @Override
    public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer) throws XhtmlException {
        Document doc = parse(storage);
        for (Element macro : doc.select("ac|structured-macro")) {
            if (macro.parent() != null) {
                macro.before(replacer.replace(definition(macro)));
                macro.remove();
            }
        }
        return doc.selectFirst("root").html();
    }
}

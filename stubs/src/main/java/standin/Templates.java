// Stand-in for the host's I18nResolver (the plug-in's i18n properties, MessageFormat arguments)
// and its VelocityHelperService and TemplateRenderer (Velocity 1.7 templates from the plug-in's
// class path, through VelocityUtils).
package standin;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Serializable;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Templates implements I18nResolver, VelocityHelperService, TemplateRenderer {
    private final Properties texts_m;

    public Templates(Properties texts) {
        texts_m = texts;
    }

    @Override
    public String getText(String key) {
        return texts_m.getProperty(key, key);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }

    @Override
    public String getRenderedTemplate(String templateName, Map<String, Object> context) {
        return VelocityUtils.getRenderedTemplate(templateName, context);
    }

    @Override
    public void render(String templateName, Writer writer) {
        render(templateName, new HashMap<>(), writer);
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        VelocityUtils.writeRenderedTemplate(writer, templateName, context);
    }
}

/*
 * Gives Velocity templates helpers that render storage XHTML, look up content, labels and URLs
 * through ContentManager, format money and dates, and parse numbers. Methods marked HtmlSafe
 * return markup that the template engine does not escape.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Label;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityHelper {
    private final XhtmlContent xhtmlContent;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final String DATETIME_FORMAT = "d/M/yyyy";
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
    private final SimpleDateFormat sortFormat = new SimpleDateFormat("yyyyMMdd");


    @Inject
    public VelocityHelper(@ComponentImport XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    @HtmlSafe
    public String convertStorageToView(String storage, Long pageId) {
        String view = "";
        ConversionContext cc = new DefaultConversionContext(new RenderContext());
        try {
            logger.info(storage);
            view = xhtmlContent.convertStorageToView(storage, cc);
            logger.info(view);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        return view;
    }

    public Content getById(Long contentId) {
        return ContentManager.getContentById(contentId);
    }

    public String getUrl(Content content) { return ContentManager.getUrlPath(content);}

    public List<Label> getLabels(Content content) {
        // Copies the labels into a new list; requireNonNull throws if ContentManager returns null.
        return new LinkedList<>(Objects.requireNonNull(ContentManager.getLabels(content)));
    }

    public String getLabelName(Label label) {
        // Only labels with the global prefix, in any case, yield a name; any other label gives
        // null.
        if (label.getPrefix().equalsIgnoreCase("global"))
            return label.getLabel();
        else
            return null;
    }

    public String displayCurrency(Double money) {
        try {
            // Formats in the default locale's currency; a null amount makes format throw, and an
            // empty string is returned.
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            return formatter.format(money);
        } catch (Exception e) {
            return "";
        }
    }

    @HtmlSafe
    public String displayDate(Date date) {
        try {
            // Hidden sortable value followed by the visible date
            return String.format("<span data-sort=\"%s\" style=\"display:none\">%s</span><span>%s</span>", sortFormat.format(date), sortFormat.format(date), dateFormat.format(date));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Throws NumberFormatException for text that is not a plain integer, and toLong behaves the
     * same way.
     */
    public Integer toInteger(String value) { return Integer.valueOf(value); }

    public Long toLong(String value) { return Long.valueOf(value); }

}

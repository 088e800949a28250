/*
 * Renders Confluence storage-format markup to view HTML for Velocity templates. The page or blog
 * post with the given id is used as the conversion context. The XhtmlContent and PageManager it
 * needs come in through its setters.
 */
package net.syrolix.common;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

public class VelocityHelper {
    private XhtmlContent xhtmlContent;
    private PageManager pageManager;
    private final Logger logger = LoggerFactory.getLogger(VelocityHelper.class);

    @HtmlSafe
    public String convertStorageToView(String raw, Long pageId) {
        ContentEntityObject page = this.pageManager.getById(pageId);
        String result = "";
        try {
            logger.info(raw);
            if (page instanceof Page) {
                ConversionContext conversionContext = new DefaultConversionContext(((Page) page).toPageContext());
                result = xhtmlContent.convertStorageToView(raw, conversionContext);
            } else if (page instanceof BlogPost) {
                ConversionContext conversionContext = new DefaultConversionContext(((BlogPost) page).toPageContext());
                result = xhtmlContent.convertStorageToView(raw, conversionContext);
            }
            logger.info(result);
        } catch (Exception e) {
            logger.error(ConfluenceUtilities.getStackTrace(e));
            result = "ERROR: " + HtmlUtils.htmlEscape(e.toString());
        }

        return result;
    }

    /**
     * Both setters must run before convertStorageToView, which uses both fields.
     */
    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public void setPageManager(PageManager pageManager) { this.pageManager = pageManager; }
}

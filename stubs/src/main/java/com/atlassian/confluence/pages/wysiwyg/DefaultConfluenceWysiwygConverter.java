// Stand-in for the host API type com.atlassian.confluence.pages.wysiwyg.DefaultConfluenceWysiwygConverter: only the members that the plug-ins call.
package com.atlassian.confluence.pages.wysiwyg;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.wysiwyg.converter.DefaultWysiwygConverter;

/** A plain stand-in of the editor's converter: it keeps the text and drops the markup. */
public class DefaultConfluenceWysiwygConverter {
    public void setWysiwygConverter(DefaultWysiwygConverter converter) {
    }

    public String convertXHtmlToWikiMarkup(ContentEntityObject content, String xhtml) {
        return xhtml.replaceAll("<br\\s*/?>|</p>", "\n").replaceAll("<[^>]+>", "");
    }
}

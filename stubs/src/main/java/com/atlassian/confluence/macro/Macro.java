// Stand-in for the host API type com.atlassian.confluence.macro.Macro: only the members that the plug-ins call.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import java.util.Map;

public interface Macro {
    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;
    BodyType getBodyType();
    OutputType getOutputType();

    enum BodyType {
        NONE,
        PLAIN_TEXT,
        RICH_TEXT
    }

    enum OutputType {
        BLOCK,
        INLINE
    }
}

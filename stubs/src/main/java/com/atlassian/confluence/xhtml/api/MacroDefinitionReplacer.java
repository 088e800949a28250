// Stand-in for the host API type com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer: only the members that the plug-ins call.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface MacroDefinitionReplacer {
    String replace(MacroDefinition macroDefinition) throws XhtmlException;
}

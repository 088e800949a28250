// Stand-in for the host API type com.atlassian.confluence.xhtml.api.XhtmlContent: only the members that the plug-ins call.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import java.util.List;

public interface XhtmlContent {
    String convertStorageToView(String storage, ConversionContext context) throws XhtmlException;
    String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationErrors) throws XhtmlException;
    String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationErrors);
    String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException;
    String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer) throws XhtmlException;
}

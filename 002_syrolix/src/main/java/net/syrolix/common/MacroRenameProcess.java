/*
 * Renames one macro across Confluence content as a background task and saves each changed page as
 * a new version. run() sets the given user as the current user, pages through a search for content
 * that contains the old macro, and passes each storage body to replaceMacroName. That method hands
 * a fresh MacroRenamer to XhtmlContent, which calls replace once per macro definition. The renamer
 * renames matching macros, edits and adds parameters, and records whether anything changed. Only
 * bodies with a change are saved, each with a version comment naming both macros and appName.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.util.tuples.Pair;
import oshi.util.tuples.Triplet;

public class MacroRenameProcess implements Runnable {
    private final String oldMacroName;
    private final String newMacroName;
    /**
     * When non-null, only macros that already carry this parameter are renamed; null renames every
     * macro with the old name.
     */
    private final String paramExist;
    private final List<Pair<String,String>> addParams;
    /**
     * Each entry names a parameter, a substring to find in its value, and the replacement text.
     */
    private final List<Triplet<String,String,String>> replaceValues;
    private final XhtmlContent xhtmlContent;
    private final ConversionContext conversionContext;
    private final String appName;
    private final ConfluenceUser user;
    /**
     * Holds per-page state: modified_m starts false and turns true once any macro matches, so a
     * new instance is needed for each body.
     */
    public class MacroRenamer implements MacroDefinitionReplacer {
        public boolean modified_m = false;

        @Override
        public String replace(MacroDefinition macroDefinition) throws XhtmlException {
            String name = macroDefinition.getName();
            Map<String, String> params = macroDefinition.getParameters();
            Map<String, Object> typedParams = macroDefinition.getTypedParameters();

            // The name match ignores case, while the paramExist check is an exact key lookup.
            if (name.equalsIgnoreCase(oldMacroName) && (paramExist==null || params.containsKey(paramExist))) {
                macroDefinition.setName(newMacroName);

                // Do string replacements on parameters
                if (replaceValues!=null) {
                    // Replaces every occurrence in the value: entry (title, Old, New) turns title
                    // "Old Old plan" into "New New plan". A listed parameter absent from the macro
                    // is skipped, not created.
                    for (Triplet<String, String, String> entry : replaceValues) {
                        final String key = entry.getA();
                        if (params.containsKey(key)) {
                            String value = params.get(key);
                            value = value.replace(entry.getB(), entry.getC());
                            params.put(key, value);
                            // Both maps are updated so the plain and typed parameter views stay in
                            // step.
                            typedParams.put(key, value);
                        }
                    }
                    macroDefinition.setTypedParameters(typedParams);
                    macroDefinition.setParameters(params);
                }

                // Add parameters
                if (addParams!=null) {
                    // Runs after the replacements, so added values are never rewritten, and an
                    // added key overwrites any existing value of that parameter.
                    for (Pair<String, String> entry : addParams) {
                        params.put(entry.getA(), entry.getB());
                        typedParams.put(entry.getA(), entry.getB());
                    }
                    macroDefinition.setTypedParameters(typedParams);
                    macroDefinition.setParameters(params);
                }

                modified_m = true;
            }
            // Every macro, matched or not, is returned in storage form, because the replacer's
            // string takes the place of the original definition.
            return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, conversionContext);
        }
    }

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    public MacroRenameProcess(String oldMacroName, String newMacroName, String paramExist, List<Pair<String,String>> addParams, List<Triplet<String,String,String>> replaceValues, ConfluenceUser user, String appName) {
        // Resolved from the Spring container at construction, so this class is built with new
        // rather than injected.
        xhtmlContent = (XhtmlContent)ContainerManager.getComponent("xhtmlContent");
        conversionContext = new DefaultConversionContext(new RenderContext());
        this.oldMacroName = oldMacroName;
        this.newMacroName = newMacroName;
        this.paramExist = paramExist;
        this.addParams = addParams;
        this.replaceValues = replaceValues;
        this.user = user;
        this.appName = appName;
    }

    /*
     This task is authenticated under the user that triggered the replacement.
     All pages should appear in their(user) version history
     */
    @Override
    public void run() {
        AuthenticatedUserThreadLocal.set(user);

        logger.info("Renaming {} macro to {}", oldMacroName, newMacroName);
        logger.info("Running as User: {}", user.getName());

        try {
            SearchPageResponse<Content> searchResults = ContentManager.startSearch("macro = '" + oldMacroName + "'");
            // Continues until the search yields null or an empty page, fetching each following
            // page from the previous response.
            while (searchResults != null && searchResults.size()>0) {
                for (Content content : searchResults.getResults()) {
                    String pageName = content.getTitle();
                    logger.info("Renaming macros on page: {} of type {}", pageName, content.getType());
                    final String newBody = replaceMacroName(content.getBody().get(ContentRepresentation.STORAGE).getValue());
                    // A null body means no macro matched or conversion failed, so no version is
                    // saved for that page.
                    if (newBody != null) {
                        final String versionComment = oldMacroName + " renamed to " + newMacroName +" by " + appName;
                        ContentManager.savePageVersion(content, user, versionComment, newBody, false, true);
                    }
                }
                searchResults = ContentManager.nextSearch(searchResults);
            }

        } catch (Exception e) {
            // Any exception ends the whole run and leaves later pages untouched, though "Process
            // Complete" is still logged.
            logger.error("Error renaming macro: " + e.getMessage());
        } finally {
            // The pooled thread must not keep this user's identity for its next task.
            AuthenticatedUserThreadLocal.reset();
        }
        logger.info("Process Complete");
    }

    @Nullable
    public String replaceMacroName(String pageBody) {
        MacroRenamer renamer = new MacroRenamer();
        try {
            // Returns null both when no macro matched and when conversion throws, so callers
            // cannot tell the two apart.
            String newBody = xhtmlContent.replaceMacroDefinitionsWithString(pageBody, conversionContext, renamer);
            if (renamer.modified_m)
                return newBody;
            else
                return null;
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
    }
}

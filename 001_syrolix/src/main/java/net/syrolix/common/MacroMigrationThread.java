/*
 * Moves Confluence macros from one name to another in page storage markup. run performs, as the
 * given user and inside one transaction, a paged CQL search for content using the old macro and
 * passes each page to replaceMacroName. That method parses the body as XML, applies replaceMacros
 * to both macro element names, and saves a new page version only when something changed.
 * replaceMacros takes its rules from the instance fields and its nodes from macros_m, which the
 * caller sets first. The static overload applies the same rules to a string and returns the
 * rewritten markup instead of saving it.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * Renames macros on every page found by a CQL macroName search, saving new versions as the given
 * user. Each instance holds its own macro names and rules; the static replaceMacroName makes one
 * of its own.
 */
public class MacroMigrationThread implements Runnable {

   private String                                 oldMacroName_m;
   private String                                 newMacroName_m;
   /**
    * When set, a macro is renamed only if it has an ac:parameter with this name; null removes that
    * condition.
    */
   private String                                 paramExist_m;
   /**
    * The macro elements that replaceMacros walks. Callers set it just before each call, once per
    * element name.
    */
   private NodeList                               macros_m;
   /**
    * Name and value pairs appended as new parameters to each macro that was modified; may be null.
    */
   private List<Pair<String, String>>             addParams_m;
   /**
    * Triples of parameter name, text to find and replacement; null means parameter values are left
    * alone.
    */
   private List<Triple<String, String, String>>   replaceValues_m;

   private final CQLSearchService                 cqlSearchService_m;
   private final PageManager                      pageManager_m;
   private final String                           appName_m;
   /**
    * The user the migration runs as and saves versions under; null in the string-only path.
    */
   private final ConfluenceUser                   user_m;
   private final TransactionTemplate              transactionTemplate_m;
   private final ConfluenceUtilities              confluenceUtilities_m;

   private static final Logger                    logger_m = LoggerFactory.getLogger(MacroMigrationThread.class);


   public MacroMigrationThread(String oldMacroName,
                               String newMacroName,
                               String paramExist,
                               List<Pair<String, String>> addParams,
                               List<Triple<String, String, String>> replaceValues,
                               ConfluenceUser user,
                               String appName,
                               TransactionTemplate transactionTemplate,
                               ConfluenceUtilities confluenceUtilities,
                               PageManager pageManager,
                               CQLSearchService cqlSearchService) {
      oldMacroName_m = oldMacroName;
      newMacroName_m = newMacroName;
      paramExist_m = paramExist;
      addParams_m = addParams;
      replaceValues_m = replaceValues;
      user_m = user;
      appName_m = appName;
      pageManager_m = pageManager;
      cqlSearchService_m = cqlSearchService;
      transactionTemplate_m = transactionTemplate;
      confluenceUtilities_m = confluenceUtilities;
   }

   @Override
   public void run() {
      // Setting the thread-local user makes the search and the page saves see this user as the
      // current one on the worker thread.
      AuthenticatedUserThreadLocal.set(user_m);
      logger_m.info("Renaming " + oldMacroName_m + " macro to " + newMacroName_m);
      logger_m.info("Running as User: " + user_m.getName());

      // All pages are searched and saved inside one transaction. replaceMacroName catches its own
      // errors, so a failing page is logged and the rest continue. An error from the search or the
      // page lookup ends the whole loop.
      transactionTemplate_m.execute(new TransactionCallback() {

         @Override
         public Object doInTransaction() {
            try {
               int limit = 100;
               int start = 0;
               boolean finished = false;

               while (finished == false) {
                  // Results come in pages of 100, and start moves on by 100 while the response
                  // reports more. Example: 250 matches are read at start 0, 100 and 200.
                  PageResponse<Content> searchResults = cqlSearchService_m.searchContent("macroName:" + oldMacroName_m, new SimplePageRequest(start, limit));

                  for (Content content : searchResults.getResults()) {
                     String pageName = content.getTitle();
                     ContentEntityObject ceo = pageManager_m.getById(content.getId()
                                                                            .asLong());
                     logger_m.info("Migrating macros on page: " + pageName + " of type " + ceo.getType());
                     replaceMacroName(ceo);
                  }

                  if (searchResults.hasMore()) {
                     start += limit;
                  }
                  else {
                     finished = true;
                  }
               }

            }
            catch (Exception e) {
               logger_m.error("Error renaming macro: " + e.getMessage());
            }

            return null;
         }
      });

      logger_m.info("Process Complete");
   }

   /**
    * Returns true when the page was processed, whether or not anything changed, and false when
    * parsing or saving threw. A new version is saved only if at least one macro was modified.
    */
   public boolean replaceMacroName(ContentEntityObject ceo) {
      // Wrapping in <div> gives the storage-format fragment the single root an XML parser needs;
      // only the div's children are written back.
      String body = "<div>" + ceo.getBodyAsString() + "</div>";
      // The XML parser knows only the five predefined entities, so HTML named entities such as
      // &nbsp; are turned into numeric references first.
      body = StringUtil.strtr(body, StringUtil.HTML401NamedToNumeric_m); // Deal with Entities

      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // Refuse DOCTYPE declarations so page content cannot pull in external entities
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder builder = factory.newDocumentBuilder();
         InputSource is = new InputSource(new StringReader(body));
         Document doc = builder.parse(is);

         // The parser is not namespace-aware, so ac:structured-macro is matched as a literal tag
         // name. Both element names are processed in turn, and the result of each run is kept so
         // that a change in either one triggers a save.
         macros_m = doc.getElementsByTagName("ac:structured-macro");
         boolean modified = replaceMacros(doc);

         macros_m = doc.getElementsByTagName("ac:macro");
         boolean modified1 = replaceMacros(doc);

         if (modified || modified1) {

            String result = writeChildren(doc);
            // Example: moving old-box to new-box with app name Foo gives the version comment
            // "old-box renamed to new-box by Foo".
            String versionComment = oldMacroName_m + " renamed to " + newMacroName_m + " by " + appName_m;
            confluenceUtilities_m.savePageVersion(ceo, user_m, versionComment, result, false, false);
         }
         return true;
      }

      catch (Exception e) {
         logger_m.error("Failed to Update macros on page: " + ceo.getDisplayTitle());
         logger_m.error("Due to: " + e.getMessage());
         return false;
      }
   }

   /**
    * Walks macros_m and reports whether any macro with the old name was changed.
    */
   private boolean replaceMacros(Document doc) {
      boolean modified = false;

      // The list is live, but only attributes, text and ac:parameter children change here, so its
      // length and order hold during the loop.
      for (int i = 0; i < macros_m.getLength(); i++) {
         Node macro = macros_m.item(i);
         NamedNodeMap attribs = macro.getAttributes();
         Node name = attribs.getNamedItem("ac:name");

         // Names are compared exactly, including case.
         if (name.getNodeValue()
                 .equals(oldMacroName_m)) {
            logger_m.info("Found: " + oldMacroName_m);
            boolean macroModified = false;

            // With neither a required parameter nor value rules, every macro with the old name is
            // renamed.
            if (paramExist_m == null && replaceValues_m==null) {
               logger_m.info("Renaming Macro");
               name.setNodeValue(newMacroName_m);
               macroModified = true;
            }
            else {

               // Otherwise the macro's ac:parameter children decide. With paramExist null but
               // replaceValues given, the first parameter triggers the rename, so a macro without
               // parameters keeps its old name.
               NodeList children = macro.getChildNodes();
               for (int j = 0; j < children.getLength(); j++) {
                  Node child = children.item(j);
                  if (child.getNodeName()
                           .equals("ac:parameter")) {
                     NamedNodeMap parAtts = child.getAttributes();
                     Node attr = parAtts.getNamedItem("ac:name");

                     if (paramExist_m == null || attr.getNodeValue()
                                                   .equals(paramExist_m)) {
                        logger_m.info("Renaming Macro");
                        name.setNodeValue(newMacroName_m);
                        macroModified = true;
                        // With no value rules, nothing more is needed on this macro once it is
                        // renamed.
                        if (replaceValues_m == null) {
                           break; // from for
                        }
                     }

                     // Value rules run on every parameter whether or not paramExist matched. A
                     // replaced value therefore marks the macro modified even when the required
                     // parameter is missing and the name was not changed.
                     if (replaceValues_m != null) {
                        // Each triple is (parameter name, text to find, replacement), applied to
                        // the parameter's first child when that holds text. For example, ("colour",
                        // "red", "blue") turns "dark red" into "dark blue".
                        for (Triple<String, String, String> entry : replaceValues_m) {
                           // The parameter's first child must carry a node value, as a text node
                           // does; an empty parameter or one whose first child is an element is
                           // skipped.
                           if (attr.getNodeValue()
                                   .equals(entry.getLeft())
                               && child.getFirstChild() != null
                               && child.getFirstChild()
                                       .getNodeValue() != null) {
                              Node node = child.getFirstChild();
                              logger_m.info("replacing value: " + node.getNodeValue());
                              // String.replace changes every occurrence of the text in the value.
                              String value = node.getNodeValue()
                                                 .replace(entry.getMiddle(), entry.getRight());
                              logger_m.info("with: " + value);
                              node.setNodeValue(value);
                              macroModified = true;
                           }
                        }
                     }
                  }
               }
            }

            // Extra parameters are appended as new ac:parameter children of this macro once it is
            // modified.
            if (macroModified && addParams_m != null) {
               // New parameters go after the macro's existing children, with no check for a
               // parameter of the same name already present.
               for (Pair<String, String> entry : addParams_m) {
                  logger_m.info("Adding Param: " + entry.getKey() + ", " + entry.getValue());
                  Element child = doc.createElement("ac:parameter");
                  child.setAttribute("ac:name", entry.getKey());
                  Text node = doc.createTextNode(entry.getValue());
                  child.appendChild(node);
                  child.setNodeValue(entry.getValue());
                  macro.appendChild(child);
               }
            }
            modified = modified || macroModified;
         }
      }
      return modified;
   }

   /**
    * Same rules as the page version, but on a raw body string. Returns null when nothing changed
    * or when processing threw (that error is logged), so callers cannot tell those two apart.
    */
   public static String replaceMacroName(String content,
                                         String oldMacroName,
                                         String newMacroName,
                                         String paramExist,
                                         List<Pair<String, String>> addParams,
                                         List<Triple<String, String, String>> replaceValues) {

      // The rules read by replaceMacros are held by a migration of this call's own.
      MacroMigrationThread migration = new MacroMigrationThread(oldMacroName, newMacroName, paramExist, addParams, replaceValues, null, null, null, null, null, null);

      // Stays null unless a macro changed and the markup was rewritten.
      String result = null;
      String body = "<div>" + content + "</div>";
      body = StringUtil.strtr(body, StringUtil.HTML401NamedToNumeric_m); // Deal with Entities

      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // Refuse DOCTYPE declarations so content cannot pull in external entities
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder builder = factory.newDocumentBuilder();
         InputSource is = new InputSource(new StringReader(body));
         Document doc = builder.parse(is);

         // Each element name is processed in turn on the helper instance, as in the page version.
         migration.macros_m = doc.getElementsByTagName("ac:structured-macro");
         boolean modified = migration.replaceMacros(doc);

         migration.macros_m = doc.getElementsByTagName("ac:macro");
         boolean modified1 = migration.replaceMacros(doc);

         if (modified || modified1) {

            result = writeChildren(doc);
         }
      }
      catch (Exception e) {
         logger_m.error("Failed to Update macros due to: " + e.getMessage());
      }

      return result;
   }

   /**
    * The wrapper div's children, written by the DOM's own serializer: the prefixed names as
    * parsed, though their namespaces are undeclared; escaped text stays escaped.
    */
   private static String writeChildren(Document doc) {
      // The XML declaration is turned off so that each serialized child is plain markup that can
      // be joined to the next.
      LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
      serializer.getDomConfig()
                .setParameter("xml-declaration", false);
      StringBuilder writer = new StringBuilder();
      // Starts from the first child of the div root so the wrapper itself is not written.
      for (Node node = doc.getDocumentElement()
                          .getFirstChild(); node != null; node = node.getNextSibling()) {
         writer.append(serializer.writeToString(node));
      }
      return writer.toString();
   }
}

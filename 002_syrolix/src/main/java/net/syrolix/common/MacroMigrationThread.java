/*
 * Renames a Confluence macro inside stored page bodies, optionally only where the macro carries a
 * given parameter, and can also rewrite parameter values and append new parameters. run walks CQL
 * search hits for the old macro name inside one transaction and hands each page to
 * replaceMacroName. That method wraps the body in a div and parses it to a DOM. It then points the
 * shared macros field at each of the two macro tag names in turn and lets replaceMacros edit the
 * nodes. A new page version is saved only when something changed. A no-argument constructor and a
 * String overload apply the same edits to raw markup without Confluence services.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.Expansion;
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
import javax.xml.parsers.ParserConfigurationException;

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

import oshi.util.tuples.Pair;
import oshi.util.tuples.Triplet;

public class MacroMigrationThread implements Runnable {

  final private CQLSearchService cqlSearchService;
  final private PageManager pageManager;
  final private String appName;
  final private ConfluenceUser user;
  final private TransactionTemplate transactionTemplate;
  final private ConfluenceUtilities confluenceUtilities;
  final private DocumentBuilder documentBuilder;
  final private Logger logger = LoggerFactory.getLogger(MacroMigrationThread.class);
  private String oldMacroName;
  private String newMacroName;
  /**
   * When set, a matching macro is renamed only if one of its ac:parameter children has this
   * ac:name.
   */
  private String paramExist;
  /**
   * Shared between a caller and replaceMacros: each caller must assign it from the freshly parsed
   * document just before calling replaceMacros.
   */
  private NodeList macros;
  private List<Pair<String, String>> addParams;
  /**
   * Each triplet is parameter name, text to find and replacement text; see the worked example in
   * replaceMacros.
   */
  private List<Triplet<String, String, String>> replaceValues;

  public MacroMigrationThread(String oldMacroName, String newMacroName, String paramExist,
                              List<Pair<String, String>> addParams, List<Triplet<String, String, String>> replaceValues,
                              ConfluenceUser confluenceUser,
                              String appName, TransactionTemplate transactionTemplate, ConfluenceUtilities confluenceUtilities,
                              PageManager pageManager, CQLSearchService cqlSearchService) {

    this.oldMacroName = oldMacroName;
    this.newMacroName = newMacroName;
    this.paramExist = paramExist;
    this.addParams = addParams;
    this.replaceValues = replaceValues;
    this.user = confluenceUser;
    this.appName = appName;
    this.pageManager = pageManager;
    this.cqlSearchService = cqlSearchService;
    this.transactionTemplate = transactionTemplate;
    this.confluenceUtilities = confluenceUtilities;

    // One builder is built per instance and reused for every page this instance parses.
    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder documentBuilder;
    try {
      // With this feature on, a body containing a DOCTYPE fails to parse, so the input cannot
      // declare entities of its own.
      dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      documentBuilder = dbfactory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      // If the factory does not support the feature, the builder stays null and each later parse
      // throws into the callers' catch blocks.
      documentBuilder = null;
    }
    this.documentBuilder = documentBuilder;

  }

  public void run() {

    // Sets the identity for calls made on the thread that executes run, so the search and the
    // saved versions are made as this user.
    AuthenticatedUserThreadLocal.set(user);

    logger.info("Renaming " + oldMacroName + " macro to " + newMacroName);
    logger.info("Running as User: " + user.getName());

    transactionTemplate.execute(new TransactionCallback() {
      @Override
      public Object doInTransaction() {

        try {

          int limit = 100;
          int start = 0;
          boolean finished = false;
          PageResponse<Content> searchResults;
          // page through the search results
          while (!finished) {
            // Results come 100 at a time: start is 0, then 100, then 200, until hasMore reports no
            // further results.
            searchResults = cqlSearchService.searchContent("macroName:" + oldMacroName, new SimplePageRequest(start, limit),
              new Expansion[0]);
            // apply changes to each page with that macro.
            for (Content content : searchResults.getResults()) {
              String pageName = content.getTitle();
              ContentEntityObject ceo = pageManager.getById(content.getId().asLong());
              logger.info("Migrating macros on page: " + pageName + " of type " + ceo.getType());
              // replaceMacroName catches its own errors and returns false, so a failing page is
              // logged and the loop goes on; only errors from the search or page lookup reach the
              // catch below and end the whole run.
              replaceMacroName(ceo);
            }
            if (searchResults.hasMore()) {
              start += limit;
            } else {
              finished = true;
            }
          }

        } catch (Exception e) {
          // Only the message is logged, and run still goes on to log completion.
          logger.error("Error renaming macro: " + e.getMessage());
        }
        return null;
      }
    });

    logger.info("Process Complete");
  }

  /**
   * Replace old Macro name with new macro name in page or blog post
   */
  public boolean replaceMacroName(ContentEntityObject ceo) {

    // The wrapper gives the parser a single root when the body has several top-level elements. Only
    // its children are serialized.
    String body = "<div>" + ceo.getBodyAsString() + "</div>";

    // convert named html entities like &nbsp; to numeric ones
    body = StringUtil.strtr(body, StringUtil.HTML401NamedToNumeric_m);

    try {

      InputSource is = new InputSource(new StringReader(body));
      Document doc = documentBuilder.parse(is);
      // The structured form and the older ac:macro form are handled in two passes over the same
      // document, so the saved body carries the edits of both.
      macros = doc.getElementsByTagName("ac:structured-macro");

      boolean modified = replaceMacros(doc);

      macros = doc.getElementsByTagName("ac:macro");
      boolean modified1 = replaceMacros(doc);

      // Pages where no pass changed anything get no new version.
      if (modified || modified1) {

        String result = writeChildren(doc);
        String versionComment = oldMacroName + " renamed to " + newMacroName + " by " + appName;
        confluenceUtilities.savePageVersion(ceo, user, versionComment, result, false, false);
      }

      // True means no exception occurred, whether or not a version was saved.
      return true;

    } catch (Exception e) {
      logger.error("Failed to Update macros on page: " + ceo.getDisplayTitle());
      logger.error("Due to: " + e.getMessage());
      return false;
    }
  }

  /**
   * Walks the current macros list, edits each macro whose ac:name equals oldMacroName, and returns
   * true if any was changed; doc is used only to create added parameter elements.
   */
  private boolean replaceMacros(Document doc) {

    boolean modified = false;

    // iterate through each macro call to find old Macro.
    for (int i = 0; i < macros.getLength(); i++) {
      Node macro = macros.item(i);
      NamedNodeMap attribs = macro.getAttributes();
      Node name = attribs.getNamedItem("ac:name");
      if (name.getNodeValue().equals(oldMacroName)) {
        logger.info("Found: " + oldMacroName);
        boolean macroModified = false;
        // With neither a parameter filter nor replacements, every matching macro is renamed
        // unconditionally.
        if (paramExist == null && replaceValues == null) {
          // No parameter specified so just rename the macro
          logger.info("Renaming Macro");
          name.setNodeValue(newMacroName);
          macroModified = true;
        } else { // parameter or replacement values specified so check the parameters
          // In this branch renaming happens only through an ac:parameter child, so a matching
          // macro without parameters is left unchanged.
          NodeList children = macro.getChildNodes();
          for (int j = 0; j < children.getLength(); j++) {
            Node child = children.item(j);
            if (child.getNodeName().equals("ac:parameter")) {
              // check if it has the right param
              NamedNodeMap parAtts = child.getAttributes();
              Node attr = parAtts.getNamedItem("ac:name");
              // A null paramExist here means replaceValues alone was given, and the first
              // parameter of any name triggers the rename.
              if (paramExist == null || attr.getNodeValue().equals(paramExist)) {
                logger.info("Renaming Macro");
                name.setNodeValue(newMacroName);
                macroModified = true;
                // Without replacements one matching parameter is enough, so the scan of the
                // remaining children stops.
                if (replaceValues == null) break;
              }
              if (replaceValues != null) {
                // replace the parameter value
                // loop through the values specified
                for (Triplet<String, String, String> entry : replaceValues) {
                  // If it has the matching parameter to modify and a value then replace it
                  if (attr.getNodeValue().equals(entry.getA()) && child.getFirstChild() != null
                      && child.getFirstChild().getNodeValue() != null) {
                    // Only the first child's text is examined. For example the entry ("title",
                    // "Old", "New") turns a title parameter holding "Old notes" into "New notes";
                    // String.replace changes every occurrence, not just the first.
                    Node node = child.getFirstChild();
                    logger.info("replacing value: " + node.getNodeValue());
                    String value = node.getNodeValue().replace(
                      entry.getB(),
                      entry.getC());
                    logger.info("with: " + value);
                    node.setNodeValue(value);
                    macroModified = true;
                  }
                }
              }
            }
          }
        }
        // add the parameters to this macro if it was modified
        if (macroModified && addParams != null) {
          // Added parameters go at the end of the macro's children and are appended even when a
          // parameter of that name already exists.
          for (Pair<String, String> entry : addParams) {
            logger.info("Adding Param: " + entry.getA() + ", " + entry.getB());
            Element child = doc.createElement("ac:parameter");
            child.setAttribute("ac:name", entry.getA());
            Text node = doc.createTextNode(entry.getB());
            child.appendChild(node);
            child.setNodeValue(entry.getB());
            macro.appendChild(child);
          }
        }
        modified = modified || macroModified;
      }
    }
    return modified;
  }

  // Constructor without Confluence services, for use outside of Confluence
  public MacroMigrationThread() {

    // These services stay null, so with this constructor only the String overload of
    // replaceMacroName can be used; run and the page overload call them.
    cqlSearchService = null;
    pageManager = null;
    appName = null;
    user = null;
    transactionTemplate = null;
    confluenceUtilities = null;

    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder documentBuilder;
    try {
      dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      documentBuilder = dbfactory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      documentBuilder = null;
    }
    this.documentBuilder = documentBuilder;
  }

  /**
   * Replaces the macros in the given content, returns the new content or null if nothing changed
   */
  public String replaceMacroName(String content, String oldMacroName, String newMacroName, String paramExist,
                                 List<Pair<String, String>> addParams, List<Triplet<String, String, String>> replaceValues) {

    // The settings are stored in fields because replaceMacros reads them from there, and they
    // remain in place for later calls on this instance.
    this.oldMacroName = oldMacroName;
    this.newMacroName = newMacroName;
    this.paramExist = paramExist;
    this.addParams = addParams;
    this.replaceValues = replaceValues;

    String result = null;

    // Same single-root wrapper as the page overload, dropped again by writeChildren.
    String body = "<div>" + content + "</div>";

    // convert named html entities like &eacute; to numeric ones
    body = StringUtil.strtr(body, StringUtil.HTML401NamedToNumeric_m);

    try {

      InputSource is = new InputSource(new StringReader(body));
      Document doc = documentBuilder.parse(is);
      macros = doc.getElementsByTagName("ac:structured-macro");

      boolean modified = replaceMacros(doc);

      macros = doc.getElementsByTagName("ac:macro");
      boolean modified1 = replaceMacros(doc);

      if (modified || modified1) {

        result = writeChildren(doc);

      }

    } catch (Exception e) {
      // A parse or serialization failure is logged and also yields null, the same as no change.
      logger.error("Failed to Update macros due to: " + e.getMessage());
      return null;
    }

    // Null here means neither pass changed a macro.
    return result;
  }

  /**
   * The wrapper div's children, written by the DOM's own serializer: the prefixed names as parsed,
   * though their namespaces are undeclared; escaped text stays escaped, and no XML declaration.
   */
  private static String writeChildren(Document doc) {
    LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
    // writeToString is called once per child node, so without this each piece would begin with its
    // own declaration.
    serializer.getDomConfig().setParameter("xml-declaration", false);
    StringBuilder writer = new StringBuilder();
    // Only direct children of the wrapper are written, each with its whole subtree.
    for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
      writer.append(serializer.writeToString(node));
    }
    return writer.toString();
  }
}

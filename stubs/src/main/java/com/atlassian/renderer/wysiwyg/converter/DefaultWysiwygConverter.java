// Stand-in for the host API type com.atlassian.renderer.wysiwyg.converter.DefaultWysiwygConverter: only the members that the plug-ins call.
package com.atlassian.renderer.wysiwyg.converter;

public class DefaultWysiwygConverter {
}

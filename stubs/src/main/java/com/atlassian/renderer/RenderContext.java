// Stand-in for the host API type com.atlassian.renderer.RenderContext: only the members that the plug-ins call.
package com.atlassian.renderer;

public class RenderContext {
}

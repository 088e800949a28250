// Stand-in for the host API type com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId: only the members that the plug-ins call.
package com.atlassian.confluence.content.render.xhtml.storage.macro;

public final class MacroId {
    private final String id_m;

    private MacroId(String id) {
        id_m = id;
    }

    public static MacroId fromString(String id) {
        return new MacroId(id);
    }

    public String getId() {
        return id_m;
    }

    @Override
    public String toString() {
        return id_m;
    }
}

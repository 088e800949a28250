// Stand-in for the host API type com.atlassian.confluence.xhtml.api.MacroDefinition: only the members that the plug-ins call.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.fugue.Option;
import java.util.Map;
import java.util.Optional;

public class MacroDefinition {
    private String name_m;
    private Map<String, String> parameters_m;
    private Map<String, Object> typedParameters_m;
    private final String body_m;
    private final MacroId macroId_m;

    public MacroDefinition(String name, String body, Map<String, String> parameters, Map<String, Object> typedParameters, MacroId macroId) {
        name_m = name;
        body_m = body;
        parameters_m = parameters;
        typedParameters_m = typedParameters;
        macroId_m = macroId;
    }

    public String getName() {
        return name_m;
    }

    public void setName(String name) {
        name_m = name;
    }

    public String getBodyText() {
        return body_m;
    }

    public Map<String, String> getParameters() {
        return parameters_m;
    }

    public void setParameters(Map<String, String> parameters) {
        parameters_m = parameters;
    }

    public String getParameter(String name) {
        return parameters_m.get(name);
    }

    public Map<String, Object> getTypedParameters() {
        return typedParameters_m;
    }

    public void setTypedParameters(Map<String, Object> typedParameters) {
        typedParameters_m = typedParameters;
    }

    public <T> T getTypedParameter(String name, Class<T> type) {
        Object value = typedParameters_m.get(name);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public Option<MacroId> getMacroId() {
        return Option.option(macroId_m);
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroId_m);
    }
}

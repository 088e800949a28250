// Stand-in for the host API type com.atlassian.confluence.api.model.content.Label: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

public class Label {
    private final String prefix_m;
    private final String label_m;

    public Label(String prefix, String label) {
        prefix_m = prefix;
        label_m = label;
    }

    public Label(LabelBuilder builder) {
        this("global", builder.label_m);
    }

    public String getPrefix() {
        return prefix_m;
    }

    public String getLabel() {
        return label_m;
    }

    public static class LabelBuilder {
        private final String label_m;

        public LabelBuilder(String label) {
            label_m = label;
        }
    }
}

// Stand-in for the host API type com.atlassian.confluence.labels.LabelManager: only the members that the plug-ins call.
package com.atlassian.confluence.labels;

public interface LabelManager {
    Label getLabel(String name);
    Label createLabel(Label label);
    int addLabel(Labelable content, Label label);
}

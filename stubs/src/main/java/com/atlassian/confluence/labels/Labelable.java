// Stand-in for the host API type com.atlassian.confluence.labels.Labelable: only the members that the plug-ins call.
package com.atlassian.confluence.labels;

import java.util.List;

public interface Labelable {
    List<Label> getLabels();
}

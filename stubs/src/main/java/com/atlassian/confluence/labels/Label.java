// Stand-in for the host API type com.atlassian.confluence.labels.Label: only the members that the plug-ins call.
package com.atlassian.confluence.labels;

import java.io.Serializable;

public class Label implements Serializable {
    private final String name_m;

    public Label(String name) {
        name_m = name;
    }

    public String getName() {
        return name_m;
    }

    public String getDisplayTitle() {
        return name_m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && name_m.equals(((Label) o).name_m);
    }

    @Override
    public int hashCode() {
        return name_m.hashCode();
    }

    @Override
    public String toString() {
        return name_m;
    }
}

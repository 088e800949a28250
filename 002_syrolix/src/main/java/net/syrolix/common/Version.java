/*
 * Parses dotted version strings into up to three integer parts and orders them part by part. A
 * missing minor or dot part defaults to 0, so 7.13 is read as 7.13.0.
 */
package net.syrolix.common;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version implements Serializable {
    public int major;
    public int minor = 0;
    public int dot = 0;
    
    private final Logger logger = LoggerFactory.getLogger(Version.class);

    /**
     * Integer.parseInt throws NumberFormatException on any non-numeric part, and any part after
     * the third is ignored.
     */
    private Version(String version) {
        String[] data = version.split("\\.");

        major = Integer.parseInt(data[0]);
        if (data.length > 1) {
            minor = Integer.parseInt(data[1]);
        }
        if (data.length > 2) {
            dot = Integer.parseInt(data[2]);
        }
    }

    public static Version getInstance(String version) {
        if (version == null || version.isEmpty()) {
            return null;
        }

        return new Version(version);
    }

    public boolean equals(Version version) {
        if (version != null) {
            return major == version.major &&
                    minor == version.minor &&
                    dot == version.dot;
        }
        return false;
    }

    public boolean before(String version) {
        return before(new Version(version));
    }

    /**
     * Compares major, then minor, then dot: 7.13.0 is before 7.13.5 and before 8.0.0, while two
     * equal versions are not before each other.
     */
    public boolean before(Version version) {
        return (major < version.major) ||
                (major == version.major && minor < version.minor) ||
                (major == version.major && minor == version.minor && dot < version.dot);
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%d", major, minor, dot);
    }
}

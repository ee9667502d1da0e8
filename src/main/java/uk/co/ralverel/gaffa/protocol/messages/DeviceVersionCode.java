/*
 * Stores three version numbers unchecked and prints them dot-separated, so 1, 7 and 0 give
 * "1.7.0".
 */
package uk.co.ralverel.gaffa.protocol.messages;

/**
 * A firmware version: major, minor and build.
 */
public class DeviceVersionCode {

    private final int major;
    private final int minor;
    private final int build;

    public DeviceVersionCode(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    public String toString() {
        return major + "." + minor + "." + build;
    }
}

/*
 * Builds asset addresses from a JVM system property. The property is read on every call, so
 * changing it takes effect at once, and a missing property fails before any request is made.
 */
package unnamed;

/**
 * Where releases come from. The setting alritix.release.url gives the address the assets are under
 * (the GitHub release download URL, or a local server).
 */
public final class ReleaseSource {
    public static final String URL_SETTING = "alritix.release.url";
    public final String id;
    public final String displayName;

    public ReleaseSource(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String assetUrl(String assetName) {
        String base = System.getProperty(URL_SETTING);
        if (base == null) {
            throw new IllegalStateException("Set " + URL_SETTING + " to the release download URL");
        }
        // Trailing slashes are cut first so that exactly one slash separates base and name; e.g. a
        // base ending in two slashes plus a.apk gives a single slash before a.apk.
        return base.replaceAll("/+$", "") + "/" + assetName;
    }
}

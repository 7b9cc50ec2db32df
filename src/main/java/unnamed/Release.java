/*
 * A value type for a release. Equality and hashing use both the tag and the asset list, so two
 * releases with the same tag but different assets are not equal.
 */
package unnamed;

import java.util.List;

/** A published release: its tag and its asset names. */
public final class Release {
    public final String tag;
    public final List<String> assets;

    public Release(String tag, List<String> assets) {
        this.tag = tag;
        this.assets = assets;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Release && tag.equals(((Release) other).tag) && assets.equals(((Release) other).assets);
    }

    @Override
    public int hashCode() {
        // Equal releases always get equal hashes, since both parts come from the fields that
        // equals compares.
        return tag.hashCode() * 31 + assets.hashCode();
    }

    @Override
    public String toString() {
        return "Release(tag=" + tag + ", assets=" + assets + ")";
    }
}

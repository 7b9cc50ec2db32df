/*
 * A plain record of a download's source, asset, validator and length; validator and length are
 * nullable references, so either may be absent.
 */
package unnamed;

/** What a later resume checks the part file against: the validator and the full length. */
public final class ResumeInfo {
    public final String source;
    public final String assetName;
    public final String validator;
    public final Long length;

    public ResumeInfo(String source, String assetName, String validator, Long length) {
        this.source = source;
        this.assetName = assetName;
        this.validator = validator;
        this.length = length;
    }
}

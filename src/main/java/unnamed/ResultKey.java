/*
 * Immutable key built from a builder's five values, with equality and hashing based on those
 * values.
 */
package unnamed;

import java.util.Arrays;

public final class ResultKey {
    public final Identifier actionTag;
    public final Boolean displayActionTag;
    public final Option identifier;
    public final Option itemOptions;
    public final Tag itemTag;

    /**
     * Each builder value is cast to its field's type, so a value of another type makes
     * construction throw ClassCastException.
     */
    public ResultKey(Builder builder) {
        this.itemTag = (Tag) builder.itemTag;
        this.displayActionTag = (Boolean) builder.displayActionTag;
        this.actionTag = (Identifier) builder.actionTag;
        this.identifier = (Option) builder.identifier;
        this.itemOptions = (Option) builder.itemOptions;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ResultKey) {
            ResultKey uIElementKey = (ResultKey) obj;
            // Two keys are equal when all five fields match through Objects.equal; the
            // null-to-null comparisons always hold and do not change the result.
            if (Objects.equal(this.itemTag, uIElementKey.itemTag) && Objects.equal((Object) null, (Object) null) && Objects.equal(this.displayActionTag, uIElementKey.displayActionTag) && Objects.equal((Object) null, (Object) null) && Objects.equal(this.actionTag, uIElementKey.actionTag) && Objects.equal(this.identifier, uIElementKey.identifier) && Objects.equal(this.itemOptions, uIElementKey.itemOptions)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        Object obj2 = this.identifier;
        Object obj3 = this.itemOptions;
        // The hash covers the same five fields as equals, placed in a seven-slot array whose slots
        // 1 and 3 are always null, so equal keys get equal hashes.
        Object[] elements = new Object[7];
        elements[0] = this.itemTag;
        elements[1] = null;
        elements[2] = this.displayActionTag;
        elements[3] = null;
        elements[4] = this.actionTag;
        elements[5] = obj2;
        elements[6] = obj3;

        return Arrays.hashCode(elements);
    }
}

/*
 * Immutable zoom range holding minimum and maximum ratios; the zoom ratio itself is fixed at 1.0,
 * so it is printed but not stored.
 */
package unnamed;

public final class ZoomValue {
    public final float minZoomRatio;
    public final float maxZoomRatio;

    public ZoomValue(float minZoomRatio, float maxZoomRatio) {
        this.minZoomRatio = minZoomRatio;
        this.maxZoomRatio = maxZoomRatio;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // The constant 1.0 term always compares equal, leaving the two stored ratios to
            // decide; Float.compare treats NaN as equal to itself.
            return obj instanceof ZoomValue && Float.compare(1.0F, 1.0F) == 0 && Float.compare(this.minZoomRatio, ((ZoomValue)obj).minZoomRatio) == 0 && Float.compare(this.maxZoomRatio, ((ZoomValue)obj).maxZoomRatio) == 0;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.maxZoomRatio) + FloatHashKt.floatHash(this.minZoomRatio, Float.hashCode(1.0F) * 31, 31);
    }

    @Override
    public final String toString() {
        return FloatHashKt.appendAndClose(new StringBuilder("ZoomValue(zoomRatio=1.0, minZoomRatio=").append(this.minZoomRatio).append(", maxZoomRatio="), this.maxZoomRatio, ')');
    }
}

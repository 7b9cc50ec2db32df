/*
 * Immutable description of exposure compensation: a supported flag, an index, the allowed range
 * and the step as an Android Rational, compared and hashed field by field.
 */
package unnamed;

import android.util.Range;
import android.util.Rational;

public final class ExposureCompValue {
   public final boolean supported;
   public final int index;
   public final Range range;
   public final Rational step;

   public ExposureCompValue(boolean supported, int index, Range range, Rational step) {
      super();
      this.supported = supported;
      this.index = index;
      this.range = range;
      this.step = step;
   }

   @Override
   public final boolean equals(Object other) {
      // Range and step are compared with equals, so instances built from equal ranges and steps
      // are equal even when they are distinct objects.
      if (this != other) {
         return other instanceof ExposureCompValue
             && this.supported == ((ExposureCompValue)other).supported
             && this.index == ((ExposureCompValue)other).index
             && this.range.equals(((ExposureCompValue)other).range)
             && this.step.equals(((ExposureCompValue)other).step);
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      // Starts from the supported flag's hash times 31, folds in index, then adds range and step
      // with multiplier 31.
      return this.step.hashCode() + (this.range.hashCode() + IntHashKt.intHash(this.index, Boolean.hashCode(this.supported) * 31, 31)) * 31;
   }

   @Override
   public final String toString() {
      boolean supported = this.supported;
      int index = this.index;
      Range range = this.range;
      Rational step = this.step;
      StringBuilder builder = new StringBuilder("EvCompValue(supported=");
      builder.append(supported);
      builder.append(", index=");
      builder.append(index);
      builder.append(", range=");
      builder.append(range);
      builder.append(", step=");
      builder.append(step);
      builder.append(')');
      return builder.toString();
   }
}

/*
 * Immutable city record that also holds the sine and cosine of its latitude and longitude,
 * computed once in the constructor. Equality, hashing and the text form go field by field and
 * include the precomputed terms.
 */
package unnamed;

import java.util.Arrays;

public final class City {
   public final String name;
   public final float lat;
   public final float lon;
   public final int rank;
   public final boolean capital;
   public final boolean megacity;
   public final float[] projectionTerms;

   /**
    * projectionTerms holds sin(lat), cos(lat), sin(lon) and cos(lon), with degrees turned into
    * radians first; lat 0 and lon 90 give about [0, 1, 1, 0].
    */
   public City(String name, float lat, float lon, int rank, boolean capital, boolean megacity) {
      super();
      float[] latLondeg = new float[]{lat, lon};
      float[] projectionTerms = new float[4];
      double latRad = Math.toRadians((double)latLondeg[0]);
      double lonRad = Math.toRadians((double)latLondeg[1]);
      projectionTerms[0] = (float)Math.sin(latRad);
      projectionTerms[1] = (float)Math.cos(latRad);
      projectionTerms[2] = (float)Math.sin(lonRad);
      projectionTerms[3] = (float)Math.cos(lonRad);
      this.name = name;
      this.lat = lat;
      this.lon = lon;
      this.rank = rank;
      this.capital = capital;
      this.megacity = megacity;
      this.projectionTerms = projectionTerms;
   }

   @Override
   public final boolean equals(Object other) {
      // Unlike ==, Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0. The
      // array is compared element by element.
      if (this != other) {
         return other instanceof City
             && this.name.equals(((City)other).name)
             && Float.compare(this.lat, ((City)other).lat) == 0
             && Float.compare(this.lon, ((City)other).lon) == 0
             && this.rank == ((City)other).rank
             && this.capital == ((City)other).capital
             && this.megacity == ((City)other).megacity
             && Arrays.equals(this.projectionTerms, ((City)other).projectionTerms);
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      // Folds name, lat, lon, rank and both flags through the hash helpers with multiplier 31,
      // innermost first, then adds the array's content hash.
      return Arrays.hashCode(this.projectionTerms) + HashingKt.booleanHash(HashingKt.booleanHash(IntHashKt.intHash(this.rank, FloatHashKt.floatHash(this.lon, FloatHashKt.floatHash(this.lat, this.name.hashCode() * 31, 31), 31), 31), 31, this.capital), 31, this.megacity);
   }

   @Override
   public final String toString() {
      // Produces City(name=..., lat=..., ..., projectionTerms=[...]), with the array shown through
      // Arrays.toString.
      String name = this.name;
      float lat = this.lat;
      float lon = this.lon;
      int rank = this.rank;
      boolean capital = this.capital;
      boolean megacity = this.megacity;
      String terms = Arrays.toString(this.projectionTerms);
      StringBuilder builder = new StringBuilder("City(name=");
      builder.append(name);
      builder.append(", lat=");
      builder.append(lat);
      builder.append(", lon=");
      builder.append(lon);
      builder.append(", rank=");
      builder.append(rank);
      builder.append(", capital=");
      builder.append(capital);
      builder.append(", megacity=");
      builder.append(megacity);
      builder.append(", projectionTerms=");
      builder.append(terms);
      builder.append(')');
      return builder.toString();
   }
}

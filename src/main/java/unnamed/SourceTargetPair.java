/*
 * Immutable pair of a SourceHandle and a TargetHandle, compared by identity.
 */
package unnamed;

public final class SourceTargetPair {
   public final SourceHandle source;
   public final TargetHandle target;

   public SourceTargetPair(SourceHandle source, TargetHandle target) {
      super();
      this.source = source;
      this.target = target;
   }
}

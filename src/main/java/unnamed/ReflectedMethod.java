/*
 * Adds nothing to MethodBase; its constructor can throw NoSuchMethodException.
 */
package unnamed;

public final class ReflectedMethod extends MethodBase {
   public ReflectedMethod(Class type) throws NoSuchMethodException {
      super(type);
   }
}

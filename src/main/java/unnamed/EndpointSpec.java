/*
 * Also declares no members, giving classes a common type to implement.
 */
package unnamed;

public interface EndpointSpec {
}

/*
 * An unchecked exception type with no state or message of its own.
 */
package prirotor;

public final class RaveException extends RuntimeException {
}

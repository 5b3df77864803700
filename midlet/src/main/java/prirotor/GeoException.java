/*
 * Checked exception for geodata errors, with or without a message.
 */
package prirotor;

public class GeoException extends Exception {
    public GeoException() {
    }

    public GeoException(String message) {
        super(message);
    }
}

package uk.co.alrotro.wtm.velocity;

/**
 * Thrown when a client goes past the number of connections or actions allowed
 * in a velocity period.
 */
public class VelocityExceededException extends Exception {
    private static final long serialVersionUID = 1L;

    public VelocityExceededException(String message) {
        super(message);
    }
}

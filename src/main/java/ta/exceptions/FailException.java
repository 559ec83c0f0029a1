package ta.exceptions;

public class FailException extends RuntimeException {
    /**
     * Kept here because the implicit super() call leaves the superclass message null.
     */
    private final String privMessage;

    public FailException(String message) {
        privMessage = message;
    }

    @Override
    public String getMessage() {
        // A null message appears as the text "null" after the fixed prefix.
        return "Test failed due to an unrecoverable failed condition: " + privMessage;
    }
}

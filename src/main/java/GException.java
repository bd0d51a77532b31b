import java.security.PrivilegedActionException;

public class GException extends Exception {

    public String message;

    /**
     * Constructs an GException with the specified detail message.
     * @param s the detail message
     */
    public GException(String s) {
        super(s);
        this.message = s;
    }

    public GException(Exception e) {
        this(getMessage(e));
    }

    private static String getMessage(Exception e) {
        // Unwraps it so the message comes from the exception thrown inside the privileged action;
        // it may be null.
        if (e instanceof PrivilegedActionException) {
            // extract the wrapped exception
            e = ((PrivilegedActionException) e).getException();
        }
        return e.getMessage();
    }
}

// Stand-in for the platform's commons-utils: an unchecked wrapper exception.
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

    public UncheckedException(String message) {
        super(message);
    }

    public UncheckedException(Throwable cause) {
        super(cause);
    }
}

/* Replacement server: a refused request; its message is the envelope's msg. */
package stubserver;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}

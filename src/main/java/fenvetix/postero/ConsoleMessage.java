/*
 * Holds a message string together with an int colour resource.
 */
package fenvetix.postero;

public class ConsoleMessage {

    public String message;

    int colorResource;
}

/*
 * Callback that receives a loader, an int code and a message, and returns a boolean.
 */
package unnamed;

public interface ResponseListener {
   boolean accept(ResponseLoader loader, int code, String message);
}

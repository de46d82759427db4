/*
 * A code and message posted through EventBus; both fields are final.
 */
package tw.garrivan.mdn;

public class MessageEvent {
    public final int code;
    public final String message;

    public MessageEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

package engine.bot.json;

/**
 * Stand-in JSON type of the AIML engine: the error for malformed JSON text.
 */
public class ElvaJsonException extends Exception {

    public ElvaJsonException(Throwable cause) {
        super(cause);
    }
}

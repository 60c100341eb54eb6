package engine.bot.json;

/**
 * Stand-in JSON type of the AIML engine: parses an answer of the engine.
 */
public class ElvaJsonParser {

    public static ElvaJsonObject parse(String text) throws ElvaJsonException {
        return new ElvaJsonObject(text);
    }
}

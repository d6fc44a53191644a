package markup;

/**
 * Malformed markup, as reported by the pull parser under MarkupReader.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}

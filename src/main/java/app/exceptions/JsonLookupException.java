/*
 * LookupException for unparseable JSON; it adds no state and passes code and description straight
 * up.
 */
package app.exceptions;

/**
 * A JSON document that could not be parsed for a lookup.
 */
public class JsonLookupException extends LookupException {

    public JsonLookupException(String code, String description) {
        super(code, description);
    }
}

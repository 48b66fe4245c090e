/*
 * The HTTP method and header pairs of the speech request: a JSON body is posted, and MPEG audio is
 * asked for in return.
 */
package common;

/** Request method and headers of the speech request. */
public final class ApiConstants {
    public static final String REQUEST_METHOD = "POST";
    public static final String REQUEST_HEADER = "Content-Type";
    public static final String REQUEST_HEADER_VALUE = "application/json";
    public static final String EXTRA_HEADER = "Accept";
    public static final String EXTRA_HEADER_VALUE = "audio/mpeg";

    private ApiConstants() {
    }
}

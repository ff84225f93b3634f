package rs.lib;

/**
 * Parameters that every request to the server carries, as the server holds them.
 */
public class RequestParams extends ServerParams {
}

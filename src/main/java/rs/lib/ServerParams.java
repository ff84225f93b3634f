package rs.lib;

/**
 * Parameters that every request to the server carries.
 */
public class ServerParams extends ObjectMap {
}

/*
 * Holds the app-wide server address, extra request parameters and API version that are used to
 * build request URLs. It also turns a JSON error object into an Exception. The single instance is
 * created with instantiate and read back with geti, and a second instantiate call throws. When the
 * yo.server.url system property is set, it overrides the stored address each time the address is
 * read.
 */
package yo.lib.model.server;

import org.json.JSONObject;

import rs.lib.RequestParams;
import rs.lib.json.JsonUtil;

public class YoServer {
    private static YoServer ourInstance = null;

    /**
     * Must run before geti is used, since geti returns null until then.
     */
    public static YoServer instantiate(String serverUrl) {
        if (ourInstance != null)  {
            throw new Error("Singleton can only be accessed through Singleton.getInstance()");
        }
        ourInstance = new YoServer(serverUrl);
        return ourInstance;
    }

    private static final String TEST_SERVER_URL = "http://test.server.example";

    /**
     * System property with the server address (e.g. http://127.0.0.1:8080); when set, it stands
     * in for the address the app was given, in every URL built here and for the location server.
     */
    public static final String SERVER_URL_PROPERTY = "yo.server.url";

    public int version = 0;

    private static String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
    public String locationServerUrl;
    private String myServerUrl;
    private RequestParams myParams;

    /**
     * A null address falls back to the test server constant. locationServerUrl is read from the
     * system property only here, once, and stays null when the property is unset.
     */
    public YoServer(String server) {
        if (server == null) {
            server = TEST_SERVER_URL;
        }
        myServerUrl = server;
        locationServerUrl = System.getProperty(SERVER_URL_PROPERTY);
        myParams = new RequestParams();
    }


    /**
     * Returns null when there is no error key. Otherwise the message reads like id=<id>, <text>,
     * with the text taken from the $t field.
     */
    public static Exception findServerSideError(JSONObject json) {
        if (!json.has("error")) return null;

        JSONObject errorObject = JsonUtil.getObject(json, "error");
        String errorMessage = JsonUtil.getString(errorObject, "$t");
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(JsonUtil.getString(errorObject, "id"));
        sb.append(", ").append(errorMessage);

        return new Exception(sb.toString());
    }

    public String getServerUrl() {
        // The property is read on every call, so setServerUrl has no visible effect while the
        // property is set.
        return System.getProperty(SERVER_URL_PROPERTY, myServerUrl);
    }

    public void setServerUrl(String v) {
        myServerUrl = v;
    }

    public String getServerName() {
        String serverName = getServerUrl();
        int index = serverName.indexOf(".server.example");
        if (index != -1) serverName = serverName.substring(0, index);
        index = serverName.indexOf("http://");
        if (index != -1) serverName = serverName.substring("http://".length());
        return serverName;
    }

    public String getServerScriptUrl() {
        return getServerUrl() + SCRIPT_PATH;
    }

    public RequestParams getParams() {
        return myParams;
    }

    public static YoServer geti() {
        return ourInstance;
    }
}

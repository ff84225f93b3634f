/*
 * A content provider that answers search-suggestion queries by calling a location autocomplete
 * service and returning the results as a MatrixCursor with the standard SearchManager suggestion
 * columns. query takes the search term from the URI's last path segment, skips short non-CJK
 * terms, checks network access, fetches a JSON array synchronously with OkHttp and maps each
 * element to one row. An empty result or any failure becomes a single informational row with
 * intent data "error", except on an authority containing ".tv", where the cursor stays empty.
 * Server URL and language are read lazily on the first query and cached in fields; the insert,
 * update and delete methods change nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.json.JsonUtil;
import rs.lib.loader.NetworkLock;
import rs.lib.locale.RsLocale;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.lib.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {
    private String myLanguage;
    private String myServerUrl;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Does no setup here; the fields are filled lazily in query instead.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log2.log("LocationSuggestionProvider.query()");
        // Both values are captured once, so a later locale or server change is not picked up by
        // this provider instance.
        if (myServerUrl == null) {
            myServerUrl = YoServer.geti().locationServerUrl;
            myLanguage = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
        }

        String columnNames[] = {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
        };
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        // The last path segment is the typed term; when it is the bare query path constant, no
        // term was given and it is treated as empty.
        String searchFor = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(searchFor)) {
            searchFor = "";
        }

        // The TV variant is detected from the authority; it receives no "nothing found" or error
        // rows.
        boolean isTv = uri.getAuthority().indexOf(".tv") != -1;
        String encodedSearch;
        try {
            encodedSearch = URLEncoder.encode(searchFor, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log2.logException(e);
            return null;
        }
        String serverUrl = myServerUrl;
        if (serverUrl == null) {
            Log2.logError("serverUrl is null");
            return null;
        }
        // Terms with CJK or Hangul characters are allowed at one character and send
        // min_term_length=1. Other terms of two characters or fewer, such as "pa", return an empty
        // cursor without any request, while "par" is sent.
        int minTermLength = StringUtil.containsCjkOrHangul(searchFor) ? 1 : -1;
        if (minTermLength == -1 && searchFor.length() <= 2) return matrixCursor;
        // Asks for at most 20 matches, and adds lang only when a normalized locale was found.
        String urlString = serverUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + encodedSearch;
        urlString += "&max_response_count=20";
        if (minTermLength != -1) {
            urlString += "&min_term_length=" + minTermLength;
        }
        if (myLanguage != null) {
            urlString += "&lang=" + myLanguage;
        }
        Exception ex = null;
        boolean haveInternet = false;
        BufferedInputStream in = null;
        ByteArrayOutputStream bos = null;
        JSONArray array = null;
        JSONObject object;
        try {
            // The checks run in order and the first failure stops the request; when access is
            // locked, haveInternet stays false, so the error row reads "Network not available".
            if (NetworkLock.isInternetAccessLocked()) {
                ex = new RsError("internetAccessLocked", "No connection");
            }
            if (ex == null) {
                haveInternet = AppContext.getInstance().isNetworkAvailable();
                if (!haveInternet) {
                    ex = new RsError("noConnection", "No connection");
                }
            }
            if (ex == null){
                Log2.log("LocationSuggestionProvider.query(): urlString=" + urlString);
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(2, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(urlString);
                Request request = requestBuilder.build();
                // execute blocks the calling thread until a response or a timeout: 2 seconds to
                // connect, 5 to read or write.
                Response response = client.newCall(request).execute();
                if (response == null) {
                    Log2.log("LocationSuggestionProvider.query(): response null!");
                    ex = new Exception("response null!");
                } else {
                    Log2.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
                    if (!response.isSuccessful()) {
                        ex = new RsError("httpError", "Http error " + response.code());
                    } else {
                        in = new BufferedInputStream(response.body().byteStream());
                        bos = new ByteArrayOutputStream();
                        copy(in, bos);
                        byte[] bytes = bos.toByteArray();
                        Log2.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
                        // A decoding or JSON parse failure is stored in ex so it takes the same
                        // error-row path as a network failure.
                        try {
                            String responseContent = new String(bytes, "UTF-8");
                            array = new JSONArray(responseContent);
                        } catch (Exception e) {
                            ex = e;
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            ex = e;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException f) {
                f.printStackTrace();
            }
            try {
                if (bos != null) bos.close();
            } catch (IOException f) {
                f.printStackTrace();
            }
        }
        if (ex == null){
            // Each element gives a row: geoname_id as _ID, name as the first line, and as the
            // second line the part of value after its first ", ", so "Paris, Ile-de-France,
            // France" gives "Ile-de-France, France". The whole element is serialized as intent
            // data.
            if (array.length() != 0) {
                for (int i = 0, I = array.length(); i < I; i++) {
                    try {
                        object = (JSONObject)array.get(i);
                        String id = object.getString("geoname_id");
                        String title = object.getString("name");
                        if (Log2.debug) title += " \"" + id + "\"";
                        String value = object.getString("value");
                        String subtitle = "";
                        int separatorPos = value.indexOf(", ");
                        if (separatorPos != -1) {
                            subtitle = value.substring(separatorPos + 2);
                        }

                        String intentData = JsonUtil.toJsonString(object);

                        Object columnValues[] = {
                                id,
                                title,
                                subtitle,
                                intentData,
                                R.drawable.ic_empty,
                                R.drawable.ic_yowindow_card,
                                "application/mime",
                        };

                        matrixCursor.addRow(columnValues);
                    } catch (JSONException e) {
                        Log2.logException(e);
                        break;
                    }
                }
            }
            else { // not found
                // The "0" id and "error" intent data let the receiver tell this message row apart
                // from a real location.
                if (!isTv) {
                    String title = RsLocale.format("Nothing was found for \"{0}\"", new String[]{searchFor});
                    String subtitle = "";
                    Object columnValues[] = {
                            "0",
                            title,
                            subtitle,
                            "error",
                            R.drawable.ic_action_about,
                            R.drawable.ic_yowindow_card,
                            "application/mime",
                    };

                    matrixCursor.addRow(columnValues);
                }
            }
        }
        else { // error
            if (!isTv) {
                // haveInternet true means the network was reported available, so the failure came
                // from the request or the response, and the row says "Network error".
                String title = haveInternet? RsLocale.translate("Network error") : RsLocale.translate("Network not available");
                String subtitle = "";
                Object columnValues[] = {
                        "0",
                        title,
                        subtitle,
                        "error",
                        R.drawable.ic_action_about,
                        R.drawable.ic_yowindow_card,
                        "application/mime",
                };

                matrixCursor.addRow(columnValues);
            }
        }

        return matrixCursor;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; closing either stream is left to the
     * caller.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

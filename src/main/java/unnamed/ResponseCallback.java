/*
 * Receives a request's result: a status code with the parsed JSON, or with the error text.
 */
package unnamed;

import org.json.JSONObject;

public interface ResponseCallback {
    void onSuccess(int statusCode, JSONObject response);

    void onFailure(int statusCode, String errorResponse);
}

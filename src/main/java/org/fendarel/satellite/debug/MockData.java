/*
 * Manual debug helpers that each drive one network path and report only through L.e logging. Two
 * of them post fixed bodies through Volley: a JSON array of account hashes, and a client
 * registration with a Basic Authorization header. Two run work on AsyncTask background threads:
 * downloading the location file and reading a URL's last-modified value. Each Volley call creates
 * its own RequestQueue, so the methods share no state and can be called in any order.
 */
package org.fendarel.satellite.debug;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.fendarel.satellite.network.LocationManager;
import org.fendarel.satellite.network.NetworkUtils;
import org.fendarel.satellite.requests.GetBalanceRequest;

public class MockData {

    /**
     * Adds five fixed account hashes to a new GetBalanceRequest built from the context.
     */
    public static void buildBalanceRequest(final Context context) {
        final GetBalanceRequest request = new GetBalanceRequest(context);

        request.addAccountHash("N4rxxfHpziahyRRs0v1pnQ==");
        request.addAccountHash("qvFjCC25C45fitjYWLnLog==");
        request.addAccountHash("u5GNu8mvtKfW9/YvsFSS2A==");
        request.addAccountHash("DQFX5Zh9t0f6772UXUOMyw==");
        request.addAccountHash("U6zQQso1Ve5XUI2Cb9Iy8w==");
    }

    public static void sendBalanceRequest(final Context context) {
        // POSTs to a fixed URL. The listeners pass themselves as the first argument of L.e,
        // whereas registerClient passes MockData.class.
        final StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://mtsat.broker.example",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        L.e(this, "response: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        L.e(this, "error: " + error);
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                return "[\"N4rxxfHpziahyRRs0v1pnQ==\",\"qvFjCC25C45fitjYWLnLog==\",\"u5GNu8mvtKfW9/YvsFSS2A==\",\"DQFX5Zh9t0f6772UXUOMyw==\",\"U6zQQso1Ve5XUI2Cb9Iy8w==\"]".getBytes();
            }
        };

        // Volley.newRequestQueue builds and starts a fresh queue on each call. The listeners run
        // when the response or error arrives.
        Volley.newRequestQueue(context).add(request);
    }

    public static void downloadCountriesRegionsCitiesFile(final Context context) {
        // LocationManager.downloadFile does network I/O, which Android refuses on the main thread,
        // so it runs in doInBackground.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LocationManager.downloadFile(context);
                return null;
            }
        }.execute();
    }

    public static void getUrlHeader(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Reads the header off the main thread for the same reason, then logs the returned
                // value.
                L.e(MockData.class, "last modified: " + NetworkUtils.getURLLastModified("http://reference.broker.example/CountriesRegionsCities.json"));
                return null;
            }

        }.execute();
    }

    /**
     * Fixed JSON registration payload with test client, account and device fields. registerClient
     * sends it as the request body.
     */
    private static final String REGISTRATION_BODY = "{ \"registrationType\": \"REG_WITH_DEMO\", \"account\" : {\"async\": true,\"real\": true,\"type\": \"mt4\"},\"client\": {\"age\": \"0-25\",\"birthDay\": \"1985-12-12\",\"docNumber\": \"0000000000\",\"email\": \"test.user@mail.example\",\"emailValidated\": false,\"factCity\": \"Podgorica\",\"factCountryIso3\": \"MNE\",\"firstName\": \"dgfdfgdf\",\"lastName\": \"dfjgkdfjg\",\"password\": \"NYobWNdTss2LWR50GtLBCg92dPVcKjWtlntaK+x9jeS=\",\"phone\": \"000000000000\",\"phoneValidated\": false,\"timezoneOffset\": \"+1\"},\"commonInfo\": {\"brokerCode\": \"BVI\",\"deviceType\": \"TABLET\",\"ip\": \"203.0.113.70\",\"langIso3\": \"eng\",\"operationSystem\": \"ANDROID\"}}";

    public static void registerClient(final Context context) {
        final StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://secure-test.broker.example/rest/reg/registerClient",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        L.e(MockData.class, "response: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        L.e(MockData.class, "error: " + error);
                    }
                }
        ) {
            // Replaces Volley's default empty header map with a single Basic Authorization header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Basic bG9naW4yOnBhc3My");
                return params;
            }

            // Declares the body as UTF-8 JSON so the server parses REGISTRATION_BODY as JSON.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return REGISTRATION_BODY.getBytes();
            }
        };

        // Calls the overridden methods directly to log headers, body and content type before
        // sending. getHeaders and getBody declare AuthFailureError, which is why the catch is
        // needed, although the overrides shown never throw it.
        try {
            L.e(MockData.class, "headers: " + request.getHeaders().toString());
            if(request.getBody() != null) {
                L.e(MockData.class, "body: " + new String(request.getBody()));
            }
            L.e(MockData.class, "content type: " + request.getBodyContentType());
        } catch (AuthFailureError authFailureError) {
            L.e(MockData.class, "???");
            authFailureError.printStackTrace();
        }

        // The request is only queued after the logging step, and its outcome is logged by the
        // listeners.
        Volley.newRequestQueue(context).add(request);

    }
}

/*
 * Talks to a remote purchase service over HTTP GET, sending this device's telephony identifier as
 * the device token with every request. Each public call builds a query URL and runs it on one
 * shared HttpClient. Only when the HTTP status is 200 does it read the body and take its JSON
 * status_code, the service-level code that decides the outcome. Outcomes are logged under TAG, and
 * only isDeviceExists, getProducts and delProduct pass a result back to the caller. Failures
 * inside each try block are caught and logged as a connection error.
 */
package com.soldaria.yogacom.pro.purchase;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

    private static final String TAG = PurchaseManager.class.getSimpleName();
    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static PurchaseManager manager = null;
    /**
     * One client is reused for every request made by this instance.
     */
    private HttpClient client;

    /**
     * Kept for the life of the singleton and used only to look up the telephony service for the
     * device token.
     */
    private Context mContext;

    /**
     * Creates the instance on the first call only. Later calls return it unchanged and ignore
     * their context argument, so the first caller's context is the one kept.
     */
    public static PurchaseManager getInstance(Context context) {
        if(manager == null) {
            manager = new PurchaseManager(context);
            return manager;
        }
        return manager;
    }

    private PurchaseManager(Context context) {
        client = new DefaultHttpClient();
        mContext = context;
    }

    public void regDevice() {
        // The device token is read while the URL is built, before the try block, so a failure
        // there is not handled by the catch below.
        HttpGet get = new HttpGet(String.format("http://purchases.vendor.example/index.php?action=reg_device&device_token=%s", getDeviceToken()));
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            // Any HTTP status other than 200 matches no case, so nothing is logged for it.
            switch (status) {
                case HttpStatus.SC_OK:
                    String responseString = EntityUtils.toString(response.getEntity());
                    // The same variable now holds the service code from the JSON body. Here 532 is
                    // logged as an already-registered device rather than as an error.
                    status = this.getStatusCode(responseString);
                    switch (status) {
                        case 200:
                            Log.i(TAG, "Device registered");
                            break;
                        case 532:
                            Log.i(TAG, "Device already registered");
                            break;
                    }
                    break;
            }
        }catch(Exception e) {
            Log.i(TAG, "Connection error");
        }
    }

    public void regUser(String email, String password) {
        // Email and password go through encodeParam so that characters such as & or = cannot split
        // the query string.
        HttpGet get = new HttpGet(String.format("http://purchases.vendor.example/index.php?action=reg&device_token=%s&email=%s&password=%s", getDeviceToken(), encodeParam(email), encodeParam(password)));
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    String responseString = EntityUtils.toString(response.getEntity());
                    status = this.getStatusCode(responseString);
                    // Codes 530, 531 and 532 each get their own log message. Any other code is
                    // ignored, including the 0 that getStatusCode returns for an unreadable body.
                    switch (status) {
                        case 200:
                            Log.i(TAG, "User registered");
                            break;
                        case 530:
                            Log.i(TAG, "Wrong email");
                            break;
                        case 532:
                            Log.i(TAG, "No connected account");
                            break;
                        case 531:
                            Log.i(TAG, "Wrong password");
                            break;

                    }
                    break;
            }
        }catch(Exception e) {
            Log.i(TAG, "Connection error");
        }
    }

    public void auth(String email, String password) {
        HttpGet get = new HttpGet(String.format("http://purchases.vendor.example/index.php?action=auth&device_token=%s&email=%s&password=%s", getDeviceToken(), encodeParam(email), encodeParam(password)));
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    String responseString = EntityUtils.toString(response.getEntity());
                    status = this.getStatusCode(responseString);
                    // Nothing is returned, so a caller cannot tell a successful auth from a 533 or
                    // 540 refusal or from a connection error.
                    switch (status) {
                        case 200:
                            Log.i(TAG, "Auth successfull");
                            break;
                        case 533:
                            Log.i(TAG, "Account doesn't exists");
                            break;
                        case 540:
                            Log.i(TAG, "Device removed or device count >= 4");
                            break;
                    }
                    break;
            }
        }catch(Exception e) {
            Log.i(TAG, "Connection error");
        }
    }

    public void buy(String productId, long timestamp) {
        // The long timestamp is formatted through %s, which prints its plain decimal digits.
        HttpGet get = new HttpGet(String.format("http://purchases.vendor.example/index.php?action=buy&device_token=%s&product_id=%s&timestamp=%s", getDeviceToken(), productId, timestamp));
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    String responseString = EntityUtils.toString(response.getEntity());
                    status = this.getStatusCode(responseString);
                    // 534 marks a product already bought, 535 a missing account and 536 a rejected
                    // product id or timestamp.
                    switch (status) {
                        case 200:
                            Log.i(TAG, "Buy successfull");
                            break;
                        case 535:
                            Log.i(TAG, "Account doesn't exist");
                            break;
                        case 536:
                            Log.i(TAG, "Wrong productId or timestamp");
                            break;
                        case 534:
                            Log.i(TAG, "Already purchased");
                            break;

                    }
                    break;
            }
        }catch(Exception e) {
            Log.i(TAG, "Connection error");
        }
    }

    /**
     * Returns true only for service code 200. A 404, any other code, a non-200 HTTP status or an
     * exception all give false, so the caller cannot tell a missing device from a failed request.
     */
    public boolean isDeviceExists() {
        HttpGet get = new HttpGet(String.format("http://purchases.vendor.example/index.php?action=device_exists&device_token=%s", getDeviceToken()));
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    String responseString = EntityUtils.toString(response.getEntity());
                    status = this.getStatusCode(responseString);
                    switch (status) {
                        case 200:
                            Log.i(TAG, "Device exists");
                            return true;
                        case 404:
                            Log.i(TAG, "Device not found");
                            return false;
                    }
                    break;
            }
        }catch(Exception e) {
            Log.i(TAG, "Connection error");
        }
        return false;
    }

    public List<Purchase> getProducts() {
        HttpGet get = new HttpGet(String.format("http://purchases.vendor.example/index.php?action=get_products&device_token=%s", getDeviceToken()));
        // Starts as an empty list, so the caller always gets a non-null list. It is replaced only
        // when the service code is 200.
        List<Purchase> purchases = new ArrayList<Purchase>();
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    String responseString = EntityUtils.toString(response.getEntity());
                    status = this.getStatusCode(responseString);
                    switch (status) {
                        case 200:
                            Log.i(TAG, "Purchases returned");
                            // The same response string is parsed twice: once in getStatusCode for
                            // status_code, and again here for the purchases array.
                            purchases = getPurchases(responseString);
                            break;
                        case 535:
                            Log.i(TAG, "Account doesn't exists");
                            break;
                    }
                    break;

            }
        }catch (Exception e) {
            Log.i(TAG, "Connection error");
        }
        return purchases;
    }

    /**
     * Returns 0 for a null or empty body, for invalid JSON, and for a missing or non-integer
     * status_code, since getInt throws JSONException in those cases. 0 matches no case in the
     * callers' switches.
     */
    private int getStatusCode(String response) {
        int status = 0;
        if(response != null && !response.equals("")) {
            try {
                JSONObject json = new JSONObject(response);
                status = json.getInt("status_code");

            }catch(JSONException e) {
                Log.i(TAG, "Parsing error");
            }
        }
        return status;
    }

    /**
     * Builds one Purchase per element of the purchases array. If the array is missing, or an
     * element is not an object, the JSONException ends the loop and the items added so far are
     * returned.
     */
    private List<Purchase> getPurchases(String response) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        if(TextUtils.isEmpty(response)) {
            return purchases;
        }
        try {
            JSONObject json = new JSONObject(response);
            JSONArray purchaseArray = json.getJSONArray("purchases");
            for(int i = 0; i < purchaseArray.length(); i++) {
                // initWith returns null only for a null object, and getJSONObject throws rather
                // than returning null, so every entry added here is non-null.
                Purchase purchase = Purchase.initWith(purchaseArray.getJSONObject(i));
                purchases.add(purchase);
            }
        }catch(JSONException e) {
            Log.i(TAG, "Parsing error");
        }
        return purchases;
    }

    /**
     * Returns true only for service code 200. A missing account (535), a missing purchase (537),
     * any other code or a failure all give false.
     */
    public boolean delProduct(String productId) {
        HttpGet get = new HttpGet(String.format("http://purchases.vendor.example/index.php?action=del_product&device_token=%s&product_id=%s", getDeviceToken(), productId));
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    String responseString = EntityUtils.toString(response.getEntity());
                    status = this.getStatusCode(responseString);
                    switch (status) {
                        case 200:
                            Log.i(TAG, "Purchases removed");
                            return true;
                        case 535:
                            Log.i(TAG, "Account doesn't exists");
                            return false;
                        case 537:
                            Log.i(TAG, "Purchase doesn't exists");
                            return false;
                    }
                    break;
            }
        }catch(Exception e) {
            Log.i(TAG, "Connection error");
        }
        return false;
    }

    // URL-encodes a query parameter value; null stays null so String.format still prints "null"
    private String encodeParam(String value) {
        if(value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        }catch(UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Queries TelephonyManager on every call, so each request reads the identifier afresh from the
     * system service.
     */
    private String getDeviceToken() {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getDeviceId();
    }
}

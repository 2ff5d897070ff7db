// Stand-in for the social network SDK's legacy Facebook class (sign-in and Graph API requests): authorize completes at once with a token; a POST to a feed keeps its message in POSTED and answers a post id.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Facebook {

    /** The messages posted to a feed, oldest first. */
    public static final List<String> POSTED = new CopyOnWriteArrayList<String>();

    private final String appId;
    private String accessToken;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = "token-" + appId;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        POSTED.add(parameters.getString("message"));
        return "{\"id\":\"" + POSTED.size() + "\"}";
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}

package com.dalbebex.app.bovp.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * This class contains all functionality for login and sharing with Facebook.
 * 
 */
public class FacebookHelper {

    public static final String LOGTAG = "FacebookHelper";

    /**
     * These permissions are requested on every authorize call.
     */
    public static final String[] FB_PERMISSIONS = new String[] {
        "email", "publish_checkins", "publish_stream"
    };

    public static final String FB_PARAM_KEY_NAME = "name";
    public static final String FB_PARAM_KEY_MESSAGE = "message";
    public static final String FB_PARAM_KEY_CAPTION = "caption";
    public static final String FB_PARAM_KEY_DESCRIPTION = "description";
    public static final String FB_PARAM_KEY_LINK = "link";

    /**
     * Stored through Activity.getPreferences, which is private to that Activity class. A token
     * saved by one Activity is not seen by another.
     */
    public static final String FB_SAVED_ACCESS_TOKEN_KEY = "fb_access_token";
    public static final String FB_GRAPH_USER_FEED = "me/feed";

    private Activity mActivity;
    private Facebook mFacebook;
    private String mAccessToken;

    /**
     * Create a helper that contains helper functions to post to Facebook
     * 
     * @param activity Activity context used to instantiate OAuth. This Activity is the one that
     *                 will handle the post-authentication redirection from Facebook.
     * @param facebookAppId String of Facebook Application ID
     */
    public FacebookHelper(Activity activity, String facebookAppId) {
        mActivity = activity;
        mFacebook = new Facebook(facebookAppId);
        // Loads any saved token into mFacebook before the first isSessionValid check in login.
        getAccessToken(); // load acccess token
    }

    /**
     * Save and set Facebook OAuth access token
     * 
     * @param accessToken String of the currently valid Facebook OAuth access token to be set.
     */
    private void setAccessToken(String accessToken) {
        // Keeps the token in memory, in preferences and in mFacebook, so all three agree after a
        // login. commit writes synchronously.
        mAccessToken = accessToken;

        // save access token for future use
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FB_SAVED_ACCESS_TOKEN_KEY, accessToken);
        editor.commit();
        
        // set access token to mFacebook instance
        mFacebook.setAccessToken(mAccessToken);
    }

    /**
     * Get Facebook OAuth access token. If not currently set, the method will retrieve the access
     * token from the preferences. If none is found, method will return null.
     * 
     * @return String of the currently valid Facebook OAuth access token to be set.
     */
    public String getAccessToken() {
        // Preferences are read only while no token is cached. When none is saved, the field stays
        // null and later calls read them again.
        if (mAccessToken == null) {
            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            mAccessToken = prefs.getString(FB_SAVED_ACCESS_TOKEN_KEY, null);
        }
        
        // Pushes the cached token into mFacebook on every call, so callers of this getter also
        // prime the SDK instance.
        if (mAccessToken != null) {
            mFacebook.setAccessToken(mAccessToken);
        }
        return mAccessToken;
    }

    /**
     * Check if a user is logged into Facebook currently
     * 
     * @return Boolean True if a user is already logged in, or False otherwise
     */
    public boolean isLoggedIn() {
        // Based only on having a token, cached or saved; isSessionValid is not consulted here.
        return getAccessToken() != null;
    }

    /**
     * Login user to Facebook and report the result asynchronously. Results can be retrieved by
     * passing an instance of {@link Handler}. The returned Handle object will contain a variable
     * (obj) storing the message with a boolean True if the session is valid, or a False
     * otherwise.
     * 
     * @param handler Instance of {@link Handler} to instantiate message.
     */
    public void login(final Handler handler) {
        login(new AuthenticatedAction() {

            @Override
            public void onActionPerformed() {
                // A null handler is allowed. msg.obj is the Boolean from isSessionValid at the
                // time the callback runs.
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = mFacebook.isSessionValid();
                    handler.sendMessage(msg);
                }
            }

        });
    }

    /**
     * Login user to Facebook. This is the same as {@link FacebookHelper#login(Handler)}, which is
     * a convenience method for {@link FacebookHelper#login(AuthenticatedAction)}. Results are
     * retrieved via the AuthenticatedAction method onActionPerformed, which is called upon both
     * successful and unsuccessful logins.
     * 
     * @param authAction The AuthenticatedAction that's called when the login request has been
     *                   processed.
     */
    public void login(final AuthenticatedAction authAction) {
        // authAction must be non-null. This branch, the error branches and onCancel call it
        // without a check.
        if (mFacebook.isSessionValid()) {
            authAction.onActionPerformed();
        } else {
            mFacebook.authorize(mActivity, FB_PERMISSIONS, new Facebook.DialogListener() {

                @Override
                public void onComplete(Bundle values) {
                    // The token is read back from mFacebook after authorize, not from the values
                    // bundle.
                    String accessToken = mFacebook.getAccessToken();
                    if (accessToken != null) {
                        FacebookHelper.this.setAccessToken(accessToken);
                        if (authAction != null) {
                            authAction.onActionPerformed();
                        }
                    } else {
                        // Here authAction is not run, so the caller gets no result for this
                        // attempt.
                        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Access token is null");
                    }
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    // authAction runs only when the error carries a message. Without one, the
                    // failure is only logged.
                    if (e.getMessage() != null) {
                        authAction.onActionPerformed();
                        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, e.getMessage());
                    } else {
                        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Unknown Facebook error in authorization");
                    }
                }

                @Override
                public void onError(DialogError e) {
                    if (e.getMessage() != null) {
                        authAction.onActionPerformed();
                        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, e.getMessage());
                    } else {
                        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Unknown Dialog error in authorization");
                    }
                }

                @Override
                public void onCancel() {
                    // A cancelled dialog always reports back. The caller sees isSessionValid
                    // false.
                    authAction.onActionPerformed();
                    CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Authorization dialog was cancelled");
                }

            });
        }
    }

    /**
     * Log user out of Facebook.
     */
    public void logout(final Context context) {
        // Local state is cleared before the network logout, so isLoggedIn returns false at once,
        // even if the logout thread fails.
        mAccessToken = null;

        // remove saved access token from preferences
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(FB_SAVED_ACCESS_TOKEN_KEY);
        editor.commit();

        // run logout in separate thread
        Thread facebookLogout = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    mFacebook.logout(context);
                } catch (MalformedURLException e) {
                    CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Facebook logout malformed URL Exception");
                    e.printStackTrace();
                } catch (IOException e) {
                    CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Facebook logout IO Exception");
                    e.printStackTrace();
                }
            }
        }, "FacebookLogout");
        facebookLogout.start();
    }

    /**
     * Share a Facebook post.
     * 
     * @param name String of bolded caption.
     * @param message String of main message for the Facebook post.
     * @param caption String of caption for the Facebook post.
     * @param description String of description for the Facebook post.
     * @param link String of link, which name and caption will link to.
     * @param handler Instance of {@link Handler} to instantiate message.
     */
    public void share(final String name, final String message, final String caption, final String description, final String link, final Handler handler) {

        // Posting happens only after login has run authAction, which may first show the authorize
        // dialog.
        login(new AuthenticatedAction() {

            @Override
            public void onActionPerformed() {
                // run posting to Facebook in separate thread
                Thread fbAsyncRunner = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Without a token nothing is posted and the handler receives no message,
                        // for example after a cancelled login.
                        if (mFacebook.getAccessToken() != null) {
                            String response = null;
                            Bundle params = new Bundle();
                            params.putString(FB_PARAM_KEY_NAME, name);
                            params.putString(FB_PARAM_KEY_MESSAGE, message);
                            params.putString(FB_PARAM_KEY_CAPTION, caption);
                            params.putString(FB_PARAM_KEY_DESCRIPTION, description);
                            params.putString(FB_PARAM_KEY_LINK, link);

                            try {
                                // If the request throws, response stays null and the handler
                                // receives a null obj.
                                response = mFacebook.request(FB_GRAPH_USER_FEED, params, "POST").toString();
                            } catch (Exception e) {
                                CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Unknown error with Facebook ");
                            }

                            // Sent from the worker thread. The handler delivers the message on its
                            // own Looper.
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.obj = response;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                }, "FacebookAsyncShare");
                fbAsyncRunner.start();
            }

        });
    }

}

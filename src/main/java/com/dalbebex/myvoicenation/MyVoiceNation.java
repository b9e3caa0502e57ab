/*
 * Wraps a remote account service for an Android activity: signing in by email and password,
 * Facebook or a Google+ token, registering users, resetting passwords and posting quick tips.
 * Every request is built as JSON by buildApiData, encrypted with Triple DES under a key derived
 * from the secret, Base64-encoded and sent by postData on a background thread, whose JSON reply is
 * handed back through an Android Handler. The auth token is held in a static field and, together
 * with the user, persisted in private SharedPreferences, so a later instance starts already signed
 * in. Actions passed as MvnAction run only once login has found or obtained a token.
 */
package com.dalbebex.myvoicenation;

import static com.dalbebex.log.VvmLogger.VvmLogType.APPLICATION;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.core.R;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.myvoicenation.models.MvnUser;
import com.dalbebex.util.Base64;
import com.dalbebex.util.Crypt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My Voice Nation
 *
 */

public class MyVoiceNation {

    /**
     * Also used as the SharedPreferences file name, so changing it makes earlier saved tokens and
     * users unreachable.
     */
    public static final String LOGTAG = "MyVoiceNation";

    /**
     * Never sent itself; only the key derived from its SHA-1 is used to encrypt each request.
     */
    private final String mSecret;

    /**
     * Sent as the app_id form field with every post, next to mVersion as the version field.
     */
    private final String mAppId;

    private final String mVersion;

    public static final String API_BASE_URL = "http://www.voiceapp.example/mvnApi/apicall/";

    public static final String MVN_SAVED_AUTH_TOKEN_KEY = "mvn_auth_token";
    /**
     * Holds the user as the JSON text produced by MvnUser.toJSONObject, read back by the
     * constructor.
     */
    public static final String MVN_SAVED_USER_KEY = "mvn_user";

    /**
     * Static, so every instance shares one token and it outlives any single instance; null means
     * signed out, and isAuthenticated, login and buildApiData all branch on it.
     */
    private static String mAuthToken = null;

    private MvnUser mUser;

    private final Activity mContextActivity;

    /**
     * Replaced by a new Facebook object on every Facebook attempt; the authorize callbacks read
     * the access token from whichever one is current.
     */
    private Facebook mFacebook;

    /**
     * Stays null until setupFacebook is called, which hides the Facebook button in the login
     * dialog.
     */
    private String mFbAppId;

    private final String[] mFbPermissions = {"email", "publish_checkins"};

    /**
     * Restores the saved token and user from preferences; the static token is overwritten only
     * when a saved one exists, so an earlier instance's token is kept otherwise.
     */
    public MyVoiceNation(Activity context, String myVoiceNationSecret, String appId, String version) {
        mSecret = myVoiceNationSecret;
        mAppId = appId;
        mVersion = version;
        mContextActivity = context;

        SharedPreferences prefs = mContextActivity.getSharedPreferences(LOGTAG, Context.MODE_PRIVATE);
        String savedAuthToken = prefs.getString(MVN_SAVED_AUTH_TOKEN_KEY, null);
        String savedUser = prefs.getString(MVN_SAVED_USER_KEY, null);

        if(savedAuthToken!=null) {
            mAuthToken = savedAuthToken;
            CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Using saved auth token");
        }

        // Starts with an empty user so getUser is non-null after construction; if the saved JSON
        // fails to parse, this empty user is kept.
        mUser = new MvnUser();

        if(savedUser!=null) {
            try {
                mUser = new MvnUser(new JSONObject(savedUser));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the MVN auth token
     * @return The auth token
     */
    public String getAccessToken() {
        return mAuthToken;
    }

    /**
     * Initializes Facebook functions
     * @param fbAppId The Facebook app id
     */
    public void setupFacebook(String fbAppId) {
        mFbAppId = fbAppId;
    }

    /**
     * Returns whether or not the current user has been authenticated
     * @return True or false depending on whether or not the user has been logged in successfully
     */
    public boolean isAuthenticated() {
        // Checks only that a token is held locally; the server is not asked whether it is still
        // valid.
        return (mAuthToken!=null);
    }

    /**
     * Returns the currently logged in user (may be null if not authenticated)
     * @return The MvnUser object
     */
    public MvnUser getUser() {
        return mUser;
    }

    /**
     * Interface to pass an action to peform after authentication to MVN methods
     */
    public interface MvnAction {
        /**
         * Runs on the caller's thread when a token already exists, otherwise on the thread of the
         * Handler that received the sign-in reply, which for the dialog is the UI thread.
         */
        public void mvnDo();
    }

    /**
     * Logs in a user
     */
    public void login() {
        login(null);
    }

    /**
     * Show a login dialog if necessary
     * @param mvnAction Action to perform after a successful login
     */
    public void login(MvnAction mvnAction) {
        // With a token already held no dialog is shown and the action runs at once, further below.
        if(mAuthToken==null) {

            // Copied into a final local so the anonymous listeners and Handlers below can capture
            // it.
            final MvnAction action = mvnAction;

            final Dialog dialog = new Dialog(mContextActivity);
            dialog.setContentView(R.layout.mvn_login_layout);
            dialog.setTitle("My Voice Nation");
            dialog.setOwnerActivity(mContextActivity);
            // Cancelling or the cancel button only dismisses the dialog; the pending action is
            // dropped and never runs.
            dialog.setCancelable(true);

            Button cancelButton = (Button) dialog.findViewById(R.id.mvn_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button loginButton = (Button) dialog.findViewById(R.id.mvn_login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText emailField = (EditText) dialog.findViewById(R.id.mvn_user_email);
                    final String email = emailField.getText().toString();
                    EditText passwordField = (EditText) dialog.findViewById(R.id.mvn_user_password);
                    String password = passwordField.getText().toString();
                    // The spinner replaces the form while the request is in flight, preventing a
                    // second submit; both are swapped back once the reply arrives.
                    final ProgressBar loginProgress = (ProgressBar) dialog.findViewById(R.id.mvn_login_loading);
                    loginProgress.setVisibility(View.VISIBLE);
                    final LinearLayout loginControls = (LinearLayout) dialog.findViewById(R.id.mvn_login_controls);
                    loginControls.setVisibility(View.GONE);

                    // The Handler is created inside onClick, so it is bound to the UI thread's
                    // Looper; postData sends from a worker thread, yet handleMessage can still
                    // touch the dialog's views.
                    MyVoiceNation.this.authenticateUserAndPassword(email,password, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            JSONObject mvnAuthResponse = (JSONObject) msg.obj;
                            // The dialog closes on success only, so a failed sign-in can be retried.
                            handleMvnAuthenticationResponse(dialog, mvnAuthResponse, action);
                            // Restored after every reply; on success the dialog was already
                            // dismissed, so this only matters when the user retries.
                            loginProgress.setVisibility(View.GONE);
                            loginControls.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

            final Button fbButton = (Button) dialog.findViewById(R.id.mvn_facebook_button);

            // setupFacebook must run before login for this button to work; otherwise it is hidden.
            if(mFbAppId!=null) {
                fbButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CoreApplication.getVvmLogger().v(APPLICATION, LOGTAG, "Facebook login");
                        mFacebook = new Facebook(mFbAppId);
                        // A granted Facebook token is exchanged for the service's own token;
                        // Facebook errors or cancellation are only logged and the dialog stays
                        // open.
                        mFacebook.authorize(mContextActivity, mFbPermissions, new Facebook.DialogListener() {

                            public void onComplete(Bundle values) {
                                String accessToken = mFacebook.getAccessToken();
                                // If Facebook reports completion without a token, nothing further
                                // happens.
                                if(accessToken!=null) {
                                    authenticateFacebook(accessToken, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            JSONObject mvnAuthResponse = (JSONObject) msg.obj;
                                            handleMvnAuthenticationResponse(dialog, mvnAuthResponse, action);
                                        }
                                    });
                                }
                            }

                            public void onFacebookError(FacebookError e) {
                                CoreApplication.getVvmLogger().e(VvmLogType.MVN, LOGTAG,e.getMessage());
                            }

                            public void onError(DialogError e) {
                                CoreApplication.getVvmLogger().e(VvmLogType.MVN, LOGTAG, e.getMessage());
                            }

                            public void onCancel() {
                                CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Facebook login was cancelled");
                            }
                        });
                    }
                });
            } else {
                fbButton.setVisibility(View.GONE);
            }

            // Copies the dialog's current window attributes so that only the width changes; they
            // are applied after show so the shown window uses them.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

            dialog.show();
            dialog.getWindow().setAttributes(lp);
        } else {
            // User has already logged in, continue with desired action
            CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Login screen skipped, using saved auth token");
            // No network call on this path; the action runs synchronously and a null action means
            // nothing happens.
            if(mvnAction!=null) {
                mvnAction.mvnDo();
            }
        }
    }

    /**
     * Logs in with facebook
     */
    public void loginFacebook() {
        loginFacebook(null);
    }

    /**
     * Logs in with facebook
     * @param mvnAction Optional action to follow authentication
     */
    public void loginFacebook(final MvnAction mvnAction) {
        // Shows no dialog of its own and relies on mFbAppId having been set by setupFacebook.
        mFacebook = new Facebook(mFbAppId);
        // Unlike login, the action runs on every outcome except completion without a token, so
        // callers continue whether or not sign-in succeeded.
        mFacebook.authorize(mContextActivity, mFbPermissions, -1, new Facebook.DialogListener() {
            public void onComplete(Bundle values) {
                String accessToken = mFacebook.getAccessToken();
                if(accessToken!=null) {
                    authenticateFacebook(accessToken, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // The service's reply is not checked here; authenticate has already
                            // stored the token and user when the status was OK.
                            if(mvnAction!=null) {
                                mvnAction.mvnDo();
                            }
                        }
                    });
                }
            }

            // The action still runs after a failure, leaving the caller unauthenticated but not
            // stuck.
            public void onFacebookError(FacebookError e) {
                CoreApplication.getVvmLogger().e(VvmLogType.MVN, LOGTAG,e.getMessage());
                if(mvnAction!=null) {
                    mvnAction.mvnDo();
                }
            }

            public void onError(DialogError e) {
                CoreApplication.getVvmLogger().e(VvmLogType.MVN, LOGTAG, e.getMessage());
                if(mvnAction!=null) {
                    mvnAction.mvnDo();
                }
            }

            public void onCancel() {
                CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Facebook login was cancelled");
                if(mvnAction!=null) {
                    mvnAction.mvnDo();
                }
            }
        });
    }

    /**
     * The handler receives the raw reply, or null on failure; on status OK authenticate stores the
     * token and user first.
     */
    public void loginGooglePlus(final String mvnGooglePlusAuthToken, Handler handler) {
        authenticateGoogle(mvnGooglePlusAuthToken, handler);
    }

    /**
     * Clears the shared static token and sets the user to null, so getUser returns null from here
     * on.
     */
    public void logout() {
        mAuthToken = null;
        mUser = null;
        SharedPreferences prefs = mContextActivity.getSharedPreferences(LOGTAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(MVN_SAVED_AUTH_TOKEN_KEY);
        editor.remove(MVN_SAVED_USER_KEY);
        // commit writes synchronously, so the keys are gone before the next constructor reads
        // preferences.
        editor.commit();
        CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "User has been logged out of MyVoiceNation");
    }

    // Methods for custom MVN functionality

    /**
     * Posts a checkin after user has authenticated
     */
    public void checkin() {
        // After sign-in only a toast is shown and a line logged; no request is sent.
        MyVoiceNation.this.login(new MvnAction() {
            public void mvnDo() {
                Toast toast = Toast.makeText(mContextActivity, "MVN Checkin", Toast.LENGTH_SHORT);
                toast.show();
                CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Doing checkin");
            }
        });
    }

    /**
     * Posts a 'like' after user has authenticated
     */
    public void like() {
        // Behaves like checkin: a toast and a log line once signed in, with no request sent.
        MyVoiceNation.this.login(new MvnAction() {
            public void mvnDo() {
                Toast toast = Toast.makeText(mContextActivity, "MVN Like", Toast.LENGTH_SHORT);
                toast.show();
                CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Doing like");
            }
        });
    }

    /**
     * Posts a quicktip after user has authenticated
     */
    public void addQuickTip(final String location, final String tip) {
        // Runs the post through login, so a signed-out user sees the login dialog first and the
        // tip is sent only after that succeeds.
        MyVoiceNation.this.login(new MvnAction() {
            public void mvnDo() {
                String data;
                JSONObject dataObject = new JSONObject();
                try {
                    // Values are encoded, so a "&" or "=" in them stays part of the value.
                    dataObject.put("request", "quicktip?location=" + Uri.encode(location) + "&tip=" + Uri.encode(tip));
                    // Adds format, timestamp and, once signed in, the token, so the server can
                    // tell which user posts the tip.
                    data = MyVoiceNation.this.buildApiData(dataObject);
                    String message = null;
                    try {
                        // The key is the first 24 characters of Crypt's SHA-1 result for the
                        // secret; every request uses this same derivation and must agree with it.
                        String encryption_key = Crypt.sha1(mSecret).substring(0, 24);
                        byte[] encrypted = Crypt.encryptTripleDesCBC(data, encryption_key);
                        // The Base64 text of the ciphertext becomes the message form field in
                        // postData.
                        message = Base64.encodeBytes(encrypted);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    postData(message, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            JSONObject response = (JSONObject) msg.obj;
                            // A null reply, from a network or JSON parsing failure, is ignored
                            // without telling the user.
                            if (response != null) {
                                try {
                                    // Any reply without status "OK", including one with no status
                                    // at all, shows the failure toast.
                                    if (response.has("status") && response.getString("status").equals("OK")) {
                                        Toast toast = Toast.makeText(mContextActivity, "Your quicktip was successfully submitted.  Thanks!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else {
                                        Toast toast = Toast.makeText(mContextActivity, "Failed to post your quicktip.. Try again later, please.", Toast.LENGTH_SHORT);
                                        toast.show();
                                        CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, "Failed to post quicktip:");
                                    }
                                } catch (Exception e) {
                                    CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                } catch (JSONException ex) {
                    CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, ex.getMessage());
                }
                // Logged as soon as the post is started on its thread, before any reply arrives.
                CoreApplication.getVvmLogger().v(VvmLogType.MVN, LOGTAG, "Doing addQuickTip");
            }
        });
    }

    /**
     * Handles the process of authentication to MVN with a user, password combination
     * @param email User's email
     * @param password User's password
     * @param handler Handler to process the response.  The response gets passed to the handler as the object to Message
     */
    public void authenticateUserAndPassword(final String email, final String password, final Handler handler) {

        // Builds the login request and leaves encryption and posting to authenticate.
        JSONObject data = new JSONObject();
        String jsonData = null;
        try {
            // Values are encoded, so a "&" or "=" in them stays part of the value.
            data.put("request", "login?user="+Uri.encode(email)+"&password="+Uri.encode(password));

            // Add API base elements
            jsonData = buildApiData(data);

        } catch (JSONException ex) {
            CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, ex.getMessage());
        }

        // If building the JSON failed, jsonData is still null here and is passed on as is.
        authenticate(jsonData,handler);
    }

    /**
     * Handles the process of authentication to MVN with a facebook auth_token
     * @param fbAuthToken Facebook auth token
     * @param handler Handler to process the response. The response gets passed to the handler as the object to Message
     */
    private void authenticateFacebook(final String fbAuthToken, final Handler handler) {

        JSONObject data = new JSONObject();
        String jsonData = null;
        try {
            // Same request shape as login, but carrying the Facebook access token instead of
            // credentials.
            data.put("request", "fblogin?auth_token="+fbAuthToken);

            // Add API base elements
            jsonData = buildApiData(data);

        } catch (JSONException ex) {
            CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, ex.getMessage());
        }

        authenticate(jsonData,handler);
    }

    /**
     * Handles the process of authentication to MVN with a Google+ access token
     * @param googlePlusAuthToken Google+ auth token
     * @param handler Handler to process the response. The response gets passed to the handler as the object to Message
     */
    private void authenticateGoogle(final String googlePlusAuthToken, final Handler handler) {
        JSONObject data = new JSONObject();
        String jsonData = null;
        try {
            // Same shape as fblogin, but for a Google+ token.
            data.put("request", "g+login?auth_token=" + googlePlusAuthToken);

            // Add API base elements
            jsonData = buildApiData(data);

        } catch (JSONException ex) {
            CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, ex.getMessage());
        }

        authenticate(jsonData,handler);
    }

    /**
     * Adds the common fields to the caller's own object and returns its JSON text, or null if a
     * put fails.
     */
    private String buildApiData(JSONObject data) {
        String jsonData = null;

        // Seconds since the epoch; for example 12345678 ms becomes 12345 after the integer
        // division.
        long unix_timestamp = System.currentTimeMillis() / 1000L;
        try {
            data.put("format", "json");
            data.put("timestamp", Long.toString(unix_timestamp));
            // Left out while signed out, so login, registration and reset requests sent then carry
            // no token.
            if(mAuthToken!=null) {
                data.put("token", mAuthToken);
            }
            jsonData = data.toString();
        } catch (JSONException ex) {
            CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, ex.getMessage());
        }

        return jsonData;
    }

    /**
     * Encrypts the login data and posts it to MVN; on success the auth token and user are saved
     * @param loginData Login data
     * @param handler Handler to process the response. The response gets passed to the handler as the object to Message
     */
    private void authenticate(String loginData, final Handler handler) {
        // Must be called on a thread with a Looper, since it creates a Handler; any exception
        // while encrypting or starting the post sends null to the handler.
        try {
            String encryption_key = Crypt.sha1(mSecret).substring(0,24);
            byte[] encrypted = Crypt.encryptTripleDesCBC(loginData, encryption_key);
            String message = Base64.encodeBytes(encrypted);
            postData(message, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // Runs on the thread that called authenticate; the reply was parsed by
                    // postData or is null.
                    JSONObject response = (JSONObject) msg.obj;
                    if(response!=null) {
                        try {
                            // Only on status OK are the token and user replaced and persisted;
                            // other statuses change nothing locally.
                            if(response!=null && response.has("status") && response.getString("status").equals("OK")) {
                                mAuthToken = response.getString("token");

                                JSONObject user = response.getJSONObject("user");
                                // Each missing user field defaults to an empty string, but a
                                // missing "user" object throws and ends in the catch below.
                                mUser = new MvnUser(user.optString("id",""), user.optString("username",""), user.optString("avatar_asset", ""), user.optString("created_ts", ""));

                                // Save auth token
                                SharedPreferences prefs = mContextActivity.getSharedPreferences(LOGTAG, Context.MODE_PRIVATE);
                                // Both keys are written together, so a restart restores the token
                                // and user as a pair.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(MVN_SAVED_AUTH_TOKEN_KEY, mAuthToken);
                                editor.putString(MVN_SAVED_USER_KEY, mUser.toJSONObject().toString());
                                editor.commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply lacking the expected fields is reported to the caller as
                            // null, the same as a network failure.
                            response = null;
                        }
                    }

                    // The caller gets the reply for any status, so it must check "status" itself;
                    // handleMvnAuthenticationResponse does this for the dialog.
                    if(handler!=null) {
                        Message message = handler.obtainMessage();
                        message.obj = response;
                        handler.sendMessage(message);
                    }
                }
            });
        } catch (Exception ex) {
            // Exceptions here mean the request never started; the caller is still notified, with
            // null.
            if(handler!=null) {
                Message msg = handler.obtainMessage();
                msg.obj = null;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Stores a token obtained elsewhere and marks the instance as signed in; the user is left
     * unchanged.
     */
    public void saveAuthToken(String authToken) {
        mAuthToken = authToken;
        SharedPreferences prefs = mContextActivity.getSharedPreferences(LOGTAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MVN_SAVED_AUTH_TOKEN_KEY, mAuthToken);
        editor.commit();
    }

    /**
     * If the text does not parse, the previous user is kept, yet the raw text is still saved and
     * the next constructor then falls back to an empty user.
     */
    public void saveUser(String user) {
        try {
            mUser = new MvnUser(new JSONObject(user));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = mContextActivity.getSharedPreferences(LOGTAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MVN_SAVED_USER_KEY, user);
        editor.commit();
    }

    /**
     * Resets a password and send a reminder email to MVN user
     * @param email Email address to send password reminder to
     * @param handler Handler to process the response. The response gets passed to the handler as the object to Message
     */
    public void resetPassword(final String email, final Handler handler) {

        //Create JSON object
        JSONObject jsonData = new JSONObject();
        // Must be called on a thread with a Looper, because a Handler is created below.
        String data;
        try {
            // The email is encoded so characters like "&" stay inside the value.
            jsonData.put("request", "resetpassword?email=" + Uri.encode(email));

            // Add API base elements
            data = buildApiData(jsonData);
            String encryption_key = Crypt.sha1(mSecret).substring(0, 24);
            byte[] encrypted = Crypt.encryptTripleDesCBC(data, encryption_key);
            String message = Base64.encodeBytes(encrypted);

            // Relays the reply unchanged; the caller reads its status, and null means the post or
            // parsing failed.
            postData(message, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    JSONObject response = (JSONObject) msg.obj;
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.obj = response;
                        handler.sendMessage(message);
                    }
                }
            });
        } catch (Exception ex) {
            // Failures in building, encrypting or starting the post are logged and reported as
            // null.
            CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, ex.getMessage());
            if(handler!=null) {
                Message msg = handler.obtainMessage();
                msg.obj = null;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Registers a MVN user for the application
     * @param email E-mail of the user
     * @param password Password
     * @param handler Handler to process the response. The response gets passed to the handler as the object to Message
     */
    public void createUser(final String email, final String password, final Handler handler) {
        //Create JSON object
        JSONObject jsonData = new JSONObject();
        // Follows the same build, encrypt, post and relay steps as resetPassword and also needs a
        // thread with a Looper.
        String data;

        try {
            // Values are encoded, so a "&" or "=" in them stays part of the value.
            jsonData.put("request", "register?email=" + Uri.encode(email) + "&password=" + Uri.encode(password));

            // Add API base elements
            data = buildApiData(jsonData);
            String encryption_key = Crypt.sha1(mSecret).substring(0,24);
            byte[] encrypted = Crypt.encryptTripleDesCBC(data, encryption_key);
            String message = Base64.encodeBytes(encrypted);
            // Registering does not sign in: no token or user is stored from this reply.
            postData(message, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    JSONObject response = (JSONObject) msg.obj;
                    if(handler!=null) {
                        Message message = handler.obtainMessage();
                        message.obj = response;
                        handler.sendMessage(message);
                    }
                }
            });
        } catch (Exception ex) {
            CoreApplication.getVvmLogger().e(APPLICATION, LOGTAG, ex.getMessage());
            if(handler!=null) {
                Message msg = handler.obtainMessage();
                msg.obj = null;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Sends a HTTP POST
     * @param msg Data to send
     * @param handler Handler to process the response. The response gets passed to the handler as the object to Message
     */
    private void postData(final String msg, final Handler handler) {
        // Each call opens its own thread and HTTP client; replies reach the handler through its
        // Looper, so concurrent posts may complete in any order.
        final Thread postDataThread = new Thread(new Runnable() {

            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(API_BASE_URL);
                Message result = new Message();

                try {
                    // Every request is a form with app_id, version and the encrypted message.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("app_id", mAppId));
                    nameValuePairs.add(new BasicNameValuePair("version", mVersion));
                    nameValuePairs.add(new BasicNameValuePair("message", msg));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Blocking network call, which is why it runs off the UI thread.
                    HttpResponse response = httpclient.execute(httppost);
                    InputStream is = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Reads the whole body, adding a newline after each line; the JSON parser
                    // below accepts that whitespace.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    String resultString = sb.toString();
                    // The response may carry the auth token, so its content is not logged
                    CoreApplication.getVvmLogger().v(APPLICATION, LOGTAG, "Response received (" + resultString.length() + " chars)");
                    // A body that is not a JSON object throws and falls into the catch, so the
                    // handler gets null.
                    JSONObject resultJson = new JSONObject(resultString);

                    // With no handler the reply is read and then discarded.
                    if(handler!=null) {
                        result = handler.obtainMessage();
                        result.obj = resultJson;
                        handler.sendMessage(result);
                    }
                } catch (Exception ex) {
                    // Don't let exceptions propagate - return null to callback
                    ex.printStackTrace();
                    // Network, HTTP and parsing failures all look the same to the caller: a
                    // message whose obj is null.
                    if(handler!=null) {
                        result = handler.obtainMessage();
                        result.obj = null;
                        handler.sendMessage(result);
                    }

                }
                // One client per post: shutting it down releases its connection and stream.
                httpclient.getConnectionManager().shutdown();
            }
        });
        // Returns at once; callers learn the outcome only through the handler.
        postDataThread.start();
    }

    /**
     * Decides whether the login dialog closes: null shows a generic error, status "ERROR" shows
     * the server's "error" text, and any other status dismisses the dialog and runs the action,
     * for example {"status":"OK"} leads to mvnDo.
     */
    private void handleMvnAuthenticationResponse(Dialog dialog, JSONObject mvnAuthResponse, MvnAction mvnAction) {
        try {
            if(mvnAuthResponse==null) {
                Toast toast = Toast.makeText(mContextActivity, "An error has ocurred with MyVoiceNation. Please try again.", Toast.LENGTH_SHORT);
                toast.show();
            } else if(mvnAuthResponse.getString("status").equals("ERROR")) {
                Toast toast = Toast.makeText(mContextActivity, mvnAuthResponse.getString("error"), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // Reached for every status besides "ERROR", not only "OK".
                dialog.dismiss();
                if(mvnAction!=null) {
                    mvnAction.mvnDo();
                }
            }
        } catch (JSONException ex) {
            // A reply with no "status", or an ERROR reply with no "error", throws and ends here
            // with the generic toast, leaving the dialog open.
            CoreApplication.getVvmLogger().e(VvmLogType.MVN, LOGTAG, ex.getMessage());
            Toast toast = Toast.makeText(mContextActivity, "An error has ocurred with MyVoiceNation. Please try again.", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}

package com.dalbebex.app.bovp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * This class contains all functionality for login and sharing with Twitter.
 * 
 */
public class TwitterHelper {

    public static final String LOGTAG = "TwitterHelper";

    public static final String TWITTER_SAVED_ACCESS_TOKEN = "twitter_access_token";
    public static final String TWITTER_SAVED_ACCESS_SECRET = "twitter_access_secret";
    /**
     * Status updates are posted here with a single "status" body parameter.
     */
    public static final String TWITTER_UPDATE_STATUS = "https://api.twitter.com/1/statuses/update.json";

    private Activity mActivity;
    private OAuthService mOauthService;
    private Token mRequestToken;
    private Token mAccessToken;
    /**
     * The constructor's getAccessToken call always sets this to true or false, so it is never null
     * after construction.
     */
    private Boolean mLoggedIn;

    /**
     * Create a helper that contains helper functions to post to Twitter
     * 
     * @param activity Activity context used to instantiate OAuth. This Activity is the one that will
     *                 handle the post-authentication redirection from Twitter.
     * @param apiKey String of Consumer Key from Twitter Application page
     * @param apiSecret String of Consumer Secret from Twitter Application page
     */
    public TwitterHelper(Activity activity, String apiKey, String apiSecret) {
        mActivity = activity;
        // Three-step OAuth 1.0a flow: fetch a request token, show the authorization URL, then
        // trade the verifier PIN for an access token.
        mOauthService = new ServiceBuilder().provider(TwitterApi.class).apiKey(apiKey).apiSecret(apiSecret).build();
        getAccessToken(); // load acccess token
    }

    /**
     * Check if a user is logged into Twitter currently
     * 
     * @return Boolean True if a user is already logged in, or False otherwise.
     */
    public Boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Save and set Twitter OAuth access token
     * 
     * @param accessToken {@link Token} of the currently valid Twitter OAuth access token to be set.
     */
    private void setAccessToken(Token accessToken) {
        // Both token and secret are saved. getAccessToken restores only when both are present.
        mAccessToken = accessToken;

        // save access token for future use
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TWITTER_SAVED_ACCESS_TOKEN, mAccessToken.getToken());
        editor.putString(TWITTER_SAVED_ACCESS_SECRET, mAccessToken.getSecret());
        editor.commit();
    }

    /**
     * The PIN exchange is a network call, so it runs on a worker thread. authAction is therefore
     * called on that thread, not the UI thread.
     */
    private void setAccessToken(final String verificationPin, final AuthenticatedAction authAction) {
        Thread getAccessTokenFromVerification = new Thread(new Runnable() {

            @Override
            public void run() {
                Verifier verifier = new Verifier(verificationPin);
                // Uses mRequestToken from getAuthUrl, so the authorization URL must have been
                // fetched first.
                try {
                    Token accessToken = mOauthService.getAccessToken(mRequestToken, verifier);
                    TwitterHelper.this.setAccessToken(accessToken);
                    mLoggedIn = true;
                } catch (OAuthException e) {
                    // A wrong PIN or no network: the login failed.
                    mLoggedIn = false;
                }
                // The exchange spends the request token, so the next login fetches a new one.
                mRequestToken = null;
                if (authAction != null) {
                    authAction.onActionPerformed();
                }
            }

        }, "TwitterGetAccessTokenFromVerification");
        getAccessTokenFromVerification.start();
    }

    /**
     * Get Twitter OAuth access token. If not currently set, the method will retrieve the access
     * token from the preferences. If none is found, method will return null.
     * 
     * @return Access Token as {@link Token}
     */
    private Token getAccessToken() {
        // Preferences are consulted only when no token is in memory. If one is cached, mLoggedIn
        // is left as it is.
        if (mAccessToken == null) {
            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            String token = prefs.getString(TWITTER_SAVED_ACCESS_TOKEN, null);
            String secret = prefs.getString(TWITTER_SAVED_ACCESS_SECRET, null);
            
            if (token != null && secret != null) {
                mAccessToken = new Token(token, secret);
                mLoggedIn = true;
            } else {
                mLoggedIn = false;
            }
        }
        return mAccessToken;
    }

    private void getAuthUrl(final Handler handler) {
        Thread getAuthURL = new Thread(new Runnable() {

            @Override
            public void run() {
                // Fetched when missing and kept until the PIN exchange spends it, so a login
                // after a cancelled one reuses it.
                try {
                    if (mRequestToken == null) {
                        mRequestToken = mOauthService.getRequestToken();
                    }
                } catch (OAuthException e) {
                    // No network or Twitter refused: the handler gets no URL.
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage());
                    }
                    return;
                }
                
                if (handler != null) {
                    String authUrl = mOauthService.getAuthorizationUrl(mRequestToken);
                    Message msg = handler.obtainMessage();
                    msg.obj = authUrl;
                    handler.sendMessage(msg);
                }
            }

        }, "TwitterOauthGetAuthURL");
        getAuthURL.start();
    }

    /**
     * The handler's msg.obj is the Boolean mLoggedIn at the time authAction runs.
     */
    public void login(final Handler handler) {
        login(new AuthenticatedAction() {

            @Override
            public void onActionPerformed() {
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = mLoggedIn;
                    handler.sendMessage(msg);
                }
            }

        });
    }

    /**
     * Login user to Twitter. This is the same as {@link TwitterHelper#login(Handler)}, which is a
     * convenience method for {@link TwitterHelper#login(AuthenticatedAction)}. Results are
     * retrieved via the AuthenticatedAction method onActionPerformed, which is called upon both
     * successful and unsuccessful logins.
     * 
     * @param authAction The AuthenticatedAction that's called when the login request has been
     *                   processed.
     */
    public void login(final AuthenticatedAction authAction) {
        // No token means the PIN flow: Twitter's login page opens in a dialog WebView, and the
        // user types the verifier shown there.
        if (getAccessToken() == null) {
            // new Handler() binds to the calling thread's Looper, so login must be called from a
            // thread that has one, such as the main thread.
            getAuthUrl(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj != null && msg.obj instanceof String) {
                        String authUrl = (String) msg.obj;

                        // displays the webview with Twitter prompting user to login with their account
                        final Dialog dialog = new Dialog(mActivity);
                        dialog.setContentView(R.layout.dialog_twitter_login);
                        dialog.setTitle("Twitter");
                        dialog.setOwnerActivity(mActivity);
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling counts as a failed login, and the caller is still
                                // notified.
                                mLoggedIn = false;
                                if (authAction != null) {
                                    authAction.onActionPerformed();
                                }
                            }
                        });

                        WebView webview = (WebView) dialog.findViewById(R.id.twitterLoginWebview);
                        webview.setWebViewClient(new WebViewClient() {

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Returning true means the WebView never follows a link itself.
                                // Links containing "authorize" are dropped; all others open in an
                                // external app.
                                String fragment = "authorize";
                                if (url.indexOf(fragment) == -1) {
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    mActivity.startActivity(intent);
                                }
                                return true;
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                String fragment = "authorize";
                                int authorizeStart = url.indexOf(fragment);

                                final LinearLayout twitterVerificationLayout = (LinearLayout) dialog.findViewById(R.id.twitterVerificationLayout);
                                // ".../authorize" with no "?" after it is treated as the PIN page,
                                // and the entry field is shown. Every other page start hides the
                                // field, and every one but the authorization page itself runs
                                // authAction with mLoggedIn false.
                                if (authorizeStart > -1 && url.indexOf("?", authorizeStart) == -1) {
                                    twitterVerificationLayout.setVisibility(View.VISIBLE);
                                    Button twitterVerificationButton = (Button) twitterVerificationLayout.findViewById(R.id.twitterVerificationButton);
                                    twitterVerificationButton.setOnClickListener(new Button.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EditText twitterVerificationPin = (EditText) twitterVerificationLayout.findViewById(R.id.twitterVerificationEditText);
                                            TwitterHelper.this.setAccessToken(twitterVerificationPin.getText().toString(), authAction);
                                            // dismiss does not fire the OnCancelListener, so only
                                            // the PIN exchange reports the result.
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    // authUrl is where the user signs in, not a failed login.
                                    if (!url.equals(authUrl)) {
                                        mLoggedIn = false;
                                        if (authAction != null) {
                                            authAction.onActionPerformed();
                                        }
                                    }
                                    twitterVerificationLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                        webview.loadUrl(authUrl);

                        // makes the Dialog take up the full screen
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        // Copying the current attributes keeps every other window setting; only
                        // width and height change.
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        dialog.show();
                        dialog.getWindow().setAttributes(lp);
                    } else {
                        // No authorization URL could be had, so the login failed.
                        mLoggedIn = false;
                        if (authAction != null) {
                            authAction.onActionPerformed();
                        }
                    }
                }
            });
        } else {
            // A saved token counts as logged in without contacting Twitter.
            mLoggedIn = true;
            if (authAction != null) {
                authAction.onActionPerformed();
            }
            CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "User already logged into Twitter");
        }
    }

    /**
     * Log user out of Twitter.
     */
    public void logout() {
        // Only local state and the saved keys are cleared. Twitter is not contacted.
        mAccessToken = null;
        mLoggedIn = false;

        // remove saved access token from preferences
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(TWITTER_SAVED_ACCESS_TOKEN);
        editor.remove(TWITTER_SAVED_ACCESS_SECRET);
        editor.commit();
    }

    /**
     * Post a status update to Twitter.
     * 
     * @param status String to be tweeted
     * @param handler {@link BovpApplication.StaticHandler} to be notified when the request is completed
     */
    public void share(final String status, final BovpApplication.StaticHandler handler) {
        // The post runs on its own thread each time authAction runs.
        login(new AuthenticatedAction() {

            @Override
            public void onActionPerformed() {
                // After a cancelled or failed login there is no token, and nothing is posted.
                if (!mLoggedIn) {
                    return;
                }
                Thread updateStatus = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        OAuthRequest request = new OAuthRequest(Verb.POST, TWITTER_UPDATE_STATUS);
                        request.addBodyParameter("status", status);
                        mOauthService.signRequest(mAccessToken, request);
                        // send blocks on the network, which is why this runs off the UI thread.
                        Response response = request.send();

                        CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, response.getBody());

                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            // The handler receives the scribe Response object itself, not just its
                            // body.
                            msg.obj = response;
                            handler.sendMessage(msg);
                        }
                    }

                }, "TwitterShare");
                updateStatus.start();
            }

        });
    }

}

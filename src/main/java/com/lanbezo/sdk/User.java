/*
 * Keeps the signed-in account for an Android app and shows full-screen dialogs that log in or
 * register against an HTTP user service. init must run first: it stores the Activity as the shared
 * static context and the SSO flag that the dialogs, broadcasts and preference access all rely on.
 * On success a User is built from the JSON reply, persisted by save into a private preferences
 * file (and, with SSO on, into the preferences of the package named in a shared external file),
 * and LOGIN_ACTION is broadcast with the process id as category. Receivers from setOnLogin then
 * reload the account through getCurrentUser; logout stores uid 0, which load reads as signed out,
 * and broadcasts LOGOUT_ACTION.
 */
package com.lanbezo.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldatec.android.Global;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.encoder.Url;
import com.jaldatec.android.network.HttpClient;
import com.jaldatec.android.tool.FileTool;
import com.jaldatec.android.tool.TimeTool;

import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class User {
    /**
     * Process id as text, added as the category of both broadcasts and of the receiver filters, so
     * an intent only reaches receivers registered with the same category.
     */
    static final String pid = String.valueOf(Global.getProcessID());
    /**
     * Set by init; every dialog, broadcast and preference access goes through it, so init has to
     * run before any of them.
     */
    static Context context = null;
    /**
     * When true, save and load also use the preferences of the package named in the shared file
     * from getSSOFile.
     */
    private static boolean sso = false;


    /**
     * A positive value means signed in; load returns null for any stored uid of 0 or below.
     */
    int uid;
    String username;

    /**
     * Cookie name and value from the server reply; getLeyou sends them as a request cookie and
     * syncCookie writes them into the WebView cookie store.
     */
    String tokenName;
    String tokenValue;
    String marketcatalog;
    int marketid;

    public int getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The size is appended unencoded and is meant to be one of the AVATAR_ constants; for uid 42
     * and AVATAR_SMALL the query ends in uid=42&size=small.
     */
    public String getAvatarURL(String size) {
        return "http://uc.appvendor.example/avatar.php?uid=" + uid + "&size=" + size;
    }

    public final static String AVATAR_BIG = "big";
    public final static String AVATAR_MIDDLE = "middle";
    public final static String AVATAR_SMALL = "small";

    /**
     * A fixed prefix followed by the uid, so uid 42 gives a code ending in 42.
     */
    public String getInviteCode() {
        return "appvendor" + uid;
    }

    public final static String LOGIN_ACTION = "LOGIN_ACTION";
    public final static String LOGOUT_ACTION = "LOGOUT_ACTION";

    /**
     * Returns null when tokenName is empty, as it is for a stored user saved without a token,
     * otherwise a map with the single entry tokenName to tokenValue.
     */
    public HashMap<String, String> getTokenCookie() {
        HashMap<String, String> ret = null;
        if (!tokenName.equals("")) {
            ret = new HashMap<String, String>();
            ret.put(tokenName, tokenValue);
        }
        return ret;
    }

    /**
     * Reads the preferences again on every call with no caching, so it reflects the latest save
     * and returns null when signed out.
     */
    public static User getCurrentUser() {
        return load();
    }

    /**
     * run receives null when the user backs out of the dialog or logs out from it.
     */
    public interface LoginListener {
        public void run(User user);
    }

    public interface LogoutListener {
        public void run();
    }

    public interface RegistListener {
        public void run(User user);
    }

    /**
     * Shows the login dialog over the given Context; callback gets the saved User on success, or
     * null on back, logout or a cancelled registration. The views are inflated from the static
     * context while the Dialog itself uses the activity argument.
     */
    public static void login(final Context activity, final String appKey, final LoginListener callback) {

        final View loginView = LayoutInflater.from(context).inflate(
                R.layout.activity_login, null);

        final Dialog loginDialog = new Dialog(activity, R.style.loginDialog);

        loginDialog.setContentView(loginView);

        loginDialog.show();

        Window window = loginDialog.getWindow();
        window.setLayout(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);

        ImageButton back = (ImageButton) loginDialog
                .findViewById(R.id.activity_login_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginDialog.dismiss();
                callback.run(null);
            }
        });

        TextView submit = (TextView) loginDialog
                .findViewById(R.id.activity_login_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    EditText username = (EditText) loginDialog
                            .findViewById(R.id.activity_login_username);
                    EditText password = (EditText) loginDialog
                            .findViewById(R.id.activity_login_password);

                    // Created on the click thread so that success and error, whatever thread
                    // HttpClient calls them on, dismiss the dialog and show toasts on that thread.
                    final Handler _handler = new Handler();
                    // Both fields are trimmed before sending, so leading or trailing spaces in a
                    // password are dropped.
                    loginMethod(appKey, username.getText().toString().trim(),
                            password.getText().toString().trim(), new UserListener() {

                        @Override
                        public void success(final User user) {
                            _handler.post(new Runnable() {
                                public void run() {

                                    loginDialog.dismiss();
                                    // Saving comes before the callback and the broadcast so that
                                    // getCurrentUser, in the callback or in a receiver, already
                                    // returns the new user.
                                    save(user);
                                    callback.run(user);

                                    Intent intent = new Intent(LOGIN_ACTION);
                                    intent.addCategory(pid);
                                    context.sendBroadcast(intent);

                                }
                            });
                        }

                        @Override
                        public void error(final String err) {
                            _handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, err,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                } catch (Exception ex) {

                }
            }
        });

        // The logout link is only wired and made visible when a user is already stored; otherwise
        // it keeps the layout's visibility.
        if (User.getCurrentUser() != null) {

            TextView logout = (TextView) loginDialog
                    .findViewById(R.id.activity_login_logout);
            logout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loginDialog.dismiss();
                    User.logout();
                    callback.run(null);
                }
            });

            logout.setVisibility(TextView.VISIBLE);
        }


        TextView regist = (TextView) loginDialog.findViewById(R.id.activity_login_regist);
        regist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The login dialog closes only when registration produced a user, but callback
                // runs in both cases, so backing out of registration reports null while the login
                // dialog stays open.
                User.regist(activity, appKey, new RegistListener() {
                    @Override
                    public void run(User user) {
                        if (user != null) {
                            loginDialog.dismiss();
                        }
                        callback.run(user);
                    }
                });
            }
        });
    }

    /**
     * Rather than clearing the preferences, stores a User with uid 0, which load maps to null;
     * with SSO on, save also writes it to the shared package, signing that app out as well.
     */
    public static void logout() {
        User user = new User();
        user.uid = 0;
        save(user);

        Intent intent = new Intent(LOGOUT_ACTION);
        intent.addCategory(pid);
        context.sendBroadcast(intent);
    }

    /**
     * Same flow as login but with registration fields; a successful registration is saved and
     * announced with LOGIN_ACTION, so listeners treat it as a login.
     */
    public static void regist(final Context activity, final String appKey, final RegistListener callback) {

        final View registView = LayoutInflater.from(context).inflate(
                R.layout.activity_regist, null);

        final Dialog registDialog = new Dialog(activity, R.style.loginDialog);

        registDialog.setContentView(registView);

        registDialog.show();

        Window window = registDialog.getWindow();
        window.setLayout(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);


        ImageButton back = (ImageButton) registDialog.findViewById(R.id.activity_regist_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                registDialog.dismiss();
                callback.run(null);
            }
        });


        TextView submit = (TextView) registDialog.findViewById(R.id.activity_regist_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    EditText username = (EditText) registDialog.findViewById(R.id.activity_regist_username);
                    EditText password = (EditText) registDialog.findViewById(R.id.activity_regist_password);
                    EditText repassword = (EditText) registDialog.findViewById(R.id.activity_regist_repassword);
                    EditText email = (EditText) registDialog.findViewById(R.id.activity_regist_email);
                    EditText tel = (EditText) registDialog.findViewById(R.id.activity_regist_tel);
                    EditText marketcatalog = (EditText) registDialog.findViewById(R.id.activity_regist_marketcatalog);

                    // The two passwords are compared untrimmed; on mismatch a toast is shown and
                    // no request is sent.
                    if (!password.getText().toString().equals(repassword.getText().toString())) {
                        Toast.makeText(context, "两次密码输入不一致", Toast.LENGTH_LONG).show();
                    } else {
                        final Handler _handler = new Handler();
                        // Argument order follows registMethod's signature, with tel before email.
                        registMethod(appKey,
                                username.getText().toString().trim(),
                                password.getText().toString().trim(),
                                tel.getText().toString().trim(),
                                email.getText().toString().trim(),
                                marketcatalog.getText().toString().trim(), new UserListener() {

                            @Override
                            public void success(final User user) {
                                _handler.post(new Runnable() {
                                    public void run() {

                                        registDialog.dismiss();
                                        save(user);
                                        callback.run(user);

                                        Intent intent = new Intent(LOGIN_ACTION);
                                        intent.addCategory(pid);
                                        context.sendBroadcast(intent);
                                    }
                                });
                            }

                            @Override
                            public void error(final String err) {
                                _handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, err,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Name of the preferences file used both in this app and in the SSO package's context.
     */
    private static final String docFilename = "USERCURRENT";

    /**
     * When appKey equals this value, loginMethod and registMethod also copy the token into the
     * WebView cookie store through syncCookie.
     */
    private final static String superAPP = "YOUR_SUPER_APP_KEY";

    /**
     * Returns null when external storage is not mounted; ssoFilePath is appended to the storage
     * root only above ECLAIR_MR1, giving the storage root followed by /Android/data and
     * ssoFilePath.
     */
    public static String getSSOFile() {
        String ret = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ret = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                ret = ret + "/Android/data/" + ssoFilePath;
            }
        }
        return ret;
    }

    private final static String ssoFilePath = "/com.lanbezo.user/ssopkg.bin";

    /**
     * Writes this app's package name into the shared file, so later calls in this app see their
     * own name and use their own preferences.
     */
    private static void initSso(String ssoFile) {
        FileTool.writeAllText(ssoFile, context.getPackageName());
    }

    // The shared SSO file names the package whose preferences hold the login; only a package
    // signed with this app's key is trusted.
    private static Context getSSOContext() {
        // Stays null when storage is missing, the file is empty, the file names this same package,
        // or the named package is unknown or fails the signature check; the empty, unknown and
        // mismatched cases also rewrite the file with this package.
        Context context = null;
        String ssoFile = getSSOFile();
        if (ssoFile != null) {
            try {
                String pkg = FileTool.readAllText(ssoFile);
                if (pkg == null || pkg.equals("")) {
                    initSso(ssoFile);
                } else {
                    // When the file already names this package, null is returned and callers fall
                    // back to User.context.
                    if (!pkg.equals(User.context.getPackageName())) {
                        if (User.context.getPackageManager().checkSignatures(User.context.getPackageName(), pkg) == PackageManager.SIGNATURE_MATCH) {
                            // A Context for the named package, whose getSharedPreferences is then
                            // used by save and load.
                            context = User.context.createPackageContext(pkg, 0);
                        } else {
                            initSso(ssoFile);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException ex) {
                // The named package is not installed, so this app writes itself into the file.
                initSso(ssoFile);
            }
        }
        return context;
    }

    /**
     * Writes to this app's preferences first; the SSO write is skipped by the inner save when
     * getSSOContext returns null, and calling it may rewrite the shared file.
     */
    static void save(User user) {
        save(user, User.context);
        if (sso) {
            save(user, getSSOContext());
        }
    }

    /**
     * A null user removes only the uid key, which load then reads as 0 and so as signed out; the
     * other keys are left in place. commit writes synchronously.
     */
    private static void save(User user, Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(docFilename, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            if (user == null) {
                e.remove("uid");
            } else {
                e.putInt("uid", user.uid);
                e.putString("username", user.username);
                e.putString("tokenname", user.tokenName);
                e.putString("tokenvalue", user.tokenValue);
            }
            e.commit();
        }
    }

    /**
     * With SSO on and another package named, that package's login wins and is copied into this
     * app's preferences, including a null, which removes the local uid.
     */
    private static User load() {
        User user;
        if (sso) {
            Context context = getSSOContext();
            if (context != null) {
                user = load(context);
                save(user, User.context);
            } else {
                user = load(User.context);
            }
        } else {
            user = load(User.context);
        }
        return user;
    }

    /**
     * Missing keys fall back to 0 or empty text; for example a stored uid of 0 after logout gives
     * null rather than a User.
     */
    private static User load(Context context) {
        User ret = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(docFilename, Context.MODE_PRIVATE);
            ret = new User();
            ret.uid = prefs.getInt("uid", 0);
            ret.username = prefs.getString("username", "");
            ret.tokenName = prefs.getString("tokenname", "");
            ret.tokenValue = prefs.getString("tokenvalue", "");

            if (ret.uid <= 0) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Callbacks for loginMethod and registMethod, called from HttpClient's callbacks; the dialogs
     * repost them through a Handler.
     */
    interface UserListener {
        public void success(User user);

        public void error(String err);
    }

    /**
     * Sends the credentials as an encoded GET query; each parameter carries a leading ampersand,
     * and the last part is a bare random number such as &48213907, so each request URL differs.
     */
    static void loginMethod(final String appKey, final String username, final String password, final UserListener listener) {
        try {
            String usernameParam = "&username=" + Url.encode(username);
            String passwordParam = "&password=" + Url.encode(password);
            String appKeyParam = "&appkey=" + Url.encode(appKey);
            String randomParam = "&" + (new Random()).nextInt(100000000);
            URL url = new URL("http://user.appvendor.example/login_interface.php?" + usernameParam + passwordParam + appKeyParam + randomParam);
            HttpClient.asyncRequest(url, new HttpClient.HttpClientRequestCallback() {

                @Override
                public void success(URL url, byte[] content) {
                    try {
                        String str = new String(content, "utf-8");
                        Data data = JsonData.Load(str);

                        // With no listener the reply is parsed and nothing else happens, so no
                        // cookie is synced.
                        if (listener != null) {
                            int uid = 0;
                            try {
                                // A missing or non-numeric uid leaves 0, which takes the error
                                // branch with the server's result field as the message.
                                uid = Integer.parseInt(data.get("uid").toString());
                            } catch (Exception ex) {
                            }
                            if (uid > 0) {
                                User user = new User();

                                user.uid = uid;
                                user.username = data.get("username").toString();
                                user.tokenName = data.get("tokenname").toString();
                                user.tokenValue = data.get("tokenvalue").toString();

                                // The cookie is synced before success is reported, so code run
                                // from the listener already sees it.
                                if (appKey.equals(superAPP)) {
                                    syncCookie(user);
                                }

                                listener.success(user);
                            } else {
                                listener.error(data.get("result").toString());
                            }
                        }
                    } catch (Exception ex) {
                        // Any parse failure, such as a missing username field, is reported through
                        // the same fixed network message as a failed request.
                        this.error(url, ex);
                    }
                }

                @Override
                public void error(URL url, Exception ex) {
                    if (listener != null) {
                        listener.error("网络错误，请检查网络！");
                    }
                }
            });
        } catch (Exception ex) {
            // Reached when building the URL or starting the request throws; reported with a fixed
            // system message.
            if (listener != null) {
                listener.error("系统错误，请联系管理员！");
            }
        }
    }

    /**
     * Posts the form fields; repassword is filled from password because the dialog already
     * compared them, and marketid is always sent as 11. Unlike loginMethod the reply is parsed and
     * the cookie synced even without a listener.
     */
    static void registMethod(final String appKey, String username, String password, String tel,
                             String email, String marketcatalog, final UserListener listener) {
        try {
            HashMap<String, String> post = new HashMap<String, String>();
            post.put("username", username);
            post.put("password", password);
            post.put("repassword", password);
            post.put("telphone", tel);
            post.put("email", email);
            post.put("marketid", "11");
            post.put("marketcatalog", marketcatalog);
            post.put("appkey", appKey);
            URL url = new URL("http://user.appvendor.example/regist_interface.php");
            HttpClient.asyncRequest(url, post, null, new HttpClient.HttpClientRequestCallback() {

                @Override
                public void success(URL url, byte[] content) {
                    try {
                        String str = new String(content, "utf-8");
                        Data data = JsonData.Load(str);
                        int uid = 0;
                        try {
                            uid = Integer.parseInt(data.get("uid").toString());
                        } catch (Exception ex) {
                        }
                        if (uid > 0) {
                            User user = new User();

                            user.uid = uid;
                            user.username = data.get("username").toString();

                            user.tokenName = data.get("tokenname").toString();
                            user.tokenValue = data.get("tokenvalue").toString();

                            if (appKey.equals(superAPP)) {
                                syncCookie(user);
                            }

                            if (listener != null) {
                                listener.success(user);
                            }
                        } else {
                            if (listener != null) {
                                listener.error(data.get("result").toString());
                            }
                        }
                    } catch (Exception ex) {
                        this.error(url, ex);
                    }
                }

                @Override
                public void error(URL url, Exception ex) {
                    if (listener != null) {
                        listener.error("网络错误，请检查网络！");
                    }
                }

            });
        } catch (Exception ex) {
            if (listener != null) {
                listener.error("系统错误，请联系管理员！");
            }
        }
    }

    /**
     * error receives one of UNLOGIN, NETWORKERR or SYSTEMERR.
     */
    public interface LeyouListener {
        public void run(Leyou leyou);

        public void error(int errCode);
    }

    /**
     * Non-static inner class, so each instance belongs to a User; getLeyou creates it inside the
     * User it was called on.
     */
    public class Leyou {
        public int exp;
        public int point;
        public int coin;
        public int cash;
        public int level;
    }

    /**
     * Requests the account's figures with the token cookie and does nothing without a listener;
     * the results are passed to the listener directly, without a Handler.
     */
    public void getLeyou(final LeyouListener listener) {
        if (listener != null) {
            try {
                HttpClient.asyncRequest(new URL("http://user.appvendor.example/api/me.php?leyou=true"), getTokenCookie(),
                        new HttpClient.HttpClientRequestCallback() {

                            @Override
                            public void success(URL url, byte[] content) {
                                try {
                                    String str = new String(content, "utf-8");
                                    Data data = JsonData.Load(str);
                                    // A uid of 0 in the reply means the token was not accepted:
                                    // the local login is cleared with logout, which also
                                    // broadcasts LOGOUT_ACTION, and UNLOGIN is reported.
                                    if (data.get("uid").toInt() == 0) {
                                        logout();
                                        listener.error(User.UNLOGIN);
                                    } else {
                                        Leyou ret = new Leyou();
                                        Data leyou = data.get("leyou");
                                        ret.exp = leyou.get("exp").toInt();
                                        ret.point = leyou.get("point").toInt();
                                        ret.coin = leyou.get("coin").toInt();
                                        ret.cash = leyou.get("cash").toInt();
                                        ret.level = leyou.get("level").toInt();
                                        listener.run(ret);
                                    }
                                } catch (Exception ex) {
                                    // A missing leyou object or field lands here and is reported
                                    // as NETWORKERR, like a failed request.
                                    listener.error(User.NETWORKERR);
                                }
                            }

                            @Override
                            public void error(URL url, Exception ex) {
                                listener.error(User.NETWORKERR);
                            }
                        });
            } catch (Exception ex) {
                listener.error(User.SYSTEMERR);
            }
        }
    }

    /**
     * Result codes; getLeyou reports UNLOGIN, NETWORKERR and SYSTEMERR through
     * LeyouListener.error.
     */
    public final static int SUCCESS = 1;
    public final static int FAIL = -2;
    public final static int UNLOGIN = -1;
    public final static int EXPIRE = -3;
    public final static int SYSTEMERR = -4;
    public final static int NETWORKERR = -5;

    /**
     * Builds a Set-Cookie string of the form name=value; expires=...; domain=..., valid for one
     * year from TimeTool.getCurrent; only the value is URL-encoded, the name is used as received.
     */
    private static void syncCookie(User user) {
        Calendar expire = TimeTool.getCurrent();
        expire.add(Calendar.YEAR, 1);

        String tokenName = user.tokenName;
        String tokenValue = Url.encode(user.tokenValue);
        String expires = "; expires=" + expire.getTime().toGMTString();
        String domain = "; domain=.appvendor.example";

        String setCookie = tokenName + "=" + tokenValue
                + expires
                + domain;

        // createInstance has to run before CookieSyncManager.getInstance, which otherwise throws;
        // sync then flushes the cookie to storage.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("http://appvendor.example", setCookie);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Stores the Activity itself statically, so it is held for as long as the class stays loaded,
     * and it is the context used for all later preference, broadcast and dialog work.
     */
    public static void init(Activity activity, boolean SSO) {
        User.context = activity;
        User.sso = SSO;
    }

    /**
     * Returns null without registering when callback is null; otherwise the caller keeps the
     * receiver to unregister it. The intent carries no user, so the receiver reloads it from
     * preferences.
     */
    public static BroadcastReceiver setOnLogin(final LoginListener callback) {
        BroadcastReceiver receiver = null;
        if (callback != null) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    User user = User.getCurrentUser();
                    callback.run(user);
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LOGIN_ACTION);
            intentFilter.addCategory(pid);

            context.registerReceiver(receiver, intentFilter);
        }
        return receiver;
    }

    /**
     * Same as setOnLogin for LOGOUT_ACTION, except that a failing registration is ignored and the
     * receiver is still returned.
     */
    public static BroadcastReceiver setOnLogout(final LogoutListener callback) {
        BroadcastReceiver receiver = null;
        if (callback != null) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    callback.run();
                }
            };

            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(LOGOUT_ACTION);
                intentFilter.addCategory(pid);

                context.registerReceiver(receiver, intentFilter);
            } catch (Exception ex) {
            }
        }
        return receiver;
    }
}

/*
 * Application subclass that keeps a static reference to itself, installs MultiDex and owns one
 * shared Volley request queue. Callers reach the queue through getInstance(), which returns the
 * instance stored in onCreate, and then addToRequestQueue, which creates the queue on first use
 * and tags each request. getVersion is a separate static helper that hashes the app's signing
 * certificate.
 */
package com.ixvoro.allvideo.downloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloaderApplication extends Application {

    public static final String TAG = DownloaderApplication.class.getSimpleName();
    private static DownloaderApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context is attached, so classes in secondary
        // dex files can load before onCreate runs.
        MultiDex.install(this);
    }


    /**
     * Returns null if called before onCreate has stored the instance.
     */
    public static synchronized DownloaderApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * An empty or null tag falls back to TAG, so addToRequestQueue(req, "") tags the request
     * "DownloaderApplication".
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }


    /**
     * Returns the Base64 text of the SHA digest of the signing certificate. With several
     * signatures only the last digest is kept, and any failure yields the empty string.
     */
    public static String getVersion(Activity activity) {
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_SIGNATURES);
            android.content.pm.Signature[] signatures = info.signatures;
            for (android.content.pm.Signature signature : signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                version = new String(Base64.encode(md.digest(), 0));
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return version;

    }

}

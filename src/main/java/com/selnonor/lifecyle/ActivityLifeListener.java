package com.selnonor.lifecyle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Callbacks forwarded from a host activity, one per lifecycle or result event, with the same
 * arguments the activity received.
 */
public interface ActivityLifeListener {
    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    void onCreate(Bundle savedInstanceState);

    /**
     * @see android.app.Activity#onStart()
     */
    void onStart();

    /**
     * @see android.app.Activity#onRestart()
     */
    void onRestart();
    /**
     * @see android.app.Activity#onResume()
     */
    void onResume();

    /**
     * @see android.app.Activity#onPause()
     */
    void onPause();

    /**
     * @see android.app.Activity#onStop()
     */
    void onStop();

    /**
     * @see android.app.Activity#onDestroy()
     */
    void onDestroy();

    /**
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * @see android.support.v4.app.ActivityCompat#requestPermissions(android.app.Activity, String[], int)
     *
     * @param requestCode              The request code passed in {@link android.support.v4.app.ActivityCompat#requestPermissions(android.app.Activity, String[], int)}
     * @param permissions              The requested permissions.
     * @param grantResults             The grant results for the corresponding permissions
     *                                 which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                                 or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

/*
 * Each override calls the framework's method first and only then ActivityLifeManager, so the
 * manager always sees the activity already in its new state. Activity results and permission
 * answers reach the manager the same way as lifecycle steps.
 */
package com.selnonor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selnonor.config.GlobalConfig;
import com.selnonor.lifecyle.ActivityLifeManager;

/**
 * Host activity: keeps GlobalConfig's current activity and forwards its lifecycle to
 * ActivityLifeManager.
 */
public class MainActivity extends Activity {

    /**
     * Looked up on each call with the application context, and nothing is cached in the activity.
     */
    private ActivityLifeManager lifeManager() {
        return ActivityLifeManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().setCurrentActivity(this);
        lifeManager().onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifeManager().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifeManager().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on resume as well as in onCreate, so GlobalConfig holds this activity whenever it
        // comes back to the foreground, not only when it is created.
        GlobalConfig.getInstance().setCurrentActivity(this);
        lifeManager().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifeManager().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifeManager().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifeManager().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifeManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers reach the manager only through this override.
        lifeManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

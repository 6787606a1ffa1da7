/*
 * Gives ActivityLifeListener a do-nothing base. Each of the nine callbacks it implements,
 * lifecycle plus activity result and permission result, returns at once, so events a subclass
 * leaves alone reach it without effect.
 */
package com.selnonor.lifecyle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Empty bodies for every callback, so a subclass overrides only the events it needs.
 */
public class ActivityLifeListenerImpl implements ActivityLifeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

package com.fenvario;

import android.support.v7.app.ActionBarActivity;

/**
 * Common base for the app's screens.
 */
public class ThemeActivity extends ActionBarActivity {
}

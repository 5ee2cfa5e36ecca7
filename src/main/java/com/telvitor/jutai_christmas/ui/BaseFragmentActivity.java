/*
 * A FragmentActivity subclass with no members of its own.
 */
package com.telvitor.jutai_christmas.ui;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
}

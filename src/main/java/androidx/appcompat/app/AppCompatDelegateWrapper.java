/*
 * Forwards every AppCompatDelegate call unchanged to a wrapped delegate, so a subclass can
 * override only the calls it needs to change. All other behaviour stays with the inner delegate.
 * Return values, including the context from attachBaseContext2, pass back unchanged. The wrapper
 * keeps no state beyond the inner reference, so calls run in the same order the activity makes
 * them.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

/**
 * Wraps an activity's AppCompatDelegate (BaseActivity.getDelegate) and forwards every call to it. It lives in this
 * package because AppCompatDelegate's constructor is package-private.
 */
public class AppCompatDelegateWrapper extends AppCompatDelegate {

    /**
     * Each method below dereferences this field, so it must be non-null for the wrapper to work at
     * all.
     */
    private final AppCompatDelegate inner;

    /**
     * The delegate is stored as given. Lifecycle calls reach it only through this wrapper from
     * here on.
     */
    public AppCompatDelegateWrapper(AppCompatDelegate inner) {
        this.inner = inner;
    }

    @Override
    public ActionBar getSupportActionBar() {
        return inner.getSupportActionBar();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        inner.setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return inner.getMenuInflater();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Forwarded as-is. The inner delegate does its own theme and window setup here, so an
        // override should still call through.
        inner.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        inner.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        inner.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        inner.onStart();
    }

    @Override
    public void onStop() {
        inner.onStop();
    }

    @Override
    public void onPostResume() {
        inner.onPostResume();
    }

    @Override
    public void setTheme(int themeResId) {
        inner.setTheme(themeResId);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // The generic return type comes straight from the inner delegate's lookup. A wrong type at
        // the call site fails with a ClassCastException.
        return inner.findViewById(id);
    }

    @Override
    public void setContentView(View v) {
        inner.setContentView(v);
    }

    @Override
    public void setContentView(int resId) {
        inner.setContentView(resId);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        inner.setContentView(v, lp);
    }

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams lp) {
        inner.addContentView(v, lp);
    }

    @Override
    public void attachBaseContext(Context context) {
        // Both attach variants are forwarded. The second returns the context the inner delegate
        // built, which the caller must use in place of its own.
        inner.attachBaseContext(context);
    }

    @Override
    public Context attachBaseContext2(Context context) {
        // Returning the inner result unchanged keeps any configuration the inner delegate applied
        // to the context.
        return inner.attachBaseContext2(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        inner.setTitle(title);
    }

    @Override
    public void invalidateOptionsMenu() {
        inner.invalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        inner.onDestroy();
    }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return inner.getDrawerToggleDelegate();
    }

    @Override
    public boolean requestWindowFeature(int featureId) {
        return inner.requestWindowFeature(featureId);
    }

    @Override
    public boolean hasWindowFeature(int featureId) {
        return inner.hasWindowFeature(featureId);
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return inner.startSupportActionMode(callback);
    }

    @Override
    public void installViewFactory() {
        // The view factory is installed by the inner delegate, and later inflation calls come back
        // through createView below.
        inner.installViewFactory();
    }

    @Override
    public View createView(View parent, String name, Context context, AttributeSet attrs) {
        // Returns whatever the inner delegate inflates for this tag, which may be null when it
        // does not handle the name.
        return inner.createView(parent, name, context, attrs);
    }

    @Override
    public void setHandleNativeActionModesEnabled(boolean enabled) {
        inner.setHandleNativeActionModesEnabled(enabled);
    }

    @Override
    public boolean isHandleNativeActionModesEnabled() {
        return inner.isHandleNativeActionModesEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        inner.onSaveInstanceState(outState);
    }

    @Override
    public boolean applyDayNight() {
        // The boolean result from the inner delegate is passed back untouched.
        return inner.applyDayNight();
    }

    @Override
    public void setLocalNightMode(int mode) {
        // The mode is stored by the inner delegate. getLocalNightMode reads it back from there,
        // not from this wrapper.
        inner.setLocalNightMode(mode);
    }

    @Override
    public int getLocalNightMode() {
        return inner.getLocalNightMode();
    }
}

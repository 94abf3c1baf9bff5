package com.prirero.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import dagger.android.DispatchingAndroidInjector;

/**
 * The only activity: the launcher, and the target of the app's notifications. It holds the
 * containers that the screens are put in.
 */
public class PrireRoActivity extends AppCompatActivity {
    public static boolean mIsAppForeground;

    DispatchingAndroidInjector<Fragment> fragmentDispatchingAndroidInjector;

    public interface BackPressedListener {
        boolean onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.main_toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsAppForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsAppForeground = false;
    }
}

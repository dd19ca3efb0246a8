/*
 * Splash screen that waits for a location callback, then shows a splash ad before opening
 * MainActivity. The ad listener either enters main directly or reports dismissal through next().
 * Lifecycle callbacks clear and set canJump so a dismissal does not navigate while the activity is
 * paused, and a resume after onStop goes straight to main.
 */
package com.gartavan.camera;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gartavan.camera.ad.AdLoc;
import com.gartavan.camera.ad.model.AMapLocationListener;
import com.gartavan.camera.ad.AdSplash;
import com.gartavan.camera.v2.MainActivity;
import com.gartavan.camera.v2.util.AppUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    FrameLayout adContainer;
    /**
     * Cleared in onPause and onStop, and set at the end of onResume or by next() while paused.
     */
    public boolean canJump = false;
    private boolean needEnterMain = true;

    public boolean mForceGoMain = false;//即将跳到主界面
    private long fetchSplashADTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_v2);
        ImageView iconView = findViewById(R.id.splash_icon);
        adContainer = findViewById(R.id.splash_container);
        TextView nameView = findViewById(R.id.splash_app_name);
        nameView.setText("免费证件照片");
        Drawable appIcon = AppUtil.getAppIcon(this, getPackageName());
        if (appIcon != null) {
            iconView.setImageDrawable(appIcon);
        } else {
            iconView.setImageResource(R.mipmap.ic_logo);
        }

        AdLoc.getLocation(this, new AMapLocationListener() {
            @Override
            public void onLocationChanged(Address address) {
                loadSplashAd();
            }
        });
    }

    void enterMain() {
        // Once only: the resume after the user comes back and the ad's own end can both ask for it.
        if (!needEnterMain) return;
        needEnterMain = false;
        // Navigation happens 600 ms later on the main thread, and the finish keeps the splash out
        // of the back stack.
        Observable.timer(600, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJump = false;
    }

    /**
     * While paused, canJump is false, so a dismissal only sets it; onResume then sees it set and
     * calls next() again, which navigates.
     */
    private void next() {
        if (canJump) {
            if (needEnterMain) {
                enterMain();
            }
        } else {
            canJump = true;
        }
    }

    private void loadSplashAd() {
        new AdSplash(this, new AdSplash.SplashLister() {
            @Override
            public void enterMain() {
                SplashActivity.this.enterMain();
            }

            @Override
            public void onADDismissed() {
                next();
            }
        }, adContainer).showSplash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mForceGoMain) {
            enterMain();
        }
        // canJump is cleared on pause, so it is true here only if next() ran while the activity
        // was paused.
        if (canJump) {
            next();
        }
        // Set after the check, so a dismissal that arrives while the activity is resumed navigates
        // at once.
        canJump = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mForceGoMain = true;
        canJump = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys, so back does not close the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

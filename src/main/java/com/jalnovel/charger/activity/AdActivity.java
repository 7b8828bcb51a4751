/*
 * Shows the stored top advertisement full-screen with a five-second countdown ring, then closes
 * itself. One animator set drives the ring's progress and its displayed number together, and when
 * the progress animation ends the activity finishes. Tapping the countdown skips the ad. Tapping
 * the image closes this screen and opens AdvertiseContentActivity with the ad's url. mAnimator is
 * assigned at the end of onCreate, before either click can be delivered.
 */
package com.jalnovel.charger.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.TopAdvertisement;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.widget.CountdownDrawable;

public class AdActivity extends AppCompatActivity {
    private CountdownDrawable countdownDrawable;
    private Animator mAnimator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        final ImageView countdown = (ImageView) findViewById(R.id.countdown);
        countdownDrawable = new CountdownDrawable(
                getResources().getDimensionPixelSize(R.dimen.drawable_ring_size),
                Color.BLACK,
                Color.RED,
                5,
                Color.WHITE);
        // The drawable gets its values only from the animators, through its progress and
        // showNumber properties.
        countdown.setImageDrawable(countdownDrawable);

        countdown.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancelling stops the countdown so it no longer updates the ring once the screen
                // is leaving.
                mAnimator.cancel();
                finish();
            }
        });

        final ImageView adView = (ImageView)findViewById(R.id.ivAd);
        final DBHelper dbHelper = DBHelper.getDbHelper(this);
        final TopAdvertisement ad = dbHelper.getTopAdvertisement();
        // The picture is stored as a string and decoded into a Bitmap by Util.stringtoBitmap.
        Bitmap image = Util.stringtoBitmap(ad.pictureString);
        adView.setImageBitmap(image);
        adView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mAnimator.cancel();
                finish();
                // startActivity still works after finish() because the activity instance remains
                // valid until it is destroyed.
                Intent i = new Intent(AdActivity.this, AdvertiseContentActivity.class);
                i.putExtra("url", ad.url);
                startActivity(i);
            }
        });

        mAnimator = prepareAnimator();
        mAnimator.start();
    }

    private Animator prepareAnimator(){
        AnimatorSet animation = new AnimatorSet();

        // ObjectAnimator calls setProgress(float) on the drawable, going from 1 to 0 linearly over
        // 5000 ms. At 2.5 s the progress is 0.5.
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(
                countdownDrawable,
                "progress",
                1.0f, 0.0f);
        progressAnimator.setDuration(5000L);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This is the automatic close after the full five seconds.
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // With the int evaluator the value at 2.5 s is (int)(5 + 0.5 × (0 − 5)) = (int)2.5 = 2, so
        // the number steps down as time passes.
        ObjectAnimator showNumberAnimator = ObjectAnimator.ofInt(
                countdownDrawable,
                "showNumber",
                5, 0);
        showNumberAnimator.setDuration(5000L);
        showNumberAnimator.setInterpolator(new LinearInterpolator());

        // Both animators start at the same moment with equal duration, so the number and the ring
        // stay in step. Only the progress animator has an end listener.
        animation.playTogether(progressAnimator, showNumberAnimator);
        return animation;
    }
}

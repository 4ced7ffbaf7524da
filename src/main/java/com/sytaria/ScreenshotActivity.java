/*
 * Shows a full-screen image that Picasso loads from the "screenshot" string extra, with
 * PhotoViewAttacher adding zoom and pan. The arrow image and the back button both close the
 * screen.
 */
package com.sytaria;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.Objects;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ScreenshotActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot);

        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Throws if the activity was started without extras. A missing "screenshot" key gives
        // null, which is passed on to Picasso.
        String img = Objects.requireNonNull(getIntent().getExtras()).getString("screenshot");
        ImageView imageView = findViewById(R.id.img_screenshot);

        Picasso.get().load(img).into(imageView);

        PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
        attacher.update();

        ImageView img_arrow = findViewById(R.id.img_arrow);

        img_arrow.setOnClickListener((View v) -> finish());
    }

    @Override
    public void onBackPressed() {
        // Closes only this screen and returns to whatever started it.
        finish();
    }
}

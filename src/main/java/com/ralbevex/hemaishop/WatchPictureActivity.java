/*
 * Shows a single image whose relative path arrives in the "path" extra set by start; the image is
 * loaded from UrlUtils.HOST plus that path.
 */
package com.ralbevex.hemaishop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.ralbevex.utils.UrlUtils;
import com.squareup.picasso.Picasso;

public class WatchPictureActivity extends BaseActivity {

    private ImageView watchImageView;

    public static void start(Context context, String path) {
        // A null context is ignored, so no activity is started.
        if (context != null) {
            Intent intent = new Intent(context, WatchPictureActivity.class);
            intent.putExtra("path", path);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_picture);
        watchImageView = findViewById(R.id.watch_image_view);
        String path = getIntent().getStringExtra("path");
        // shop_background shows while loading; the image is decoded as RGB_565, scaled to the
        // view's size and cropped to fill it.
        Picasso.with(this).load(UrlUtils.HOST + path).
                placeholder(R.drawable.shop_background).
                config(Bitmap.Config.RGB_565).
                fit().centerCrop().
                into(watchImageView);
    }


}

/*
 * Displays one image file: the activity builds an ImageView in code, decodes the file whose path
 * comes in the launching intent, and uses that view as its whole content.
 */
package com.brinedor.fotobeauty;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import camera.video.msqrd.face.swap.stickers.R;

/** Shows the saved image named by the "FileName" extra. */
public class VideoStickerCamActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setId(R.id.saved_image);
        // When the file cannot be decoded, decodeFile returns null and the view stays empty.
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("FileName")));
        setContentView(image);
    }
}

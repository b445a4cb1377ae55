/*
 * Reads an image URI string from the launch intent, shows that image above a share button, and on
 * a tap opens the system chooser with an ACTION_SEND that carries the same URI as its stream. The
 * layout is built in code, and the activity keeps no other state.
 */
package com.brinedor.fotobeauty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import camera.video.msqrd.face.swap.stickers.R;

/** Shows the image at "PhotoShareActivity_ToShareImageUri" and offers the system share. */
public class NewPhotoShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is required, because the parsed uri serves both for display and for sharing.
        final Uri uri = Uri.parse(getIntent().getStringExtra("PhotoShareActivity_ToShareImageUri"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setId(R.id.share_image);
        image.setImageURI(uri);
        // A height of 0 with weight 1 gives the image all the height that the button leaves.
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button share = new Button(this);
        share.setId(R.id.share_button);
        share.setText(R.string.zimu_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(send, getString(R.string.zimu_share)));
            }
        });
        root.addView(share);
        setContentView(root);
    }
}

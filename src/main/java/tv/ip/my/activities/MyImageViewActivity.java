package tv.ip.my.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import tv.ip.conectaai.R;

/**
 * Full-screen view of a chat image. The local file path comes in the IMAGE_FILE_URI extra; a tap
 * closes the screen.
 */
public class MyImageViewActivity extends AppCompatActivity {

    public static final String IMAGE_FILE_URI = "IMAGE_FILE_URI";

    public ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        imageView = findViewById(R.id.image_view);
        String path = getIntent().getStringExtra(IMAGE_FILE_URI);
        if (path != null) {
            imageView.setImageURI(path.contains("://") ? Uri.parse(path) : Uri.parse("file://" + path));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

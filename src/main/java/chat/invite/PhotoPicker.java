package chat.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick a photo from the gallery or take one with the camera, through the system's
 * apps, and hands it on as a file in the cache folder. Registers with the fragment's activity
 * result API, so it must be made before the fragment is started (onCreate to onViewCreated).
 */
public class PhotoPicker {

    public interface PickerListener {
        void onPhotoSelected(File file);
    }

    public enum PickerSource {
        GALLERY, CAMERA
    }

    /**
     * Kept for its context when the result comes back.
     */
    private final Fragment fragment;
    private final PickerListener listener;
    /**
     * Created in the constructor, because a launcher cannot be registered once the fragment is
     * started.
     */
    private final ActivityResultLauncher<Intent> launcher;

    public PhotoPicker(Fragment fragment, PickerListener listener) {
        this.fragment = fragment;
        this.listener = listener;
        this.launcher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        onResult(result);
                    }
                });
    }

    public void pick(PickerSource source) {
        Intent intent;
        if (source == PickerSource.GALLERY) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any image type.
            intent.setType("image/*");
            // Asks only for content that can be opened as a stream, which onResult reads.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            // No EXTRA_OUTPUT is given, so the camera answers with a small bitmap in the "data"
            // extra.
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        try {
            // Throws ActivityNotFoundException when no app handles the intent.
            launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device can give a photo this way.
            e.printStackTrace();
        }
    }

    private void onResult(ActivityResult result) {
        Intent data = result.getData();
        // A cancelled or empty result calls no listener.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return;
        }
        Context context = fragment.getContext();
        // Null once the fragment is detached; the result is then dropped.
        if (context == null) {
            return;
        }
        // A fixed name, so each pick overwrites the previous file.
        File file = new File(context.getCacheDir(), "picked_photo");
        try {
            Uri uri = data.getData();
            if (uri != null) {
                // A gallery pick: the chosen image's content is copied.
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) {
                        // No stream: the listener is not called.
                        return;
                    }
                    // Copies 8 KB at a time until read returns -1 at the end.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } else {
                // A camera shot without an output file comes back as a small bitmap.
                Object extra = data.getExtras() == null ? null : data.getExtras().get("data");
                if (!(extra instanceof Bitmap)) {
                    return;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    ((Bitmap) extra).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy or write calls no listener.
            return;
        }
        // Reached only after a complete copy or write.
        listener.onPhotoSelected(file);
    }
}

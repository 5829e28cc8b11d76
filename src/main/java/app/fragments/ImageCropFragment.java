/*
 * Crop screen for an image whose file path arrives in the "a_p" argument. The view loads that file
 * when it is created. The crop button puts the cropped image into the AvatarCache singleton and
 * pops this screen.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.naver.android.helloyako.imagecrop.view.ImageCropView;

import data.store.AvatarCache;
import res.LayoutIds;
import res.ViewIds;

public class ImageCropFragment extends Fragment {

    private ImageCropView imageCropView;

    private void loadImageFromArguments() {
        Bundle arguments = getArguments();
        // Requires arguments holding "a_p" to be set before the view is created; without them
        // getArguments returns null and this line fails.
        String path = arguments.getString("a_p");
        imageCropView.setImageFilePath(path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_image_crop, container, false);

        imageCropView = (ImageCropView) view.findViewById(ViewIds.image_crop_view);
        imageCropView.setGridTopBottomMargin(16);
        imageCropView.setGridLeftRightMargin(16);
        imageCropView.setGridInnerMode(0);

        loadImageFromArguments();

        view.findViewById(ViewIds.crop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarCache.getInstance()
                        .setImage(imageCropView.getCroppedImage());
                getParentFragmentManager().popBackStack();
            }
        });

        return view;
    }
}

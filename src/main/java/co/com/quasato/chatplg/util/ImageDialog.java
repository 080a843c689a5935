/*
 * Shows a chat picture in a dialog. onCreateView inflates the layout, makes the close button
 * dismiss the dialog, and has Picasso load the "url" argument, showing a loading drawable until it
 * arrives. onStart then sizes the window. The fragment must therefore be created with its "url",
 * "width" and "height" arguments set.
 */
package co.com.quasato.chatplg.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.com.jaltevio.R;

import com.squareup.picasso.Picasso;

/**
 * Shows the chat image at the "url" argument, sized to the "width" and "height" arguments.
 */
public class ImageDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_image, container, false);
        ImageView image = v.findViewById(R.id.imageDialogImg);
        v.findViewById(R.id.imageDialogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Picasso.get().load(getArguments().getString("url")).placeholder(R.drawable.loading_image).into(image);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is applied in onStart, once the dialog's window is in place. The two integers
        // go to Window.setLayout, which takes pixels or a layout constant.
        getDialog().getWindow().setLayout(getArguments().getInt("width"), getArguments().getInt("height"));
    }
}

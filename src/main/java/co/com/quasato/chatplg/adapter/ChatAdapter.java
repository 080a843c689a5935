/*
 * Shows chat messages in a RecyclerView, each row as a text bubble or an image. The adapter keeps
 * the message list, the host activity and a ChatPT, and hands the activity and ChatPT to every
 * ViewHolder it creates. onBindViewHolder gives each holder its ChatInfo so the holder's click
 * handler knows what was tapped. The received flag picks the side and background, and the type (1,
 * 2 or 3) picks text, a loaded picture or a PDF icon. Tapping the image opens an image dialog for
 * type 2, or asks ChatPT to download the file for type 3.
 */
package co.com.quasato.chatplg.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.chatplg.chat.ChatPT;
import co.com.quasato.chatplg.data.models.ChatInfo;
import co.com.quasato.chatplg.util.ImageDialog;
import co.com.jaltevio.R;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    private List<ChatInfo> mDataset;
    private Context mContext;
    private Activity activity;
    private ChatPT controller;


    /**
     * Holds one row's views and the message last bound to it. Only the image has a click listener,
     * so tapping text does nothing.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mTextView;
        public ImageView img;
        public RelativeLayout relativeLayout;
        private Activity activity;
        private ChatInfo info;
        private ChatPT controller;

        public ViewHolder(RelativeLayout lv, Activity activity, ChatPT chatController) {
            super(lv);
            relativeLayout = lv;
            this.activity = activity;
            this.controller = chatController;
            mTextView =  relativeLayout.findViewById(R.id.txtChatView);
            img = relativeLayout.findViewById(R.id.imgChatView);
            img.setOnClickListener(this);
        }

        /**
         * onClick reads this field, so it must be set before any tap; onBindViewHolder sets it on
         * every bind.
         */
        public void setItem(ChatInfo info){
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            if (info.type == 2) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                // Any fragment already tagged "dialog" is removed in the same transaction, so only
                // one image dialog shows at a time. addToBackStack lets Back undo the transaction.
                Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                ImageDialog dialogFragment = new ImageDialog();
                Bundle args = new Bundle();
                args.putString("url", info.message);
                // The screen size in pixels is passed to the dialog as the "width" and "height"
                // arguments.
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                args.putInt("width", metrics.widthPixels);
                args.putInt("height", metrics.heightPixels);
                dialogFragment.setArguments(args);
                dialogFragment.show(ft, "dialog");
            } else if (info.type == 3) {
                // For type 3, message and key go to controller.downloadFile. Taps on any other
                // type are ignored.
                Toast.makeText(activity, "Downloading PDF", Toast.LENGTH_SHORT).show();
                controller.downloadFile(info.message,info.key);
            }
        }
    }

    public ChatAdapter(List<ChatInfo> myDataset, Activity activity, ChatPT controller) {
        this.mDataset = myDataset;
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    @NonNull
    public ChatAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The application context is fetched on the first holder creation and reused for inflation
        // and for drawable lookups in onBindViewHolder, which relies on this having run first.
        if(mContext == null){
            mContext = activity.getApplicationContext();
        }
        // The layout root must be a RelativeLayout to satisfy the cast. attachToRoot is false so
        // RecyclerView adds the view itself.
        RelativeLayout lv = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.chattextview, parent, false);
        return new ViewHolder(lv, activity, controller);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatInfo chatInfo = mDataset.get(position);
        holder.setItem(chatInfo);
        // Holders are recycled, so the previous message's alignment rules are cleared first.
        // Otherwise a row could keep both START and END.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mTextView.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        // Remove img rules
        RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams) holder.img.getLayoutParams();
        paramsImg.removeRule(RelativeLayout.ALIGN_PARENT_START);
        paramsImg.removeRule(RelativeLayout.ALIGN_PARENT_END);
        // received 0 aligns to the end with styletextchat; any other value aligns to the start
        // with styletextchat_remote. For example, received 1 with type 2 puts the image at the
        // start on the remote background.
        if (chatInfo.received == 0) {
            if (chatInfo.type == 1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                holder.mTextView.setBackground(mContext.getResources().getDrawable(R.drawable.styletextchat));
                holder.mTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                paramsImg.addRule(RelativeLayout.ALIGN_PARENT_END);
                holder.img.setBackground(mContext.getResources().getDrawable(R.drawable.styletextchat));
            }

        } else {
            if (chatInfo.type == 1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                holder.mTextView.setBackground(mContext.getResources().getDrawable(R.drawable.styletextchat_remote));
                holder.mTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else {
                paramsImg.addRule(RelativeLayout.ALIGN_PARENT_START);
                holder.img.setBackground(mContext.getResources().getDrawable(R.drawable.styletextchat_remote));
            }
        }
        // Only the text params are set back explicitly; the image's params object is changed in
        // place.
        holder.mTextView.setLayoutParams(params);
        // Types other than 1 to 3 keep whatever visibility and content the recycled row had
        // before.
        if (chatInfo.type == 1) {
            holder.mTextView.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.GONE);
            holder.mTextView.setText(chatInfo.message);
        } else if (chatInfo.type == 2) {
            holder.mTextView.setVisibility(View.GONE);
            holder.img.setVisibility(View.VISIBLE);
            // Picasso loads the URL asynchronously, shows loading_image meanwhile, and scales the
            // picture to fit within 350x350 without cropping.
            Picasso.get()
                    .load(chatInfo.message)
                    .placeholder(R.drawable.loading_image)
                    .resize(350, 350)
                    .centerInside()
                    .into(holder.img);
        } else if (chatInfo.type == 3) {
            holder.mTextView.setVisibility(View.GONE);
            holder.img.setVisibility(View.VISIBLE);
            // PDF rows show a fixed icon at 300x300; the file link is used only when the row is
            // tapped.
            Picasso.get()
                    .load(R.drawable.icon_pdf)
                    .placeholder(R.drawable.loading_image)
                    .resize(300, 300)
                    .centerInside()
                    .into(holder.img);
        }

    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list each time, so callers must notify the adapter
        // after changing that list.
        return mDataset.size();
    }
}

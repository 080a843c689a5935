/*
 * Fragment that shows the chat panel and forwards every user action to a ChatPT. onCreateView
 * inflates the layout and wires the send, attach and toggle buttons and the editor's action key to
 * the presenter. init then loads the slide animations, collapses the panel, and creates and starts
 * the presenter with the inflated RecyclerView. init must therefore follow onCreateView and
 * precede any click, since the presenter and the animations are null until then. viewsVisible
 * records whether the panel is shown, which makes animateViewsIn and animateViewsOut no-ops when
 * repeated and lets animateViews toggle.
 */
package co.com.quasato.chatplg.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.jaltevio.R;

public class ChatVW extends Fragment implements ChatCT.View {

    private ChatCT.Presenter mPresenter;

    private Activity mActivity;
    private Animation slidedown;
    private Animation slidedup;
    private ImageView btnChatControl;
    private ImageView btnSendFile;
    private ImageView btnSendChat;
    private EditText txtChat;
    private Bundle mArgs;
    /**
     * Starts true, so the first animateViewsOut in init actually runs and hides the panel.
     */
    private Boolean viewsVisible=true;
    private RecyclerView chatRecycler;
    private LinearLayout chat_container;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.chatplg_chat_view, container, false);

        chatRecycler = contentView.findViewById(R.id.chat_recycler);
        btnSendChat = contentView.findViewById(R.id.chat_buttchat);
        btnSendChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the text at click time; the presenter checks whether it is blank and
                // clears the field.
                mPresenter.btnSendChatClicked(txtChat.getText().toString());
            }
        });
        btnSendFile = contentView.findViewById(R.id.chat_sendChatFile);
        btnSendFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.btnSendFileClicked();
            }
        });
        btnChatControl = contentView.findViewById(R.id.chat_btn_control);
        btnChatControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.onBtnControlChat();
            }
        });
        txtChat = contentView.findViewById(R.id.chat_chatEdit);
        txtChat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The presenter's Boolean is unboxed here; true consumes the action, and false
                // leaves the editor's default handling in place.
                return mPresenter.onKeyboardAction(txtChat.getText().toString(), i, keyEvent);

            }
        });
        chat_container = contentView.findViewById(R.id.chat_cont_chat);
        // A fixed size lets the RecyclerView skip relayout of itself when rows are inserted.
        chatRecycler.setHasFixedSize(true);
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, and the presenter filters on its own request code; the
        // picker's result arrives here because launchActivityForResult starts it from this
        // fragment.
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must run after onCreateView: animateViewsOut touches the inflated views and ChatPT receives
     * chatRecycler. The animations are loaded first because animateViewsOut starts slidedown.
     */
    public void init(Bundle args, Activity activity) {
        this.mArgs = args;
        this.mActivity = activity;
        slidedown = AnimationUtils.loadAnimation(mActivity,
                R.anim.slide_down);
        slidedup = AnimationUtils.loadAnimation(mActivity,
                R.anim.slide_up);
        // With viewsVisible still true, this hides the panel and docks the control button at the
        // bottom before any message arrives.
        animateViewsOut();
        inicializar();
    }

    private void inicializar() {
        // The presenter is built here with the same args and activity, not supplied through
        // setPresenter.
        mPresenter = new ChatPT(this,mArgs, mActivity, chatRecycler);
        mPresenter.start();
    }

    @Override
    public void setPresenter(ChatCT.Presenter presenter) {
    }

    @Override
    public void finishView() {
        // Lets the presenter release its downloader; init must have run.
        mPresenter.finish();
    }

    @Override
    public void setToken(String token) {
        // Passes the token straight through; the presenter must already be started.
        mPresenter.setToken(token);
    }

    @Override
    public void clearTxtChat() {
        txtChat.setText("");
    }

    @Override
    public void launchActivityForResult(Intent intent, Integer request) {
        // Starting from the fragment, not the Activity, routes the result to this fragment's
        // onActivityResult.
        startActivityForResult(intent, request);
    }

    @Override
    public void animateViews() {
        if (viewsVisible){
            animateViewsOut();
        }else {
            animateViewsIn();
        }
    }

    @Override
    public void animateViewsIn() {
        // Switches to the enabled icon and moves the control button from the parent's bottom edge
        // to just above chat_line_chat; the bottom rule is removed before ABOVE is added, so only
        // one vertical anchor remains.
        if (!viewsVisible){
            //Aqui entra si se anima
            btnChatControl.setImageDrawable(getResources().getDrawable(R.drawable.chatplg_chat));
            RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) btnChatControl.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ABOVE,R.id.chat_line_chat);

            // Each view starts its slide before it becomes visible, and the flag is set last, so a
            // repeated call is ignored.
            chat_container.startAnimation(slidedup);
            chat_container.setVisibility(View.VISIBLE);

            chatRecycler.startAnimation(slidedup);
            chatRecycler.setVisibility(View.VISIBLE);
            viewsVisible = true;
        }
    }

    @Override
    public void animateViewsOut() {
        // Reverse of animateViewsIn: hides the keyboard, switches to the disabled icon, anchors
        // the button to the parent bottom and slides both views out to GONE.
        if(viewsVisible) {
            //Aqui entra si se anima
            hideKeyboard();
            btnChatControl.setImageDrawable(getResources().getDrawable(R.drawable.chatplg_chat_disabled));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnChatControl.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ABOVE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            chat_container.startAnimation(slidedown);
            chat_container.setVisibility(View.GONE);

            chatRecycler.startAnimation(slidedown);
            chatRecycler.setVisibility(View.GONE);

            viewsVisible = false;
        }
    }

    @Override
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // When no view has focus, getCurrentFocus returns null; the resulting exception is
            // caught and logged, so hiding the panel still proceeds.
            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
            Log.e("", "animateViewsOut: error on remove keyboard",e.getCause());
        }
    }

    @Override
    public void mostrarToast(String msg) {
        // Uses the application context and Toast.LENGTH_LONG.
        Toast.makeText(mActivity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}

/*
 * Drives the in-call chat of the patient's call screen under Robolectric, with the test playing
 * the doctor's app and the download manager. setUp signs the patient in, seeds a call with a fresh
 * id and opens the call activity, so each test starts with an empty chat whose messages sit under
 * two database paths ending in that id. Incoming messages are written straight into the patient's
 * copy, sent ones are read back from the doctor's copy, and rows are checked after forcing a
 * layout of the list. The PDF test fakes each download by writing the file itself and broadcasting
 * completion.
 */
package co.com.quasato.chatplg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.com.jaltevio.R;
import co.com.jaltevio.TestHost;
import co.com.quasato.chatplg.chat.ChatPT;
import co.com.quasato.chatplg.chat.ChatVW;
import co.com.quasato.chatplg.fragments.PdfFragment;
import co.com.quasato.chatplg.util.ImageDialog;
import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.call.CallVW;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/** Job 11: the chat inside the patient's call screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Patient's copy of the conversation; the call id is appended to get the full path.
     */
    private static final String LOCAL = "chatVideoCall/patient/pat-chat/doc-chat/messages/";
    /**
     * Doctor's copy, where every sent message must also land; it swaps the role and the two user
     * ids of LOCAL.
     */
    private static final String REMOTE = "chatVideoCall/doctor/doc-chat/pat-chat/messages/";
    private CallVW call;
    private RecyclerView list;
    private String id;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.signIn("pat-chat");
        TestHost.launchApp();
        // nanoTime keeps the call id unique, so messages pushed in one test never appear under
        // another test's paths.
        id = "vc-chat-" + System.nanoTime();
        TestHost.seedCall(id, "pat-chat", "doc-chat");
        // The static flag is shared with the code under test and is raised before the activity is
        // built.
        CallPT.enLlamada = true;
        // Role 0 with the patient as the signed-in user and the doctor as the remote side.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallVW.class).putExtra("VIDEOLLAMADA_ID", id)
                .putExtra("USER_REMOTE_ID", "doc-chat").putExtra("USER_ROLE", 0).putExtra("FIREBASE_USERID", "pat-chat");
        // setup() takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        call = Robolectric.buildActivity(CallVW.class, intent).setup().get();
        TestHost.idle();
        list = call.findViewById(R.id.chat_recycler);
    }

    /** A message as the other side's app writes it into this side's copy. */
    private void receive(String message, int type) {
        Map<String, Object> chat = new HashMap<>();
        // A received value of 1 marks the message as coming from the other side.
        chat.put("received", 1);
        chat.put("message", message);
        // Types used here: 1 is text and 3 a PDF link; an uploaded image is stored with type 2.
        chat.put("type", type);
        // push() gives each message a new child key; the PDF test later uses these keys as the
        // downloaded file names.
        FirebaseDatabase.getInstance().getReference(LOCAL + id).push().setValue(chat);
        TestHost.idle();
    }

    private View shownItem(int position) {
        // RecyclerView binds rows only during layout, so the list is measured and laid out at a
        // fixed 1080x1920 first; otherwise no view holder exists for the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Map<?, ?> stored(String path) {
        Map<?, ?> messages = (Map<?, ?>) FirebaseDatabase.getInstance().snapshot(path + id).getValue();
        // An absent path reads as null, and the empty map lets callers use size() or iterate
        // without a null check.
        return messages == null ? new HashMap<>() : messages;
    }

    @Test
    public void messagesAreListedAndSentToBothCopies() {
        receive("Hola, ¿cómo está?", 1);
        // Receiving the first message is expected to make the chat container visible.
        assertEquals(View.VISIBLE, call.findViewById(R.id.chat_cont_chat).getVisibility());
        assertEquals("Hola, ¿cómo está?", ((TextView) shownItem(0).findViewById(R.id.txtChatView)).getText().toString());

        EditText text = call.findViewById(R.id.chat_chatEdit);
        // Whitespace-only input must send nothing, so the doctor's copy stays empty.
        text.setText("   ");
        call.findViewById(R.id.chat_buttchat).performClick();
        TestHost.idle();
        assertEquals(0, stored(REMOTE).size());

        text.setText("Bien, gracias");
        call.findViewById(R.id.chat_buttchat).performClick();
        TestHost.idle();
        assertEquals("", text.getText().toString());
        Map<?, ?> sent = (Map<?, ?>) stored(REMOTE).values().iterator().next();
        assertEquals("Bien, gracias", sent.get("message"));
        // The database hands back whole numbers as Long, hence 1L.
        assertEquals(1L, sent.get("received"));
        // Two messages: the received one plus the sent one, which is stored in both copies.
        assertEquals(2, stored(LOCAL).size());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void pickedImageIsUploadedAndOpensInADialog() throws Exception {
        File picture = new File(call.getCacheDir(), "foto.png");
        // A blank 40x30 PNG in the cache directory stands for the picked picture.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.gallery";
        picker.activityInfo.name = "Gallery";
        // Registers a match for the GET_CONTENT image intent, so the attach button's picker has an
        // activity to resolve to.
        shadowOf(call.getPackageManager()).addResolveInfoForIntent(pick, picker);

        call.findViewById(R.id.chat_sendChatFile).performClick();
        Intent started = shadowOf(call).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // Replays the picker's answer: RESULT_OK with the file's URI as data.
        shadowOf(call).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Polls until the single image row appears.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);

        Map<?, ?> message = (Map<?, ?>) stored(REMOTE).values().iterator().next();
        assertEquals(2L, message.get("type"));
        // The stored message is a link under the chat services host, not the local file path.
        assertTrue(((String) message.get("message")).startsWith(call.getString(R.string.chatServicesHost)));

        shownItem(0).findViewById(R.id.imgChatView).performClick();
        call.getFragmentManager().executePendingTransactions();
        assertTrue(call.getFragmentManager().findFragmentByTag("dialog") instanceof ImageDialog);
    }

    @Test
    public void tappedPdfIsDownloadedAndShown() throws Exception {
        receive(call.getString(R.string.chatServicesHost) + "/files/informe", 3);
        shownItem(0).findViewById(R.id.imgChatView).performClick();
        DownloadManager downloads = (DownloadManager) call.getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping a PDF row enqueues exactly one download request.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // With a single message in the chat, its key is also the name of the file the download is
        // expected to produce.
        String key = (String) stored(LOCAL).keySet().iterator().next();
        File folder = new File(ChatPT.DOWNLOAD_FOLDER);
        downloaded(downloads, key);

        PdfFragment pdf = (PdfFragment) call.getFragmentManager().findFragmentByTag("pdf");
        assertNotNull(pdf);
        PDFView view = pdf.getView().findViewById(R.id.pdfView);
        assertEquals(new File(folder, key), view.getLoadedFile());

        // A file already downloaded opens at once; one that is no PDF is reported.
        receive(call.getString(R.string.chatServicesHost) + "/files/roto", 3);
        String broken = null;
        // Map order is not relied on: the new key is found by excluding the earlier one.
        for (Object k : stored(LOCAL).keySet()) if (!k.equals(key)) broken = (String) k;
        // The non-PDF file is written before the tap, so it is already on disk when the row is
        // pressed.
        try (FileOutputStream out = new FileOutputStream(new File(folder, broken))) {
            out.write("no es un pdf".getBytes("US-ASCII"));
        }
        shownItem(1).findViewById(R.id.imgChatView).performClick();
        TestHost.idle();
        call.getFragmentManager().executePendingTransactions();
        assertEquals("Ha ocurrido un error al abrir el archivo", ShadowToast.getTextOfLatestToast());

        // A later download is shown too, and the chat closes cleanly after them.
        receive(call.getString(R.string.chatServicesHost) + "/files/anexo", 3);
        shownItem(2).findViewById(R.id.imgChatView).performClick();
        // The count rises from 1 to 2, so the already-present broken file enqueued no request.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        String later = null;
        // The third key is the one that is neither of the first two.
        for (Object k : stored(LOCAL).keySet()) if (!k.equals(key) && !k.equals(broken)) later = (String) k;
        downloaded(downloads, later);
        pdf = (PdfFragment) call.getFragmentManager().findFragmentByTag("pdf");
        assertEquals(new File(folder, later), ((PDFView) pdf.getView().findViewById(R.id.pdfView)).getLoadedFile());
        ((ChatVW) call.getFragmentManager().findFragmentById(R.id.call_chatRecycler)).finishView();
    }

    /** The download manager's part: the file lands in Downloads and it tells of the completion. */
    private void downloaded(DownloadManager downloads, String name) throws Exception {
        File folder = new File(ChatPT.DOWNLOAD_FOLDER);
        // The folder may not exist before the first fake download; mkdirs is a no-op when it does.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // Just a PDF header and end marker, enough for the viewer to load the file.
            out.write("%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
        }
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        long last = -1;
        while (enqueued.moveToNext()) last = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(last);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries no download id, so the code under test has to look up
        // the finished request itself.
        call.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestHost.idle();
        // Runs the pending fragment transaction so the "pdf" fragment can be found right after
        // this returns.
        call.getFragmentManager().executePendingTransactions();
    }
}

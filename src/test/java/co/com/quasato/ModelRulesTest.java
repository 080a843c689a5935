/*
 * Robolectric tests with native graphics, so bitmaps and canvas drawing give real pixels. One test
 * checks that a chat message written through toMap reads back into ChatInfo with its three stored
 * fields and no key. The others check that the two Picasso transforms give the expected size,
 * clear corners and an opaque inside.
 */
package co.com.quasato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import co.com.quasato.chatplg.data.models.ChatInfo;
import co.com.quasato.videocallplg.util.CircleTransform;
import co.com.quasato.videocallplg.util.RoundCornerTransform;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules of the chat message and the picture transforms that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelRulesTest {

    @Test
    public void chatMessageReadsBackAsStoredWithoutItsKey() {
        // push creates a child with a newly generated key, so each run writes a fresh message.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("rules/messages").push();
        ref.setValue(new ChatInfo(1, "https://example.com/a.jpg", 2).toMap());

        ChatInfo read = FirebaseDatabase.getInstance().snapshot("rules/messages/" + ref.getKey()).getValue(ChatInfo.class);
        assertEquals(1, read.received);
        assertEquals("https://example.com/a.jpg", read.message);
        assertEquals(2, read.type);
        // toMap does not write key, so the copy read back leaves it null until code fills it from
        // the snapshot.
        assertNull(read.key);
        assertFalse(new ChatInfo(0, "x", 1).toMap().containsKey("key"));
    }

    /**
     * The test picture is fully red and fully opaque, so any transparent pixel after a transform
     * was cleared by the transform.
     */
    private static Bitmap opaque(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void circleCropsToACentredSquareWithClearCorners() {
        // A 40x30 source gives a 30-pixel square. Pixel (0,0) lies outside the radius-15 circle
        // and (15,15) is its centre.
        Bitmap circle = new CircleTransform().transform(opaque(40, 30));
        assertEquals(30, circle.getWidth());
        assertEquals(30, circle.getHeight());
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(255, Color.alpha(circle.getPixel(15, 15)));
    }

    @Test
    public void roundCornersKeepTheSizeAndClearTheCorners() {
        // With radius 10 and no margin the size is kept. The corner pixel falls in the cut-off
        // arc, while the middle of the top edge stays opaque.
        Bitmap rounded = new RoundCornerTransform(10, 0).transform(opaque(40, 30));
        assertEquals(40, rounded.getWidth());
        assertEquals(30, rounded.getHeight());
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(255, Color.alpha(rounded.getPixel(20, 0)));
    }
}

/*
 * Drives FriendTalkActivity under Robolectric to check that chat attachments are sent and opened:
 * gallery images, picked videos, voice recordings, phonebook contacts and map locations. Each test
 * first makes two users friends on the server through ChatTest's helpers, then logs one of them in
 * and opens the chat. Pickers are answered by feeding result intents back to the activity, and
 * files are served through the Media provider below. Results are checked in three places: the
 * bubbles shown, the local DatabaseHandler, and the server as read with UserFunctions. Most checks
 * wait on the bubble count growing, because sending runs in the background.
 */
package com.ellenor.scrapbook;

import static com.ellenor.scrapbook.ChatTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellenor.scrapbook.library.DatabaseHandler;
import com.ellenor.scrapbook.library.UserFunctions;
import com.ellenor.scrapbook.library.WintuData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Attachments in the chat: sent from the gallery, video picker, microphone and phonebook, and opened from their bubbles. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A UserFunctions client on the application context, used to seed and read server messages
     * directly rather than through the chat screen.
     */
    private final UserFunctions server = new UserFunctions(app);

    @Test
    public void galleryImageVideoAndVoiceAreUploadedAndShownAsTheirBubbles() throws Exception {
        // Three attachments go out in turn, and each is awaited as a new bubble so the order of
        // the rows is fixed as image, video, audio.
        befriend("Ida", "ida@chat.test", "Ivo", "ivo@chat.test");
        FriendTalkActivity chat = chat(App.login("Ida", "ida@chat.test", "pw"), "ivo@chat.test");
        byte[] png = png();
        // pick asserts that the gallery button started its picker with request code 51. The video
        // button below is checked against 2018 in the same way.
        pick(chat, R.id.attachment_panel_gallery, 51, file("pic.png", png));
        // mp4(3) declares 3000 units at a timescale of 1000, which is three seconds, so the bubble
        // shows "video 0:03".
        pick(chat, R.id.attachment_panel_video, 2018, file("clip.mp4", mp4(3)));
        View mic = chat.findViewById(R.id.img_attachment);
        mic.performClick();
        // The recording file is written between the two taps on the attachment button. It
        // therefore exists under that name when the second tap adds the audio bubble, and wav(2)
        // holds two seconds, shown as 0:02.
        Files.write(new File(chat.getExternalCacheDir(), "winturecord.3gp").toPath(), wav(2));
        newBubble(chat, mic::performClick);
        assertEquals(Arrays.asList("me|image", "me|video 0:03", "me|audio 0:02"), messages(chat));
        // Once every upload has finished, the progress overlay must be hidden again.
        assertEquals(View.GONE, chat.findViewById(R.id.message_activity_rl_progressbar).getVisibility());
        // The first stored message comes back as a string array; its element at index 2 holds the
        // attachment markup.
        String image = new DatabaseHandler(app).getMessages("ivo@chat.test", "ida@chat.test").get(0)[2];
        // Cutting the prefix and the closing bracket leaves the server path. For example,
        // "[attachment:image:/uploads/p.png]" becomes "/uploads/p.png", which is fetched and
        // compared byte for byte with the PNG that was sent.
        assertArrayEquals(png, fetch(image.substring("[attachment:image:".length(), image.length() - 1)));
    }

    @Test
    public void failedUploadSaysSoAndHidesTheProgress() throws Exception {
        befriend("Uma", "uma@chat.test", "Uli", "uli@chat.test");
        FriendTalkActivity chat = chat(App.login("Uma", "uma@chat.test", "pw"), "uli@chat.test");
        // Nothing is written to this file, so the upload has no data to read.
        File gone = new File(app.getCacheDir(), "deleted.png");
        // pickOnly is used rather than pick, because a failed upload adds no bubble that pick
        // could wait for.
        pickOnly(chat, R.id.attachment_panel_gallery, gone);
        Servers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("deleted.png"));
        assertEquals(View.GONE, chat.findViewById(R.id.message_activity_rl_progressbar).getVisibility());
    }

    @Test
    public void contactPickedInThePhonebookIsSentAndShown() throws Exception {
        befriend("Cai", "cai@chat.test", "Cem", "cem@chat.test");
        // Registers ChatTest's Phonebook under the contacts authority with one person, so
        // PhonebookActivity reads that person.
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY).add("Dora Day", "0601", "dora@mail.test");
        FriendTalkActivity chat = chat(App.login("Cai", "cai@chat.test", "pw"), "cem@chat.test");
        chat.findViewById(R.id.attachment_panel_contact).performClick();
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        // The contact button must start its picker with request code 2017.
        assertEquals(2017, request.requestCode);
        // The phonebook is built from the very intent the chat started, so it runs in the picking
        // mode that the chat asked for.
        PhonebookActivity phonebook = Robolectric.buildActivity(PhonebookActivity.class, request.intent).setup().get();
        tapContact(phonebook, "Dora Day");
        // In this mode, tapping a contact must close the phonebook instead of opening a chooser.
        assertTrue(phonebook.isFinishing());
        // The phonebook's result code and intent are handed back to the chat as the answer to its
        // request.
        newBubble(chat, () -> shadowOf(chat).receiveResult(request.intent, shadowOf(phonebook).getResultCode(),
                shadowOf(phonebook).getResultIntent()));
        assertEquals(Arrays.asList("me|Dora Day\n0601\ndora@mail.test"), messages(chat));
        // On the server, the contact's fields are joined by "<br>", while the bubble shows them on
        // separate lines.
        assertEquals("[attachment:contact:Dora Day<br>0601<br>dora@mail.test]", server.getMessages(App.uid("cem@chat.test", "pw"),
                "cai@chat.test").getJSONArray("message").getJSONObject(0).getString("text"));
    }

    @Test
    public void tappedBubblesOpenTheImageTheVideoTheMapAndPlayTheVoice() throws Exception {
        befriend("Tea", "tea@chat.test", "Tom", "tom@chat.test");
        befriend("Tea", "tea@chat.test", "Tia", "tia@chat.test");
        Servers.start();
        // The image is placed in the server's uploads folder, so both the image bubble and the
        // video preview can load it.
        Files.write(new File(Servers.data, "uploads/t.png").toPath(), png());
        String tom = App.uid("tom@chat.test", "pw");
        // Attachments are sent as markup text. Audio and video carry extra fields in braces: a
        // duration in seconds and, for video, a preview path.
        server.sendFile(tom, "tea@chat.test", "[attachment:image:/uploads/t.png]");
        server.sendFile(tom, "tea@chat.test", "[attachment:audio:/uploads/v.wav{duration:2}]");
        server.sendFile(tom, "tea@chat.test", "[attachment:video:/uploads/c.mp4{duration:3;preview:/uploads/t.png}]");
        ChooseFriendActivity friends = App.login("Tea", "tea@chat.test", "pw");

        // a location sent from a chat with no messages yet
        FriendTalkActivity empty = chat(friends, "tia@chat.test");
        // The location button must open MapsActivity with NewMap set to 1. Opening a sent location
        // below uses 0.
        empty.findViewById(R.id.attachment_panel_location).performClick();
        ShadowActivity.IntentForResult map = shadowOf(empty).getNextStartedActivityForResult();
        assertEquals(MapsActivity.class.getName(), map.intent.getComponent().getClassName());
        assertEquals(1, map.intent.getIntExtra("NewMap", -1));
        Intent loc = new Intent().putExtra("loc", "45.815,15.9819");
        // The map's answer carries the position as "lat,lng" under "loc".
        newBubble(empty, () -> shadowOf(empty).receiveResult(map.intent, Activity.RESULT_OK, loc));
        assertEquals(Arrays.asList("me|location"), messages(empty));
        assertTrue(server.getMessages(App.uid("tia@chat.test", "pw"), "tea@chat.test").getJSONArray("message")
                .getJSONObject(0).getString("text").contains("45.815,15.9819"));
        // Tapping the sent location opens the map again, passing that same position as LatLng.
        Intent opened = tap(empty, "me|location");
        assertEquals(MapsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("NewMap", -1));
        assertEquals("45.815,15.9819", opened.getStringExtra("LatLng"));

        FriendTalkActivity chat = chat(friends, "tom@chat.test");
        // The received attachments appear in the order they were sent, and the durations shown
        // come from the markup.
        assertEquals(Arrays.asList("friend|image", "friend|audio 0:02", "friend|video 0:03"), messages(chat));
        // The video bubble starts a screen with the full URL: the server address followed by the
        // sent path.
        assertEquals(WintuData.SERVER_ADDRESS + "/uploads/c.mp4", tap(chat, "friend|video 0:03").getStringExtra("video_path"));
        Intent image = tap(chat, "friend|image");
        ImageAttachmentPreviewActivity preview = Robolectric.buildActivity(ImageAttachmentPreviewActivity.class, image).setup().get();
        // The preview screen loads its image in the background, so the test waits until a drawable
        // is set.
        Servers.waitFor(() -> preview.<ImageView>findViewById(R.id.image_attachment_preview_image).getDrawable() != null);

        tap(chat, "friend|audio 0:02");
        View voice = row(chat, "friend|audio");
        // After the tap, the voice row's timer resets to 0:00 and its button shows the stop icon.
        assertEquals("0:00", voice.<TextView>findViewById(R.id.audio_duration).getText().toString());
        assertEquals(R.drawable.audio_stop, shadowOf(voice.<ImageView>findViewById(R.id.audio_play).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void secondVoiceTappedReleasesTheFirstOnesPlayer() throws Exception {
        befriend("Val", "val@chat.test", "Vic", "vic@chat.test");
        String vic = App.uid("vic@chat.test", "pw");
        server.sendFile(vic, "val@chat.test", "[attachment:audio:/uploads/a.wav{duration:2}]");
        server.sendFile(vic, "val@chat.test", "[attachment:audio:/uploads/b.wav{duration:3}]");
        FriendTalkActivity chat = chat(App.login("Val", "val@chat.test", "pw"), "vic@chat.test");
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the one made by the first tap
        // can be picked out.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        tap(chat, "friend|audio 0:02");
        // The most recently created player is the one made for the first voice message.
        MediaPlayer first = players.get(players.size() - 1);
        tap(chat, "friend|audio 0:03");
        // END is the state a MediaPlayer enters once released, so the second tap must release the
        // first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    // --- helpers ---

    /** Taps an attachment button and answers the picker it starts with the file, through a media provider. */
    private static void pick(FriendTalkActivity chat, int button, int request, File file) {
        // The request code that pickOnly returns is asserted inside the bubble wait, so the picker
        // is answered and checked before the wait for a new row begins.
        newBubble(chat, () -> assertEquals(request, pickOnly(chat, button, file)));
    }

    private static int pickOnly(FriendTalkActivity chat, int button, File file) {
        Robolectric.setupContentProvider(Media.class, "media.test");
        chat.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test" + file)));
        return picker.requestCode;
    }

    private File file(String name, byte[] data) throws Exception {
        // The file is kept in the app's cache folder, so the path handed to the chat is one the
        // app can read.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] fetch(String path) throws Exception {
        // The server path is appended to WintuData.SERVER_ADDRESS, and the whole body is read as
        // the uploaded file.
        try (java.io.InputStream in = new java.net.URL(WintuData.SERVER_ADDRESS + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4×4 ARGB bitmap is compressed to PNG at quality 100, which gives a small but
        // valid image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An MP4 holding only its movie header: the given length in seconds. */
    private static byte[] mp4(int seconds) {
        // 36 bytes hold a "moov" box of size 36 wrapping an "mvhd" box of size 28. The buffer's
        // default big-endian order matches the box format.
        ByteBuffer b = ByteBuffer.allocate(36);
        // After mvhd come its version and flags, then creation and modification times, all zero.
        // The timescale is 1000 and the duration is seconds × 1000, so mp4(3) gives 3000/1000 = 3
        // seconds.
        b.putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    /** A silent 8 kHz 8-bit mono WAV of the given length. */
    private static byte[] wav(int seconds) {
        // At one byte per sample and 8000 samples per second, n is the byte length of the data:
        // wav(2) gives 16000 bytes, for a file of 16044 bytes.
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian RIFF header with a size of 36 + n, followed by a 16-byte fmt chunk: format
        // 1, one channel, 8000 Hz, 8000 bytes per second, 1-byte blocks and 8 bits. The data chunk
        // of n bytes follows, left as zeros by allocate.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        return b.array();
    }

    /** The gallery's / video picker's media store: content://media.test/PATH holds the file PATH. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any query returns one row whose DATA column is the URI's path. Projection, selection and
         * order are ignored.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            c.addRow(new Object[] {uri.getPath()});
            return c;
        }
        /**
         * Only query is used by these tests. The other provider methods return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}

/*
 * Tests pictures and videos on both the sending and receiving side. The sending test prepares a
 * gallery picture, a camera app and the public directories before the chat opens. It then sends
 * one picture through the gallery, album and confirm dialog, and one through the camera picker.
 * Each time it checks that the peer got the exact bytes. The receiving test has the peer send two
 * pictures and swipes between them in the full-size viewer. It then has the peer send a video, and
 * checks that a tap on its row starts VideoPlayerActivity with a video type.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.MyGalleryActivity_;
import com.jalranex.droidtranslator.presentation.ui.activities.PicturesViewActivity_;
import com.jalranex.droidtranslator.presentation.ui.activities.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import stub.backend.State;

/** From the chat screen's attach grid ("Photo/Video", "Take a photo") and the received rows. */
public class PicturesAndVideosTest extends AttachStand {

    /** A gallery picture (attach grid "Photo/Video") and a camera photo ("Take a photo") reach the object store and the peer. */
    @Test
    public void galleryPictureAndCameraPhotoAreSent() throws Exception {
        State.User peer = peer("Dieter", "de");
        // The picture is stored under DCIM/Holiday and in the media store before any screen
        // queries them.
        File picture = DeviceStands.galleryPicture("Holiday", "beach.png", 0x3366cc);
        DeviceStands.installCamera();
        DeviceStands.publicDirectoriesOnExternalStorage();
        // The storage and camera permission names are passed to openChat for this chat.
        ChatActivity chat = openChat(peer, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);

        Activity gallery = show(attach(chat, "Photo/Video"));
        // The gallery screen must show both the "Images" and "Videos" labels.
        assertTrue(texts(gallery.getWindow().getDecorView()).containsAll(Arrays.asList("Images", "Videos")));
        // The first RecyclerView in the gallery window lists the albums, and "Holiday" is the one
        // that was inserted.
        await(() -> row(views(gallery.getWindow().getDecorView(), RecyclerView.class).get(0), "Holiday")).performClick();
        Activity album = show(Shadows.shadowOf(gallery).getNextStartedActivity());
        RecyclerView pictures = album.findViewById(R.id.album_images_recycler_view);
        // The album must show exactly the one inserted picture.
        await(() -> pictures.getChildCount() == 1 ? Boolean.TRUE : null);
        // Selecting the thumbnail, then the confirm menu item, then the dialog's confirm button
        // sends the picture.
        pictures.getChildAt(0).findViewById(R.id.thumbImage).performClick();
        Shadows.shadowOf(album).clickMenuItem(R.id.confirm);
        Dialog confirm = await(ShadowDialog::getLatestDialog);
        confirm.findViewById(R.id.dialog_confirm_button).performClick();
        // After confirming, the album starts MyGalleryActivity_, and the peer must receive the
        // original file's bytes.
        assertEquals(MyGalleryActivity_.class.getName(), Shadows.shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertSent(peer, Files.readAllBytes(picture.toPath()));

        Activity picker = show(attach(chat, "Take a photo"));
        Intent capture = Shadows.shadowOf(picker).getNextStartedActivity();
        // The capture intent may be explicit or implicit; either way it has to name the installed
        // camera.
        assertEquals(DeviceStands.CAMERA, capture.getComponent() != null ? capture.getComponent()
                : capture.resolveActivity(picker.getPackageManager()));
        byte[] photo = DeviceStands.png(0xffaa00);
        // As a camera app would, the photo is written to the URI passed in EXTRA_OUTPUT. The
        // result is then RESULT_OK with no data intent, since the picture is in that file.
        try (OutputStream out = picker.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        Shadows.shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        picker.findViewById(R.id.photo_picker_ok_button).performClick();
        assertTrue(picker.isFinishing());
        // The peer must receive exactly the bytes written as the photo.
        assertSent(peer, photo);
    }

    /** On the receiving side: a tap on a received picture opens it full size, a tap on a received video plays it. */
    @Test
    public void receivedPictureAndVideoOpenFromTheirRows() throws Exception {
        State.User peer = peer("Dieter", "de");
        // Only the storage write permission is passed here.
        ChatActivity chat = openChat(peer, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);

        byte[] picture = DeviceStands.png(0xcc3300);
        FileMessage received = (FileMessage) stored(peerSendsFile(peer, "sunset.png", picture), 5);
        // The stored file's bytes must equal what the peer sent.
        assertArrayEquals(picture, Files.readAllBytes(new File(received.getFilePath()).toPath()));
        // A second picture is sent so the viewer holds two and can move from one to the other.
        stored(peerSendsFile(peer, "dawn.png", DeviceStands.png(0x0033cc)), 5);
        ShadowLooper.idleMainLooper();
        // The tap goes to the first attached row's image.
        tap(list.getChildAt(0).findViewById(R.id.image_in_image_view));
        Activity full = show(Shadows.shadowOf(chat).getNextStartedActivity());
        assertEquals(PicturesViewActivity_.class, full.getClass());
        RecyclerView shown = views(full.getWindow().getDecorView(), RecyclerView.class).get(0);
        // The viewer shows one page at a time.
        assertNotNull(await(() -> shown.getChildCount() == 1 ? Boolean.TRUE : null));
        // a short leftward fling over the picture goes on to the next one, as a leftward swipe does
        TextView count = full.findViewById(R.id.main_subtitle);
        // The subtitle reads "1 of 2" before the swipe and must read "2 of 2" after it.
        await(() -> "1 of 2".equals(count.getText().toString()) ? Boolean.TRUE : null);
        long t = SystemClock.uptimeMillis();
        // The finger moves 100 px left in 20 ms, from x 200 to x 100 at y 200.
        full.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        full.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
        full.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
        await(() -> "2 of 2".equals(count.getText().toString()) ? Boolean.TRUE : null);

        // "a short film" is 12 bytes, so the row reads "party.mp4\n12 B".
        String videoId = peerSendsFile(peer, "party.mp4", "a short film".getBytes());
        View videoRow = await(() -> row(list, "party.mp4\n12 B"));
        // The first tap lands on the row before the video is stored; once it is stored, a tap on
        // the first row opens the player.
        tap(videoRow.findViewById(R.id.file_in_container));
        stored(videoId, 5);
        ShadowLooper.idleMainLooper();
        tap(list.getChildAt(0).findViewById(R.id.file_in_container));
        Intent play = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("video/*", play.getType());
    }
}

package com.caltavia.gifcam;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.VideoView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.android.SequenceEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryImportTest {
    private Application app;
    private File folder;
    private MainActivity main;
    /**
     * Set only by tests that reach the trim screen; tearDown finishes and destroys it so it does
     * not outlive its test.
     */
    private VideoTrimActivity trim;

    /** The media store: answers the picked video's row and records what it is asked to delete. */
    public static class MediaRows extends ContentProvider {
        /**
         * Set by pickAndPrepare before the picker result is delivered; every query returns it as
         * the DATA column.
         */
        static String path;
        /**
         * Static, so it is cleared in setUp; each delete call adds the URI it was given.
         */
        static List<Uri> deleted = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, projection and selection are ignored; every query returns one row with one
            // column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri);
            // Always reports one row deleted.
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Host.device(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cinemagraph");
        main = Host.launch(app).get();
        MainActivity.quality = 0;
        MediaRows.deleted.clear();
        // "media" is the MediaStore authority, so the app's media queries and deletes resolve to
        // MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, "media");
    }

    @After
    public void tearDown() {
        if (trim != null) {
            trim.finish();
            trim.onDestroy();
        }
    }

    private GalleryActivity openGallery() {
        // Each call builds a new GalleryActivity from the intent that the gallery button started,
        // after checking that the intent targets that class.
        main.findViewById(R.id.button_gallery).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    /**
     * Encodes 96 by 64 frames whose colour changes with the index: frame 0 is (0,100,200) and
     * frame 2 is (20,100,190).
     */
    private static File writeVideo(File file, int frames) throws Exception {
        SequenceEncoder encoder = new SequenceEncoder(file);
        Bitmap frame = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            frame.eraseColor(Color.rgb(i * 10, 100, 200 - i * 5));
            encoder.encodeImage(frame);
        }
        encoder.finish();
        return file;
    }

    private static File writeGif(File file) throws Exception {
        // A single yellow 200 by 100 frame.
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.YELLOW);
        GifEncoder encoder = new GifEncoder();
        try (FileOutputStream out = new FileOutputStream(file)) {
            encoder.start(out);
            encoder.addFrame(frame);
            encoder.finish();
        }
        return file;
    }

    @Test
    public void galleryListsNewestFirstOpensSharesAndDeletes() throws Exception {
        folder.mkdirs();
        File older = writeGif(new File(folder, "Cinemagraph20260101000000.gif"));
        File video = writeVideo(new File(folder, "Cinemagraph20260102000000.mp4"), 3);
        File newest = writeGif(new File(folder, "Cinemagraph20260103000000.gif"));
        // The modification times go up in the same order as the names, so the expected listing is
        // newest first.
        older.setLastModified(1000000L);
        video.setLastModified(2000000L);
        newest.setLastModified(3000000L);

        GalleryActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.gridView);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            order.add(new File(GalleryActivity.adapter.getPath(i)).getName());
        }
        assertEquals(List.of(newest.getName(), video.getName(), older.getName()), order);
        // The GIF thumbnail is 128 wide and the 96-wide video's is 48.
        assertEquals(128, GalleryActivity.adapter.getItem(0).thumbnail.getWidth());
        assertEquals(48, GalleryActivity.adapter.getItem(1).thumbnail.getWidth());

        View cell = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(cell, 0, 0);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("com.caltavia.gifcam.provider", view.getData().getAuthority());

        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 1, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.sharemenubtn));
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());

        // Delete drops the video from the grid, moves the older GIF up to index 1, and sends one
        // delete to the external Files URI of the media store.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.deletemenubtn));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(older.getPath(), GalleryActivity.adapter.getPath(1));
        assertEquals(List.of(MediaStore.Files.getContentUri("external")), MediaRows.deleted);
    }

    @Test
    public void emptyOrMissingFolderShowsTheEmptyMessage() {
        // The first call finds no Cinemagraph folder and the second finds an empty one; both show
        // the empty message.
        openGallery();
        assertEquals(app.getString(R.string.empty), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts means the second assertion cannot pass on the first call's toast.
        ShadowToast.reset();
        folder.mkdirs();
        openGallery();
        assertEquals(app.getString(R.string.empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryOpenedAgainWhileThumbnailsLoadListsEachFileOnce() throws Exception {
        folder.mkdirs();
        writeGif(new File(folder, "Cinemagraph20260101000000.gif"));
        writeGif(new File(folder, "Cinemagraph20260102000000.gif"));
        List<Runnable> loading = new ArrayList<>();
        // Loading tasks are only collected here, so both gallery openings happen before any
        // thumbnail work runs.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        openGallery();
        openGallery();
        loading.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // The static adapter is shared by both galleries, and after all queued loads run it must
        // hold each of the two files once.
        assertEquals(2, GalleryActivity.adapter.getCount());
    }

    /** Picks the video in the gallery, as the system's picker answers, and opens the trim screen. */
    private MediaPlayer pickAndPrepare(String path, int durationMs) throws Exception {
        // A leftover tempData folder is created so the check after pressing select shows that the
        // button removes it.
        File temp = new File(folder, "tempData");
        temp.mkdirs();
        GalleryActivity gallery = openGallery();
        gallery.findViewById(R.id.selectVideoBtn).performClick();
        assertFalse(temp.exists());
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The select button starts a chooser wrapping an ACTION_PICK on the external video content
        // URI.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());

        MediaRows.path = path;
        // The picker answers with a content URI; the activity resolves it through MediaRows to
        // path and passes the path on as "videoPath".
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(path, open.getStringExtra("videoPath"));

        trim = Robolectric.buildActivity(VideoTrimActivity.class, open).setup().get();
        // The shadow player needs media info for this path before prepare() will succeed; the
        // duration is given in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        VideoView videoView = trim.findViewById(R.id.videoView);
        // The prepared listener is called by hand with this player, as the VideoView would call it
        // once the video is ready.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        return player;
    }

    @Test
    public void rangeSpansTheVideoAndKeepsAtMostTenSeconds() throws Exception {
        MediaPlayer player = pickAndPrepare(new File(folder, "long.mp4").getPath(), 25300);
        // Prepared again, as on coming back to the screen: the loop before it stops
        Thread firstLoop = trim.playbackThread;
        shadowOf((VideoView) trim.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(player);
        firstLoop.join(1000);
        assertFalse(firstLoop.isAlive());
        RangeSeekBar<Double> bar = trim.findViewById(R.id.rangeSeekBar);
        // A 25300 ms video gives a range of 0 to 25.3 seconds, and the initial selection is capped
        // at 10 seconds, or an endMs of 10000.
        assertEquals(25.3, bar.getAbsoluteMaxValue(), 1e-9);
        assertEquals(10.0, bar.getSelectedMaxValue(), 1e-9);
        assertEquals(10000, VideoTrimActivity.endMs);

        // The bar's listener is read from its private "listener" field so range changes can be
        // sent as if dragged.
        RangeSeekBar.OnRangeSeekBarChangeListener<Double> moved = ReflectionHelpers.getField(bar, "listener");
        // 3 to 15 spans 12 seconds, so the end is pulled back to 3 + 10 = 13 seconds, both in
        // endMs and on the bar.
        moved.onRangeSeekBarValuesChanged(bar, 3.0, 15.0);
        assertEquals(3000, VideoTrimActivity.startMs);
        assertEquals(13000, VideoTrimActivity.endMs);
        assertEquals(13.0, bar.getSelectedMaxValue(), 1e-9);
        // 4 to 6.5 is within 10 seconds and is kept as it is.
        moved.onRangeSeekBarValuesChanged(bar, 4.0, 6.5);
        assertEquals(6500, VideoTrimActivity.endMs);
    }

    @Test
    public void doneExtractsAFramePerCaptureDelayAndOpensTheEditor() throws Exception {
        File video = writeVideo(new File(app.getCacheDir(), "clip.mp4"), 25);
        pickAndPrepare(video.getPath(), 1000);
        RangeSeekBar.OnRangeSeekBarChangeListener<Double> moved =
                ReflectionHelpers.getField(trim.findViewById(R.id.rangeSeekBar), "listener");
        // 0.2 to 0.8 seconds is 600 ms; with a capture delay of 100 ms that gives six frames.
        moved.onRangeSeekBarValuesChanged(trim.findViewById(R.id.rangeSeekBar), 0.2, 0.8);
        MainActivity.fpsDelay = 100;

        trim.findViewById(R.id.donebtn).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(ConvertToGif.class.getName(), shadowOf(trim).getNextStartedActivity().getComponent().getClassName());
        assertTrue(trim.isFinishing());
        assertEquals(6, MainActivity.frameKeys.size());
        // The frame files here are numbered from 000, so the sixth is 005.jpg.
        assertEquals("005.jpg", new File(MainActivity.frameKeys.get(5)).getName());
        Bitmap first = android.graphics.BitmapFactory.decodeFile(MainActivity.frameKeys.get(0));
        // The 96 by 64 source is saved at width 512; 512 × 64 / 96 ≈ 341.3, and the height
        // asserted is 342, with the landscape source leaving isPortrait false.
        assertEquals(512, first.getWidth());
        assertEquals(342, first.getHeight());
        assertFalse(MainActivity.isPortrait);
    }

    @Test
    public void unreadableVideoShowsTheErrorAndStays() throws Exception {
        File broken = new File(app.getCacheDir(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // The file holds plain text, so frame extraction must fail.
            out.write("not a video".getBytes());
        }
        pickAndPrepare(broken.getPath(), 3000);
        trim.findViewById(R.id.donebtn).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The failure shows the error toast and leaves the trim screen open.
        assertEquals(app.getString(R.string.some_error_occured), ShadowToast.getTextOfLatestToast());
        assertFalse(trim.isFinishing());
    }
}

/*
 * Plays the captured frames as a looping preview, lets the user paint on a still frame in
 * ImageEditorView, pick which frames to keep in a thumbnail strip, and export the result as a GIF
 * or an MP4 through background tasks. Nearly all state is held in static fields (context, views,
 * progressDialog, originalPhotoPaths, currentFrame, currentimg, isFrameLoading), so the static
 * methods here can be called from other classes to update this screen. onCreate must run before
 * any of those static methods, because they use the context, dialog and views it assigns. The
 * preview is a Runnable that reschedules itself through gifAnimation, and export reports back
 * through setProgressPercent and onSaveComplete.
 */
package com.caltavia.gifcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.caltavia.gifcam.helpers.BillingHelper;
import com.caltavia.gifcam.helpers.ExportController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that edits and exports one frame sequence. Static fields keep their values for the life
 * of the process, so onCreate resets the ones that must start fresh for each new instance.
 */
public class ConvertToGif extends AppCompatActivity {
    /**
     * Frame file paths in playback order. onCreate points this at MainActivity.frameKeys, and each
     * path's position in the list becomes its thumbnail key ("0", "1", ...).
     */
    public static List<String> originalPhotoPaths;
    /**
     * Set to this activity in onCreate. Static helpers use it for resources, dialogs, broadcasts
     * and starting activities.
     */
    static Context context;
    static Activity activity;
    /**
     * Shared by frame loading and export. loadFirstImageInEditController dismisses it, startExport
     * shows it, and onSaveComplete dismisses it again.
     */
    static ProgressDialog progressDialog;
    /**
     * Empty until onSaveComplete stores the exported file's path. shareGif treats the empty string
     * as "nothing to share yet".
     */
    static String savedPath = "";
    public static ImageEditorView imageEditController;
    static ImageView imageDisplay;
    /**
     * Index in originalPhotoPaths of the next frame the preview loop loads. It can move forward or
     * backward.
     */
    static int currentFrame = 0;
    static BillingHelper billingManager;
    static Runnable runnable;
    static Handler gifAnimationHandler;
    /**
     * Set in onPause only if the preview was running, so onResume restarts the animation only in
     * that case.
     */
    static boolean onPauseCalled = false;
    static boolean isAnimationActive = false;
    /**
     * Static, so each flag stays true for the rest of the process once its prompt has been handled
     * in onBackPressed.
     */
    static boolean isAppRated = false;
    static boolean isPurchaseDialogShown = false;
    static ImageButton rateBtn;
    static ImageButton shareBtn;
    static ImageButton buyBtn;
    static ImageButton doneBtn;
    static ImageButton undoBtn;
    static ImageButton resetBtn;
    /**
     * Bitmap the preview loop puts into imageDisplay on each step that is not skipped.
     */
    public static Bitmap currentimg = null;
    static ImageView gifModeButton;
    static ImageView changeImageBtn;
    static SeekBar seekBarSize;
    static SeekBar seekBarTransparecny;
    static boolean isImageChaged = false;
    static RelativeLayout helpLayout;
    /**
     * Brush size and alpha are stored at half the seek bar scale. The bars are set to twice these
     * values, and their listeners halve the progress again.
     */
    static int brushSize = 20;
    static int alphaValue = 20;
    static ImageView brushSizeButton;
    static ImageView transparencyButton;
    /**
     * True while a frame decode is in flight. The preview loop starts a new FrameLoadTask only
     * when this is false.
     */
    public static boolean isFrameLoading = false;
    static RecyclerView thumbnailRecyclerView;
    /**
     * Snapshot of the thumbnail selection, taken when export starts.
     */
    public static SparseBooleanArray selectedFrames;
    AspectFrameLayout aspectFrameLayout;
    ThumbnailAdapter imageAdapter;
    /**
     * True when the thumbnail at currentFrame is unselected. The loop then neither loads nor shows
     * that frame and moves on after 5 ms.
     */
    boolean frameLeftOut;
    ExportController exportController;
    /**
     * Playback direction in back-and-forth mode: false moves currentFrame up, true moves it down.
     */
    boolean reverseTime = false;

    /**
     * Takes a snapshot of the frame selection, shows the progress dialog at 0%, and runs the
     * converter that matches MainActivity.cinemagraphFormat: 1 runs ConvertAsyncTask (GIF) and 2
     * runs CinemagraphTask (MP4). Both tasks get the full path list; the selection is read from
     * the static selectedFrames. After 500 ms, exportController is told the export has started.
     */
    private void startExport() {
        selectedFrames = imageAdapter.getSelection();

        // Frees the undo snapshot's pixel memory before the memory-heavy export begins.
        if (ImageEditorView.savedBitmap != null) {
            ImageEditorView.savedBitmap.recycle();
        }
        ConvertToGif.setProgressPercent(0);
        ConvertToGif.progressDialog.show();
        if (MainActivity.cinemagraphFormat == 1) {
            ConvertAsyncTask convertGif = new ConvertAsyncTask(ConvertToGif.context);
            convertGif.execute(originalPhotoPaths);
        } else if (MainActivity.cinemagraphFormat == 2) {
            CinemagraphTask convertMp4 = new CinemagraphTask();
            convertMp4.execute(originalPhotoPaths);
        }

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        exportController.onExportStarted();
                    }
                },
                500);
    }

    /**
     * Flips the global back-and-forth mode, sets the matching icon, and writes the new value to
     * preferences so the choice persists.
     */
    private void toggleBackAndForth() {
        if (MainActivity.isBackNForth == true) {
            MainActivity.isBackNForth = false;
            gifModeButton.setImageResource(R.drawable.ic_forward_white_48dp);
        } else {
            MainActivity.isBackNForth = true;
            gifModeButton.setImageResource(R.drawable.ic_forwardnback_white_48dp);
        }
        saveBackAndForth();
    }

    /**
     * Shows only one brush bar at a time. Setting progress to alphaValue*2 puts the thumb at the
     * stored value (alpha 20 → progress 40), and the listener halves it back to the same alpha.
     */
    private void toggleAlphaSeekBar() {
        seekBarSize.setVisibility(View.GONE);
        seekBarTransparecny.setProgress(alphaValue * 2);
        int visibility = seekBarTransparecny.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        seekBarTransparecny.setVisibility(visibility);
    }

    /**
     * Same pattern as the alpha bar: brushSize 20 becomes progress 40, and the size bar is then
     * toggled while the alpha bar is hidden.
     */
    private void toggleSizeSeekBar() {
        seekBarTransparecny.setVisibility(View.GONE);
        seekBarSize.setProgress(brushSize * 2);
        int visibility = seekBarSize.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        seekBarSize.setVisibility(visibility);
    }

    /**
     * Sizes the frame layout so it follows the edited bitmap's proportions. Without a bitmap in
     * the editor, it leaves the layout as it is.
     */
    private void fitLayoutInImage() {
        if (ImageEditorView.bitmap == null) {
            return;
        }

        int width = ImageEditorView.bitmap.getWidth();
        int height = ImageEditorView.bitmap.getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float aspectRatio = ((float) width) / ((float) height);
        // Portrait bitmap: the screen width is kept and the height is derived. For example, a
        // 1080x1920 bitmap has ratio 0.5625, so a 1080 px wide screen gives 1080 / 0.5625 = 1920.
        if (height > width) {
            int bitmapHeight = (int) (displayMetrics.widthPixels / aspectRatio);
            this.aspectFrameLayout.setDimensions(displayMetrics.widthPixels, bitmapHeight);
        } else {
            // Otherwise the display height is divided by the ratio. For example, a 1920x1080
            // bitmap has ratio about 1.778, and a 1080 px display height gives about 607. The
            // height is passed first and the derived value second.
            int bitmapWidth = (int) (displayMetrics.heightPixels / aspectRatio);
            this.aspectFrameLayout.setDimensions(displayMetrics.heightPixels, bitmapWidth);
        }
        this.aspectFrameLayout.setAspectRatio(((double) width) / ((double) height), false);
    }

    /**
     * A short tap only toggles whether a frame is kept; it does not change what the editor shows.
     */
    private void selectPhoto(ImageItem imageItem) {
        if (this.imageAdapter != null) {
            this.imageAdapter.toggleItem(imageItem);
        }
    }

    /**
     * The key is the decimal index given in setupImageList. The index is checked against the list
     * size before the frame is decoded, loaded into the editor, and marked in the adapter.
     */
    private void showInEditor(String index) {
        int longClickedIndex = Integer.parseInt(index);
        if (longClickedIndex < originalPhotoPaths.size()) {
            String longClickedImagePath = originalPhotoPaths.get(longClickedIndex);
            Bitmap longClickedBitmap = decodeBitmap(longClickedImagePath);
            ImageEditorView.initBitmap(longClickedBitmap);
            this.imageAdapter.setSelectedKey(index);
        }
    }

    /**
     * Persists the full-version flag in the "saveddata" preferences, mirrors it in MainActivity,
     * and swaps the buy button icon. It needs context and buyBtn from onCreate, so it must not run
     * before this screen is created.
     */
    public static void setFullVersion(boolean isFullVersion) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("saveddata", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("isFullVersion", isFullVersion);
        edit.apply();
        MainActivity.isFullVersion = isFullVersion;
        buyBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_grade_white_36dp));
    }

    /**
     * Export callback: it ends the progress dialog and switches the screen from editing mode to
     * result mode. The editing controls and thumbnail strip are hidden, and only rate, buy and
     * share stay visible. It stores the path for sharing and asks the media scanner to index the
     * new file.
     */
    public static void onSaveComplete(String path) {
        progressDialog.dismiss();
        ImageEditorView.hideCursor = true;
        doneBtn.setVisibility(View.GONE);
        undoBtn.setVisibility(View.GONE);
        resetBtn.setVisibility(View.GONE);
        gifModeButton.setVisibility(View.GONE);
        changeImageBtn.setVisibility(View.GONE);
        rateBtn.setVisibility(View.VISIBLE);
        buyBtn.setVisibility(View.VISIBLE);
        shareBtn.setVisibility(View.VISIBLE);
        thumbnailRecyclerView.setVisibility(View.GONE);
        seekBarTransparecny.setVisibility(View.GONE);
        seekBarSize.setVisibility(View.GONE);
        transparencyButton.setVisibility(View.GONE);
        brushSizeButton.setVisibility(View.GONE);

        Log.d("ConvertToGif Saved", path);
        savedPath = path;
        scanMediaFile(path);
    }

    /**
     * Returns null when the file does not exist. BitmapFactory.decodeFile also returns null for a
     * file it cannot decode, so callers may get null either way.
     */
    public static Bitmap decodeBitmap(String path) {
        File imgFile = new File(path);
        if (imgFile.exists()) {
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return null;
    }

    /**
     * Broadcasts a media scan request for the file so gallery apps can list it.
     */
    private static void scanMediaFile(String path) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Shares through a FileProvider content URI with temporary read permission instead of a file
     * URI. The authority string must match the provider declared for the app. An empty path shows
     * a "failed" toast.
     */
    public static void shareGif(String path) {
        if (!path.equals("")) {
            Uri gifUri = FileProvider.getUriForFile(context, "com.caltavia.gifcam.provider", new File(path));
            Intent shareFile = new Intent(Intent.ACTION_SEND);
            shareFile.setType("image/gif");
            shareFile.putExtra(Intent.EXTRA_STREAM, gifUri);
            shareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(
                    Intent.createChooser(shareFile, context.getResources().getString(R.string.share)));
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Schedules the next preview step after the given delay in milliseconds. While ImageEditorView
     * reports a touch in progress, it also hides the thumbnail strip.
     */
    private static void gifAnimation(int speed) {
        isAnimationActive = true;
        gifAnimationHandler.postDelayed(runnable, speed);
        if (ImageEditorView.getTouchStatus()) {
            thumbnailRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the progress dialog text, for example "<loading> 45%".
     */
    public static void setProgressPercent(int p) {
        progressDialog.setMessage(context.getResources().getString(R.string.loading) + " " + p + "%");
    }

    static void openRateDialog() {
        showRateDialog();
    }

    /**
     * Dismisses the progress dialog, puts the first frame into the editor, and starts the preview
     * loop. If the path list is empty, get(0) throws, the error toast is shown, and the loop is
     * never scheduled.
     */
    public static void loadFirstImageInEditController() {
        progressDialog.dismiss();
        try {
            Bitmap image = decodeBitmap(originalPhotoPaths.get(0));
            ImageEditorView.initBitmap(image);
            gifAnimation(MainActivity.gifFpsDelay);
        } catch (Exception e) {
            Toast.makeText(ConvertToGif.context,
                    context.getResources().getString(R.string.some_error_occured), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Starts the purchase flow for the "cinemagraph_premium" product. Any exception is shown as a
     * generic error toast instead of crashing the screen.
     */
    public static void purchasePremium() {
        try {
            billingManager.launchPurchase("cinemagraph_premium");
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.some_error_occured), Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
        }
    }

    /**
     * Asks for the export format when none is stored. The dialog cannot be cancelled, so the user
     * must pick one. The choice is saved before export starts, so later Done presses skip this
     * dialog.
     */
    private void showFormatChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ConvertToGif.context);

        LayoutInflater inflater = ConvertToGif.activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.format_chooser, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        final Button btn1 = dialogView.findViewById(R.id.mp4button);
        final Button btn2 = dialogView.findViewById(R.id.gifbutton);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCinemagraphFormat(2);
                startExport();
                dialog.dismiss();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCinemagraphFormat(1);
                startExport();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void markFullVersion() {
        ConvertToGif.setFullVersion(true);
    }

    /**
     * Decodes the watermark image from app resources, so each call returns a new bitmap.
     */
    public static Bitmap loadWatermark() {
        return BitmapFactory.decodeResource(ConvertToGif.context.getResources(), R.drawable.logowatermark);
    }

    /**
     * Both listener branches lead to markFullVersion. The first fires when the store reports the
     * item is already owned. The second fires on response code 0 (OK) with at least one purchase
     * in the PURCHASED state; the loop stops at the first such purchase.
     */
    private void initBilling() {
        billingManager = new BillingHelper(this, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
                Log.d("SettingsActivity", "onPurchasesUpdated " + result.getResponseCode() + " " + result.getDebugMessage());
                if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    markFullVersion();
                }
                if (result.getResponseCode() == 0 && list != null) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            markFullVersion();
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds one ImageItem per frame, keyed by its position ("0", "1", ...), so showInEditor can
     * parse the key back to an index. A tap toggles a frame's selection, and a long press loads
     * that frame into the editor.
     */
    private void setupImageList() {
        final ArrayList<ImageItem> imageItemList = new ArrayList<>();

        int index = 0;

        for (String path : originalPhotoPaths) {
            imageItemList.add(new ImageItem(index + "", path));
            Log.d("AddingImg " + index, path);
            index++;
        }

        // Create the thumbnail adapter
        imageAdapter = new ThumbnailAdapter(ConvertToGif.context, imageItemList, new ThumbnailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ImageItem item) {
                Log.d("Clicked", "-" +  item.getKey());
                selectPhoto(item); }

        }, new ThumbnailAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(ImageItem item) {
                Log.d("LongClicked", "-"  + item.getKey());
                showInEditor(item.getKey());
            }
        });
        thumbnailRecyclerView.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * The OK button opens the store page through the market: scheme. If no app handles that, it
     * falls back to the web store URL for the same package.
     */
    private static void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogTitle = inflater.inflate(R.layout.rateandreviewtitle, null);
        builder.setCustomTitle(dialogTitle);
        builder.setTitle(context.getResources().getString(R.string.ratenreview));
        builder.setMessage(context.getResources().getString(R.string.ratenreviewdialogue));
        builder.setCancelable(true);
        builder.setPositiveButton(
                context.getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY and MULTIPLE_TASK open the store in its own task that is not
                        // kept on this app's back stack.
                        goToMarket.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(
                                    new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(
                                                    "http://play.google.com/store/apps/details?id="
                                                            + context.getPackageName())));
                            Log.d("rateAndReview", e.toString());
                        }
                    }
                });

        builder.setNegativeButton(
                context.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Gives the editor the full display size in pixels, read from the default display.
     */
    private void setEditorSizeFromScreen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ImageEditorView.setSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Non-cancellable purchase offer on buy, which goes through purchasePremium. Cancel only
     * closes the dialog.
     */
    private static void showPurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogTitle = inflater.inflate(R.layout.buytitle, null);
        builder.setCustomTitle(dialogTitle);
        builder.setTitle(context.getResources().getString(R.string.buytitle));
        builder.setMessage(context.getResources().getString(R.string.buy_fullversion_dialogue));
        builder.setCancelable(true);
        builder.setPositiveButton(
                context.getResources().getString(R.string.buy),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        purchasePremium();
                    }
                });

        builder.setNegativeButton(
                context.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the format (1 GIF, 2 MP4) both in MainActivity and in the "saveddata" preferences, so
     * it lasts beyond this process.
     */
    public void saveCinemagraphFormat(int cinemagraphFormat) {
        MainActivity.cinemagraphFormat = cinemagraphFormat;
        SharedPreferences sharedPreferences = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("cinemagraphFormat", MainActivity.cinemagraphFormat);
        edit.apply();

    }

    /**
     * Called when a brush seek bar is released, so only the final size and alpha are written, not
     * every intermediate value.
     */
    public void saveBrushSettings() {
        SharedPreferences sharedPreferences = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("brushsize", brushSize);
        edit.putInt("brushalpha", alphaValue);
        edit.apply();
    }

    public void saveBackAndForth() {
        SharedPreferences sharedPreferences = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("isBackNForth", MainActivity.isBackNForth);
        edit.apply();
    }

    @Override
    public void onBackPressed() {
        // With launch counts 2 or 6, the first press shows the rate dialog and later presses leave
        // the screen. With 4 or 10, the first press shows the purchase dialog, or nothing if the
        // full version is owned, and later presses leave. The flags are static, so each prompt
        // appears at most once per process.
        int launchCount = MainActivity.launchCount;
        // On some launches the first back press asks for a rating or offers the full version instead of leaving
        if (launchCount == 2 || launchCount == 6) {
            if (!isAppRated) {
                showRateDialog();
            } else {
                super.onBackPressed();
            }
            isAppRated = true;
        } else if (launchCount == 4 || launchCount == 10) {
            if (!isPurchaseDialogShown) {
                if (!MainActivity.isFullVersion) {
                    showPurchaseDialog();
                }
            } else {
                super.onBackPressed();
            }
            isPurchaseDialogShown = true;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_to_gif);

        // Export controller, told in startExport that an export has begun.
        exportController = new ExportController(this, this);

        // Static flags may still hold values from an earlier instance in the same process, so they
        // are reset here.
        onPauseCalled = false;
        isAnimationActive = false;
        // Empty placeholder until the real frame list is assigned below, after the preview
        // runnable is built.
        originalPhotoPaths = new ArrayList<>();
        frameLeftOut = false;

        // Locks the orientation to the one chosen on the main screen.
        if (MainActivity.isPortrait) {
            ConvertToGif.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            ConvertToGif.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Must be set before the progress dialog and the static helpers below use it.
        context = this;
        activity = this;
        aspectFrameLayout = findViewById(R.id.aspectFrameLayout);

        SharedPreferences sharedPreferences = getSharedPreferences("saveddata", MODE_PRIVATE);
        // The brush settings default to 20 when nothing has been saved yet.
        brushSize = sharedPreferences.getInt("brushsize", 20);
        alphaValue = sharedPreferences.getInt("brushalpha", 20);

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);

        rateBtn = findViewById(R.id.ratebtn);
        rateBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(
                                AnimationUtils.loadAnimation(
                                        ConvertToGif.context.getApplicationContext(), R.anim.rotate_once));
                        ConvertToGif.openRateDialog();
                    }
                });
        shareBtn = findViewById(R.id.sharebtn);
        shareBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(
                                AnimationUtils.loadAnimation(
                                        ConvertToGif.context.getApplicationContext(), R.anim.rotate_once));
                        ConvertToGif.shareGif(savedPath);
                    }
                });
        buyBtn = findViewById(R.id.buybtn);
        // The buy button switches to the star icon for full-version users and then opens the rate
        // dialog instead of a purchase.
        if (MainActivity.isFullVersion) {
            buyBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_grade_white_36dp));
        }
        buyBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(
                                AnimationUtils.loadAnimation(
                                        ConvertToGif.context.getApplicationContext(), R.anim.rotate_once));
                        if (MainActivity.isFullVersion == false) {
                            purchasePremium();
                        } else {
                            ConvertToGif.openRateDialog();
                        }
                    }
                });

        initBilling();

        imageDisplay = findViewById(R.id.imageView);

        imageEditController = findViewById(R.id.imageEditView);

        doneBtn = findViewById(R.id.donebtn);
        doneBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(
                                AnimationUtils.loadAnimation(
                                        ConvertToGif.context.getApplicationContext(), R.anim.rotate_once));

                        // Format 0 means the user is asked every time
                        if(MainActivity.cinemagraphFormat == 0) {
                            ConvertToGif.this.showFormatChooser();
                        } else {
                            ConvertToGif.this.startExport();
                        }
                    }
                });

        undoBtn = findViewById(R.id.undobtn);
        undoBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(
                                AnimationUtils.loadAnimation(
                                        ConvertToGif.context.getApplicationContext(), R.anim.rotate_once));
                        // Restores the editor's saved snapshot and its changed flag. The undo
                        // button is hidden either way, so each snapshot can be undone once from
                        // here.
                        if (ImageEditorView.savedBitmap != null) {
                            ImageEditorView.initBitmap(ImageEditorView.savedBitmap);
                            isImageChaged = ImageEditorView.savedImageChanged;
                        }
                        undoBtn.setVisibility(View.GONE);
                    }
                });

        resetBtn = findViewById(R.id.resetbtn);
        resetBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(
                                AnimationUtils.loadAnimation(
                                        ConvertToGif.context.getApplicationContext(), R.anim.rotate_once));

                        // Reset always reloads the first frame from disk, discarding the painting,
                        // and clears the changed flag.
                        String selectedImagePath = originalPhotoPaths.get(0);
                        Bitmap initialBitmap = decodeBitmap(selectedImagePath);

                        ImageEditorView.initBitmap(initialBitmap);
                        isImageChaged = false;
                    }
                });

        gifModeButton = findViewById(R.id.effect3gif);

        // The back-and-forth icon is changed only for forward mode; otherwise the icon set in the
        // layout is kept.
        if (MainActivity.isBackNForth == false) {
            gifModeButton.setImageResource(R.drawable.ic_forward_white_48dp);
        }

        gifModeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleBackAndForth();
                    }
                });

        changeImageBtn = findViewById(R.id.changeImg);
        changeImageBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        thumbnailRecyclerView
                                .setVisibility(thumbnailRecyclerView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    }
                });

        helpLayout = findViewById(R.id.helplayout);
        // Any touch dismisses the help overlay, makes the editor fully opaque, and reloads the
        // first frame. Returning false leaves the touch unconsumed.
        helpLayout.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        helpLayout.setVisibility(View.GONE);
                        ImageEditorView.editorView.setAlpha(1);
                        Bitmap initialBitmap = decodeBitmap(originalPhotoPaths.get(0));
                        ImageEditorView.initBitmap(initialBitmap);
                        return false;
                    }
                });

        brushSizeButton = findViewById(R.id.brushsize);
        brushSizeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSizeSeekBar();
                    }
                });
        transparencyButton = findViewById(R.id.brushalpha);
        transparencyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleAlphaSeekBar();
                    }
                });

        seekBarTransparecny = findViewById(R.id.seek_bar_alpha);

        SeekBar.OnSeekBarChangeListener transparencyListener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Progress 0 is ignored, so the stored alpha never changes to 0 from this
                        // bar. Otherwise the value is halved, for example progress 41 gives alpha
                        // 20 (integer division).
                        if (progress > 0) {
                            alphaValue = progress / 2;

                            try {
                                ImageEditorView.updateBrush();
                            } catch (Exception e) {
                                Log.e("brushAlphaSeekBar", e.toString());
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Releasing the bar hides it and saves the brush settings.
                        seekBar.setVisibility(View.GONE);
                        saveBrushSettings();
                    }
                };

        seekBarTransparecny.setOnSeekBarChangeListener(transparencyListener);

        seekBarSize = findViewById(R.id.seek_bar_brushsize);

        SeekBar.OnSeekBarChangeListener sizeListener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Progress up to 5 is ignored, so the smallest brush size this bar can set
                        // is 3 (progress 6 / 2).
                        if (progress > 5) {
                            brushSize = progress / 2;

                            try {
                                ImageEditorView.updateBrush();
                            } catch (Exception e) {
                                Log.e("brushSizeSeekBar", e.toString());
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Releasing the size bar hides it and saves the brush settings.
                        seekBar.setVisibility(View.GONE);
                        saveBrushSettings();
                    }
                };

        seekBarSize.setOnSeekBarChangeListener(sizeListener);

        // Preview step. It starts decoding the frame at currentFrame unless a decode is already
        // running or the frame is unselected. It then shows whatever bitmap currentimg holds, so
        // the picture can trail the index by a step. It moves the index and reschedules itself.
        reverseTime = false;
        gifAnimationHandler = new Handler();
        ConvertToGif.runnable =
                new Runnable() {
                    public void run() {
                        if (originalPhotoPaths.size() > 0) {
                            frameLeftOut = imageAdapter.isItemUnselected(currentFrame);
                            if (!isFrameLoading && !frameLeftOut) {
                                new FrameLoadTask()
                                        .execute(originalPhotoPaths.get(currentFrame));
                                isFrameLoading = true;
                            }
                            if (frameLeftOut == false) {
                                imageDisplay.setImageBitmap(currentimg);
                            }
                            // Direction flips at the low end once the index falls to 0 or below.
                            // For example, back-and-forth with 4 frames plays 0,1,2,3,2,1,0,1,...
                            if (!reverseTime) {
                                currentFrame++;
                            } else {
                                currentFrame--;
                                if (currentFrame <= 0) {
                                    reverseTime = !reverseTime;
                                }
                            }

                            // Forward mode wraps from the end to the start: with 4 frames, index 4
                            // goes back to 0. Back-and-forth instead clamps the index to the last
                            // frame and reverses.
                            if (!MainActivity.isBackNForth) {
                                if (currentFrame >= originalPhotoPaths.size()) {
                                    currentFrame = 0;
                                }
                            } else if (currentFrame >= originalPhotoPaths.size() - 1) {
                                currentFrame = originalPhotoPaths.size() - 1;
                                reverseTime = !reverseTime;
                            }
                            // Unselected frames are passed after 5 ms instead of the normal frame
                            // delay, so they add almost no time to the loop.
                            ConvertToGif.gifAnimation(
                                    frameLeftOut == false ? MainActivity.gifFpsDelay : 5);
                        }
                    }
                };

        // Shares the list object held by MainActivity; it is not a copy.
        originalPhotoPaths = MainActivity.frameKeys;

        // This only posts the first preview step; it does not run it. imageAdapter is therefore
        // assigned by setupImageList before the runnable reads it on the main thread.
        ConvertToGif.loadFirstImageInEditController();
        // Runs after the first frame is handed to the editor, because it returns early while
        // ImageEditorView.bitmap is null.
        fitLayoutInImage();

        thumbnailRecyclerView = findViewById(R.id.recycler_view);

        thumbnailRecyclerView.setHasFixedSize(true);
        thumbnailRecyclerView.setLongClickable(true);

        LinearLayoutManager linearlayout =
                new LinearLayoutManager(ConvertToGif.context, LinearLayoutManager.HORIZONTAL, false);
        thumbnailRecyclerView.setLayoutManager(linearlayout);

        setupImageList();
        setEditorSizeFromScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentFrame = 0;
        gifAnimationHandler.removeCallbacks(runnable); // pause the animation
        if (isAnimationActive) {
            onPauseCalled = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (onPauseCalled) {
            currentFrame = 1;
            onPauseCalled = false;
            gifAnimation(MainActivity.gifFpsDelay );
        }
    }
}

/*
 * Shows saved creations from the Cinemagraph folder under public Pictures as a thumbnail grid,
 * newest first, and lets the user open, share or delete each one, or pick a video to start a new
 * one. onCreate lists and sorts the folder, then showItems fills the static items list through a
 * background thumbnail task and binds it to the grid through a static adapter. The click and menu
 * handlers read entries from that adapter by position. Picking a video goes through a chooser, and
 * onActivityResult turns the chosen URI into a file path for VideoTrimActivity. Viewing and
 * sharing pass files to other apps as FileProvider content URIs with read permission granted.
 */
package com.caltavia.gifcam;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GalleryActivity extends Activity {

    //hold items to be shown
    public static List<GalleryItem> items;
    //the adapter that pass items to the GridView for display
    public static GalleryAdapter adapter;
    //app resources
    public static Resources resources;
    String tag="GalleryActivity";

    /**
     * Called from the select-video button just before the picker opens. When
     * Pictures/Cinemagraph/tempData does not exist, nothing is deleted.
     */
    private void deleteTempData(){
        File tempDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) +File.separator+
                "Cinemagraph", "tempData");
        if(tempDir.exists()){
            Log.d("GalleryActivity","Delete tempData (on button press)");
            deleteRecursively(tempDir);
        }
    }

    /**
     * Delete files from MediaStore
     */
    public static void deleteFromMediaStore(ContentResolver cr, File file) {
        // The canonical path resolves symbolic links and relative parts and is tried first as the
        // DATA value. If resolving it throws IOException, the absolute path is used instead.
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        // Deletes rows of the MediaStore Files table whose DATA column equals the path; cr.delete
        // returns how many rows it removed.
        Uri uri = MediaStore.Files.getContentUri("external");
        int result = cr.delete(uri,
            MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonicalPath });
        // When nothing matched and the absolute path is spelled differently from the canonical
        // one, for example because it passes through a symlink, that spelling is tried once more.
        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                cr.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Delete the selected item
     */
    private void deleteItem(String path, int position){
        // The position must be the adapter index of the entry for path. The grid entry is removed
        // and redrawn first, so the grid updates even if no MediaStore row matches afterwards.
        File f = new File(path);
        adapter.removeItem(position);
        adapter.notifyDataSetChanged();
        deleteFromMediaStore(getContentResolver(), f);
    }



    /**
     * Show files from the folder as thumbnails in GridView
     */
    private void showItems(File[] data){
        // A new list is created on every call and filled by GalleryThumbTask; the adapter built
        // below wraps this same list.
        items =new ArrayList<GalleryItem>();

        //spawn a non ui thread for generating thumbnails
        new GalleryThumbTask().execute(data);
        GridView gridView = findViewById(R.id.gridView);
        gridView.setLongClickable(true);

        // An adapter left in the static field by an earlier call is cleared before a new one takes
        // its place.
        if(adapter!=null)
            adapter.clear();
        adapter = new GalleryAdapter(this, items);
        gridView.setAdapter(adapter);

        //handles click events
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The path is read from the adapter by position, so it reflects any entries
                // removed since the grid was filled.
                String path = adapter.getPath(position);
                viewFile(path);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                GalleryItem item=adapter.getItem(i);
                showItemMenu(view,item,i);
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
    }

    private void pickVideo(){
        // Request code 29 links the result to the check in onActivityResult. The chooser title
        // comes from the gallery string.
        Intent i=new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(
                Intent.createChooser(i,
                        getResources().getString(R.string.gallery)), 29);
    }

    private void viewFile(String path) {
        File f = new File(path);
        try {
            Uri uri = FileProvider.getUriForFile(this, "com.caltavia.gifcam.provider", f);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String type = "video/*";
            if(path.endsWith(".gif"))
                type = "image/*";
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            Log.d(tag, e.toString());
        }
    }

    /**
     * Sort files by latest first
     */
    private File[] sortByModified(File[] files){
        // Sorts the array in place by modification time, newest first. If f1 is newer, the result
        // is -1 and f1 comes earlier; equal times give 0. The same array is returned, which is why
        // onCreate can ignore the result.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                if (f1.lastModified() > f2.lastModified())
                    return -1;
                if (f1.lastModified() < f2.lastModified())
                    return 1;
                else
                    return 0;
            }
        });
        return files;
    }

    /**
     * Queries the chosen URI for its DATA column and returns the file path in the first row. A
     * null cursor surfaces as NullPointerException and gives null, which onActivityResult treats
     * as a failed pick. The finally block closes the cursor whenever it was obtained.
     */
    public String getVideoPath(Context context, Uri uri) {
        String filePath = "";
        Cursor cursor = null;

        try {
            String[] column = { MediaStore.Video.Media.DATA };
            cursor = context.getContentResolver().
                    query(uri, column, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);

        } catch (NullPointerException e) {
            filePath=null;
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * item and position are captured for the menu handler, so position must still index the same
     * adapter entry when delete is chosen.
     */
    public void showItemMenu(View view, final GalleryItem item, final int position){
        PopupMenu popup = new PopupMenu(this, view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.deletemenubtn:
                        deleteItem(item.getPath(),position);
                        return true;
                    case R.id.sharemenubtn:
                        shareFile(item.getPath());
                        return true;
                    // Returning false for any other id leaves the click unhandled.
                    default:
                        return false;
                }
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());
        popup.show();
    }

    /**
     * Works depth first: a directory's children are deleted before the directory itself, because
     * File.delete fails on a non-empty directory. listFiles gives null for a plain file, so it
     * skips the loop, and f itself is then deleted whether it is a file or a directory.
     */
    public void deleteRecursively(File f){
        File[] children = f.listFiles();
        if (f.isDirectory() && children != null)
            for (File child : children)
                deleteRecursively(child);
            f.delete();
    }

    public void shareFile(String path){
        if(!path.equals("")){
            try {
                Uri uri = FileProvider.getUriForFile(this, "com.caltavia.gifcam.provider", new File(path));
                Intent share = new Intent(Intent.ACTION_SEND);
                String type = "video/*";
                if(path.endsWith(".gif"))
                    type = "image/gif";
                share.setType(type);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
            }
            catch (Exception e){
                Log.d(tag,e.toString());
            }
        }
        else{
            Toast.makeText(this,getResources().getString(R.string.failed),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with request code 29 is handled. A null path closes the gallery;
        // otherwise the path goes to VideoTrimActivity as the videoPath extra.
        if (resultCode == RESULT_OK) {
            if (requestCode == 29) {
                Uri videoUri = data.getData();
                String filepath = getVideoPath(GalleryActivity.this, videoUri);
                if(filepath==null){
                    Log.e("GalleryActivity", "selected video path = null!");
                    finish();
                }else{
                    Log.d("GalleryActivity", "video path = " + filepath);
                    Intent myIntent = new Intent(GalleryActivity.this, VideoTrimActivity.class);
                    myIntent.putExtra("videoPath",filepath);
                    startActivity(myIntent);
                }

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        resources=getResources();
        Button b=findViewById(R.id.selectVideoBtn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTempData();
                pickVideo();
            }
        });

        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Cinemagraph");
        // listFiles returns null when the folder is missing or cannot be read. In that case, and
        // for an empty folder, the empty toast is shown and the grid gets no adapter.
        File[] data = folder.listFiles();
        if (folder.isDirectory() && data != null && data.length > 0){
            sortByModified(data);
            showItems(data);
        }
        else{
            Toast.makeText(this,getResources().getString(R.string.empty),Toast.LENGTH_LONG).show();
        }
    }
}

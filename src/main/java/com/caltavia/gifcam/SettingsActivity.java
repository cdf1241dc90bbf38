/*
 * Settings screen that loads current values from static fields of MainActivity into seek bars,
 * spinners and a checkbox. Every change is written both to the saveddata SharedPreferences and
 * back to those statics, so the rest of the app sees it at once. The two frame-rate bars store a
 * delay in milliseconds derived from the progress divided by four. Quality index 3 and turning the
 * watermark off are limited to the full version, which a Play Billing purchase unlocks through
 * BillingHelper and unlockPro.
 */
package com.caltavia.gifcam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.caltavia.gifcam.helpers.BillingHelper;

import java.util.List;

public class SettingsActivity extends Activity{

    TextView giffpsText;
    TextView captureFpsText;
    TextView versionText;
    CheckBox watermarkBox;
    Button buyButton;
    /**
     * Created in setupBilling and used by purchasePremium to start the purchase flow.
     */
    BillingHelper billing;

    private void setupBilling(){
        billing = new BillingHelper(this, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
                Log.d("SettingsActivity","onPurchasesUpdated "+result.getResponseCode()+" "+result.getDebugMessage());
                // item already owned
                if(result.getResponseCode()==7){
                    unlockPro();
                }
                // purchase succeeded
                if(result.getResponseCode()==0 && hasCompletedPurchase(list)){
                    unlockPro();
                }
            }
        });
    }

    /**
     * True when any non-null purchase in the list is in the PURCHASED state. A null list, or a
     * list holding only pending purchases, gives false.
     */
    private boolean hasCompletedPurchase(List<Purchase> list){
        if(list==null){
            return false;
        }
        for(Purchase purchase : list){
            if(purchase!=null && purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
                return true;
            }
        }
        return false;
    }

    public void purchasePremium(){
        try {
            // Any exception while launching the purchase flow shows the generic error toast and
            // prints the stack trace.
            billing.launchPurchase("cinemagraph_premium");
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.some_error_occured), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    public void setOutputFormat(int format) {
        // Every setter follows the same pattern: apply writes the preference asynchronously, and
        // the MainActivity static is updated immediately so running code reads the new value
        // without reloading the preferences.
        SharedPreferences settings = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("cinemagraphFormat", format);
        editor.apply();
        MainActivity.cinemagraphFormat = format;
    }
    public void setFullVersion(boolean isFullVersion){
        SharedPreferences settings = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isFullVersion", isFullVersion);
        editor.apply();
        MainActivity.isFullVersion = isFullVersion;
    }

    /**
     * Persists and mirrors the full-version flag, then updates this screen by hiding the buy
     * button and relabelling the version. It uses buyButton and versionText, so it needs onCreate
     * to have run first.
     */
    public void unlockPro(){
        setFullVersion(true);
        buyButton.setVisibility(View.GONE);
        versionText.setText("v1.4.31" + " Pro");
    }

    public void setCaptureFps(int value){
        SharedPreferences settings = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("FPSdelay", value);
        editor.apply();
        // fpsDelay holds a capture interval in milliseconds, not a frame rate.
        MainActivity.fpsDelay=value;
    }

    public void setWatermark(boolean showWatermark){
        SharedPreferences settings = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("watermark", showWatermark);
        editor.apply();
        MainActivity.watermark=showWatermark;
    }

    public void setEncodingFps(int value){
        SharedPreferences settings = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("GIFFPSdelay", value);
        editor.apply();
        MainActivity.gifFpsDelay=value;
    }

    public void setFrameCount(int count){
        SharedPreferences settings = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("frameCount", count);
        editor.apply();
        // The stored value is the spinner index; MainActivity.getFrameCount turns it into the
        // frame limit kept in maxFrameCount.
        MainActivity.maxFrameCount= MainActivity.getFrameCount(count);
    }

    public void setQuality(int quality){
        SharedPreferences settings = getSharedPreferences("saveddata", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("quality", quality);
        editor.apply();
        MainActivity.quality = quality;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        giffpsText = findViewById(R.id.giffpstxt);
        captureFpsText = findViewById(R.id.capturefpstxt);
        versionText = findViewById(R.id.versiontxt);
        String version = "v1.4.31";
        if(MainActivity.isFullVersion){
            version+=" Pro";
        }else{
            version+=" Free";
        }
        versionText.setText(version);

        SeekBar captureFpsSeek = findViewById(R.id.seek_bar);
        // Progress is the frame rate times four. A 100 ms delay gives 1000/100 = 10 fps and
        // progress 40. Integer division truncates, so 150 ms gives 6 fps and progress 24. The
        // listener is attached after this line, so setting the starting position writes nothing
        // back.
        int progress = 1000/MainActivity.fpsDelay*4;
        captureFpsSeek.setProgress(progress);

        float fps = 1000.0f/MainActivity.fpsDelay;
        String s = String.format("%.1f FPS", fps);
        captureFpsText.setText(s);

        captureFpsSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Reverse mapping: progress 40 gives 10 fps and a 100 ms delay. Any progress below
                // 8 is clamped to 1 fps, a 1000 ms delay, which also keeps the division from
                // reaching zero.
                int scaledFps = i/4;
                if(scaledFps<=1){
                    scaledFps=1;
                }
                int delayTime = 1000/scaledFps;
                setCaptureFps(delayTime);
                captureFpsText.setText(String.format("%.1f",1000.0f/delayTime)+" FPS");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        int gifDelayMs = MainActivity.gifFpsDelay;
        // Uses the same frame-rate-times-four scale as the capture bar, this time for the GIF
        // frame delay.
        int progressEncode = 1000/gifDelayMs*4;
        fps = 1000.0f/gifDelayMs;
        s = String.format("%.1f FPS", fps);
        giffpsText.setText(s);

        SeekBar gifFpsSeek = findViewById(R.id.seek_bar_encodingfps);
        gifFpsSeek.setProgress(progressEncode);
        gifFpsSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int scaledFps = i/4;
                if(scaledFps<=1){
                    scaledFps=1;
                }
                int delayTime = 1000/scaledFps;
                setEncodingFps(delayTime);
                giffpsText.setText(String.format("%.1f",1000.0f/delayTime)+" FPS");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final Spinner formatSpinner = findViewById(R.id.outputformatspinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.outputformat, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        formatSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Formats are stored 1-based, as the position plus one. The restore code below
                // subtracts one, and a stored value of 0 or less leaves the spinner at its default
                // selection.
                setOutputFormat(i+1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        int currentFormatPosition = MainActivity.cinemagraphFormat;
        if(currentFormatPosition>0){
            formatSpinner.setSelection(currentFormatPosition-1);
        }

        final Spinner frameCountSpinner = findViewById(R.id.framecountspinner);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.framecount, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        frameCountSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        frameCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The raw spinner index is stored; setFrameCount converts it into a frame limit.
                setFrameCount(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        int frameCount = MainActivity.maxFrameCount;
        // Maps the frame limit back to an index: 50, 100, 200 and 300 give 0 to 3, and any other
        // value falls back to 0.
        int selectedIndex = 0;
        if(frameCount==50)
            selectedIndex = 0;
        if(frameCount==100)
            selectedIndex = 1;
        if(frameCount==200)
            selectedIndex = 2;
        if(frameCount==300)
            selectedIndex = 3;
        frameCountSpinner.setSelection(selectedIndex);

        final Spinner qualitySpinner = findViewById(R.id.qualityspinner);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.quality, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        qualitySpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 3 needs the full version. Without it, the spinner is moved back to index 2
                // and index 3 is not stored.
                if(i==3 && !MainActivity.isFullVersion){
                    qualitySpinner.setSelection(2);
                    Toast.makeText(SettingsActivity.this, "Requires Pro Version", Toast.LENGTH_LONG).show();
                }else{
                    setQuality(i);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Quality is stored as the spinner index, so it is restored directly.
        qualitySpinner.setSelection(MainActivity.quality);

        watermarkBox = findViewById(R.id.checkBoxWatermark);
        watermarkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Without the full version, any change puts the box back to checked, so the
                // watermark stays on and nothing is stored.
                if(MainActivity.isFullVersion){
                    setWatermark(isChecked);
                }else{
                    watermarkBox.setChecked(true);
                    Toast.makeText(SettingsActivity.this, "Requires Pro Version", Toast.LENGTH_LONG).show();
                }
            }
        });
        watermarkBox.setChecked(MainActivity.watermark);

        buyButton=findViewById(R.id.buyBtnSettings);
        // A full version has nothing left to buy, so the button is hidden; the listener is still
        // attached below.
        if(MainActivity.isFullVersion){
            buyButton.setVisibility(View.GONE);
        }
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchasePremium();
            }
        });

        // Runs last, after buyButton and versionText have been looked up, because its listener can
        // call unlockPro, which uses both.
        setupBilling();
    }
}

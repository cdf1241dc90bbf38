/*
 * Paints an eraser mask over a bitmap: the user's finger clears soft-edged circles from an ARGB
 * copy of an image, and the view stretches that copy to fill itself. Most state is static, so each
 * new instance replaces the shared paint and view reference set up by init. Other code drives the
 * view through initBitmap, setSize, updateBrush and the touch flag. Touch events record the
 * position and set touching; each onDraw while touching erases a circle at that position, mapped
 * into bitmap pixels by scaleX and scaleY, and draws a cursor ring on screen. The start of a
 * stroke saves a bitmap copy, and the end of a stroke marks the image as changed.
 */
package com.caltavia.gifcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ImageEditorView extends View {

    /**
     * Bitmap pixels per view pixel on each axis; touch coordinates are multiplied by these to find
     * the matching point in the mask.
     */
    static float scaleX=1f;
    static float scaleY=1f;
    /**
     * Copy of the mask taken at the start of each stroke, stored together with the change flag as
     * it stood at that moment.
     */
    static Bitmap savedBitmap;
    static boolean savedImageChanged;
    static DisplayMetrics displayMetrics;
    /**
     * Brush radius and blur in pixels, converted from ConvertToGif.brushSize and alphaValue, which
     * are given in dp.
     */
    static float brushWidth;
    static float blurRadius;
    static float ringWidth;
    public static boolean hideCursor;

    /**
     * Set while a finger is down, and read by getTouchStatus and onDraw.
     */
    static boolean touching;
    static int viewHeight;
    static int viewWidth;


    /**
     * The mask being edited. maskCanvas draws into this same bitmap, so erasing changes what
     * onDraw shows.
     */
    public static Bitmap bitmap;

    static View editorView;

    private static Canvas maskCanvas;
    private Paint bitmapPaint;

    private static Paint eraserPaint;
    private Paint ringPaint;
    private Paint cursorPaint;

    static Rect srcRect;
    static Rect dstRect;

    float touchX;
    float touchY;


    public ImageEditorView(Context context){
        super(context);
        init();
    }

    public ImageEditorView(Context context, AttributeSet set){
        super(context, set);
        init();
    }

    public ImageEditorView(Context context, AttributeSet set, int defStyle){
        super(context, set, defStyle);
        init();
    }

    private void init(){
        hideCursor=false;
        editorView=this;
        // The view starts fully transparent. The first finished stroke made while the help layout
        // is visible makes it opaque.
        setAlpha(0f);

        eraserPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_OUT with a transparent source clears the covered destination pixels, and the blur
        // mask filter softens the edge of each circle.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        eraserPaint.setColor(Color.TRANSPARENT);

        displayMetrics=getResources().getDisplayMetrics();
        brushWidth= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,ConvertToGif.brushSize,
                displayMetrics);
        blurRadius=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,ConvertToGif.alphaValue,
                displayMetrics);
        // The cursor ring extends 5 dp beyond the brush radius.
        ringWidth=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,displayMetrics);

        eraserPaint.setStrokeWidth(brushWidth);
        eraserPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));

        bitmapPaint=new Paint(Paint.DITHER_FLAG);
        ringPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(getResources().getColor(R.color.brushcolor));
        ringPaint.setAlpha(150);
        cursorPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setColor(getResources().getColor(R.color.translucent));
        cursorPaint.setAlpha(100);
    }

    public static void setSize(int width, int height){
        viewWidth=width;
        viewHeight=height;
    }

    public static void initBitmap(final Bitmap image){
        // Needs a constructed view in editorView and a non-zero viewWidth and viewHeight from
        // setSize or onSizeChanged; with a size of zero, the float divisions give Infinity. The
        // image is copied as a mutable ARGB_8888 bitmap so that the canvas can erase into it.
        bitmap=image.copy(Bitmap.Config.ARGB_8888,true);
        bitmap.setHasAlpha(true);
        maskCanvas=new Canvas(bitmap);

        srcRect=new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());

        Log.d("scale cal", image.getWidth()+"/"+maskCanvas.getWidth());
        // Example: a 1080x1920 image in a 540x960 view gives a scale of 2 on both axes, so a touch
        // at (100, 50) erases at (200, 100).
        scaleX = (float)image.getWidth()/viewWidth;
        scaleY = (float)image.getHeight()/viewHeight;

        editorView.invalidate();
        ConvertToGif.isImageChaged=false;
        Log.d("ImageEditorView", "initBitmap "+image.getWidth()+"x"+image.getHeight()+
                " scale = "+scaleX+" "+scaleY);
    }

    /**
     * Call this after changing ConvertToGif.brushSize or alphaValue; it rebuilds the eraser's
     * width and blur from them, and the cursor picks up the new sizes at the next draw.
     */
    public static void updateBrush(){
        brushWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ConvertToGif.brushSize,
                displayMetrics);
        blurRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ConvertToGif.alphaValue,
                displayMetrics);
        eraserPaint.setStrokeWidth(brushWidth);
        eraserPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
    }

    public static boolean getTouchStatus(){
        return touching;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until srcRect exists. dstRect, set in onSizeChanged, stretches the
        // whole bitmap over the view.
        if(srcRect!=null)
            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
        if(touching){
            if(!hideCursor){
                float x = touchX*scaleX;
                float y = touchY*scaleY;
                // Erasing happens here, once per redraw while touching, so a stroke is a chain of
                // circles at the positions seen by each redraw. The radius is brushWidth in bitmap
                // pixels and is not scaled.
                maskCanvas.drawCircle(x, y, brushWidth, eraserPaint);
                canvas.drawCircle(touchX,touchY,blurRadius+brushWidth, cursorPaint);
                canvas.drawCircle(touchX, touchY, brushWidth + ringWidth, ringPaint);
            }
        }

    }
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A loaded image and its edits are kept; only an editor with none gets a blank mask.
        if (srcRect == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(bitmap);
        }
        dstRect=new Rect(0,0,width,height);
        viewHeight=height;
        viewWidth=width;
        // With a blank mask the size of the view, both scales are 1. With a loaded image, they are
        // the bitmap size divided by the new view size.
        scaleX = (float)maskCanvas.getWidth()/width;
        scaleY = (float)maskCanvas.getHeight()/height;
        Log.d("ImageEditorView", "onSizeChanged "+width+"x"+height+" scale = "+scaleX+" "+scaleY);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // The whole bitmap is copied at the start of every stroke.
                savedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888,true);
                savedImageChanged = ConvertToGif.isImageChaged;
                break;
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                ConvertToGif.undoBtn.setVisibility(VISIBLE);
                ConvertToGif.isImageChaged=true;
                if(ConvertToGif.helpLayout.getVisibility()==VISIBLE) {
                    ConvertToGif.helpLayout.setVisibility(GONE);
                    editorView.setAlpha(1f);
                    // initBitmap resets isImageChaged to false, so on this first stroke the flag
                    // set above ends up false, and the erased blank mask is replaced by the first
                    // original photo.
                    Bitmap image = ConvertToGif.decodeBitmap(ConvertToGif.originalPhotoPaths.get(0));
                    initBitmap(image);
                }
                break;
            default:
                // Other actions are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }


}

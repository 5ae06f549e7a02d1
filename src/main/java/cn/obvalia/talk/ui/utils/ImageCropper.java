/*
 * Crops an image to a given aspect ratio. It prefers the system crop activity and falls back to an
 * in-process center crop, which it writes to the output URI's path. The return value tells the
 * caller which path ran: true means a result arrives later through onActivityResult with
 * requestCode, and false means the output file is already written.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

import cn.cydevex.util.cache.FileUtils;
import cn.cydevex.util.image.DrawableUtils;

public class ImageCropper {
  public static boolean cropImage(Activity activity, int aspectX, int aspectY, Uri dataUri, Uri outPutUri, int requestCode) {
    boolean hasAction = false;
    try {
      Intent intent = new Intent("com.android.camera.action.CROP");
      intent.setDataAndType(dataUri, "image/*");
      intent.putExtra("crop", "true");
      intent.putExtra("aspectX", aspectX);
      intent.putExtra("aspectY", aspectY);
      intent.putExtra("scale", true);
      intent.putExtra("output", outPutUri);
      intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
      intent.putExtra("return-data", false);
      activity.startActivityForResult(intent, requestCode);
      hasAction = true;
    } catch (ActivityNotFoundException e) {
      // No crop activity available: center-crop to the requested aspect ratio ourselves
      Bitmap bitmap = DrawableUtils.decodeSampledBitmap(dataUri.getPath(), 400);
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      float ratio = 1.0F * (float)aspectX / (float)aspectY;
      // Keeps the full width and trims the height when the target is at least as wide as the
      // image; otherwise it keeps the full height and trims the width. For example, aspect 2:1 on
      // a 400x300 image gives ratio 2 >= 1.33, so the crop is height 200 at y offset 50.
      if(ratio >= 1.0F * (float)w / (float)h) {
        int croppedHeight = (int)((float)w / ratio);
        bitmap = Bitmap.createBitmap(bitmap, 0, (h - croppedHeight) / 2, w, croppedHeight);
      } else {
        int croppedWidth = (int)(ratio * (float)h);
        bitmap = Bitmap.createBitmap(bitmap, (w - croppedWidth) / 2, 0, croppedWidth, h);
      }

      FileUtils.saveBitmap(bitmap, new File(outPutUri.getPath()));
    }

    return hasAction;
  }
}

/*
 * Reads profile_photo.jpg from the app's external Pictures folder. It downsamples the image while
 * decoding, resizes it to "preferred_size" according to "mode", and writes the result as
 * savedphoto.jpg in the same folder at JPEG quality 100. Any exception, such as a missing
 * parameter, a malformed size or a missing source file, is logged instead of propagating.
 */
package com.prirero.android.functions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class SavePhotoFunction extends PrireRoFunction {

  @Override
  public void execute(Fragment frg) {
    try {
      File dir = frg.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      File sourceFile = new File(dir, "profile_photo.jpg");
      String sourceFilePath = sourceFile.getAbsolutePath();

      Map<String, Object> params = getParameters();
      String preferredSize = (String) params.get("preferred_size");
      // The expected format is width, lowercase x, height, for example "300x200".
      String[] sizes = preferredSize.split("x");
      int preferredWidth = Integer.parseInt(sizes[0]);
      int preferredHeight = Integer.parseInt(sizes[1]);

      String mode = (String) params.get("mode");


      BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
      sizeOptions.inJustDecodeBounds = true;

      BitmapFactory.Options options = new BitmapFactory.Options();

      // This first pass only fills in outWidth and outHeight; no pixels are decoded.
      BitmapFactory.decodeFile(sourceFilePath, sizeOptions);
      int scale = 1;
      int areaRatio = sizeOptions.outHeight * sizeOptions.outWidth / (preferredWidth * preferredHeight);
      if (areaRatio > 1) {
        // log2 of the area ratio
        scale = (int) Math.ceil(Math.log10(areaRatio) / Math.log10(2.0));
      }
      // Example: a 4000x3000 source with a 300x200 target gives 12,000,000 / 60,000 = 200 for the
      // area ratio. log2 of 200 is about 7.64, which rounds up to 8, so each side is divided by 8
      // and the decoded bitmap is 500x375.
      options.inSampleSize = scale;
      options.inPurgeable = true;
      options.inTempStorage = new byte[16 * 1024];
      Bitmap bitmap = BitmapFactory.decodeFile(sourceFilePath, options);

      float scaleX = preferredWidth / (float) bitmap.getWidth();
      float scaleY = preferredHeight / (float) bitmap.getHeight();

      Matrix matrix = new Matrix();
      Bitmap result = null;
      // With "fill" each axis is stretched independently, so 500x375 becomes exactly 300x200. With
      // "fit" the smaller factor is applied to both axes: 0.6 against about 0.533 picks 0.533,
      // giving about 267x200. Any other mode crops the top-left min(300, 500) by min(200, 375),
      // which is 300x200, without scaling.
      if ("fill".equals(mode)) {
        matrix.preScale(scaleX, scaleY);
        result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
      }
      else if ("fit".equals(mode)) {
        if (scaleX > scaleY) {
          matrix.preScale(scaleY, scaleY);
        }
        else {
          matrix.preScale(scaleX, scaleX);
        }
        result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
      }
      else {
        result = Bitmap.createBitmap(bitmap, 0, 0, Math.min(preferredWidth, bitmap.getWidth()),
            Math.min(preferredHeight, bitmap.getHeight()), null, false);
      }

      File file = new File(dir, "savedphoto.jpg");
      FileOutputStream out = new FileOutputStream(file);
      result.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.close();
    }
    catch (Exception e) {
      PrireRoLog.e(TAG, "Failed to save photo", e);
    }
  }
}

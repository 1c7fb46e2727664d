/*
 * Picture helpers: posting form fields to a server, choosing file paths for new photos, shrinking
 * and straightening a photo into a fresh JPEG, and copying picked content into app storage. The
 * methods share no state and can be called in any order. Every method except createImageFile
 * catches its own exceptions, prints them and still returns a value.
 */
package com.valtevik.kitapsozleri.Functions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImageFunctions {
    /**
     * Target for the longest side when compressImage picks a power-of-two decode sample size.
     */
    private static final int MAX_IMAGE_SIZE = 1280;

    public static class ImageUpload {
        /**
         * Posts data as a URL-encoded form and returns the response body with its line breaks
         * dropped, because lines are appended without separators. A non-200 status or an
         * IOException returns "error.upload" instead.
         */
        public String ImageHttpRequest(String requestURL, HashMap<String, String> data) {
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    if (form.length() > 0)
                        form.append("&");
                    // Each key and value is encoded separately, so an & or = inside a value cannot
                    // split it into extra fields.
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(requestURL).openConnection();
                connection.setReadTimeout(19000);
                connection.setConnectTimeout(19000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(form.toString());
                writer.close();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return response.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "error.upload";
        }
    }

    /**
     * Returns a path named by the current millisecond under KitapSozleri/Images on external
     * storage. The folders are created first, and two calls in the same millisecond return the
     * same path.
     */
    public static String getFilename() {
        File folder = new File(Environment.getExternalStorageDirectory(), "KitapSozleri/Images");
        folder.mkdirs();
        return folder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    public static File createImageFile(Activity activity) throws IOException {
        // Locale.US keeps the timestamp digits ASCII whatever the device language. createTempFile
        // adds a unique part to the name and creates the empty file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Writes a downsampled, upright JPEG at quality 80 as compressed_<millis>.jpg beside the
     * source, leaves the source untouched, and returns the new path, even after a printed failure.
     * The first decode reads only the dimensions; the second decodes the pixels with the chosen
     * sample size.
     */
    public static String compressImage(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving, in integer division, still leaves the
        // longest side at 1280 or more. For 4000x3000, 4000/2=2000 gives size 2, then 4000/4=1000
        // stops the loop, so it decodes about 2000x1500. A 1000 px photo keeps size 1.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        String compressedPath = new File(new File(imagePath).getParentFile(), "compressed_" + System.currentTimeMillis() + ".jpg").getPath();
        try {
            int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotation values map to angles. Mirrored or other orientations
            // leave the bitmap unrotated.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            FileOutputStream out = new FileOutputStream(compressedPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compressedPath;
    }

    /**
     * Copies the content behind uri in 8 KB chunks into <millis>.jpg inside newDirName under the
     * private files directory, and returns that path. The path is returned even if the copy threw.
     */
    public static String copyFileToInternalStorage(Uri uri, String newDirName, Context context) {
        File folder = new File(context.getFilesDir(), newDirName);
        folder.mkdirs();
        File output = new File(folder, System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            FileOutputStream out = new FileOutputStream(output);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output.getPath();
    }
}

/*
 * Static helpers for the activity layer: they start the image, camera, archive and emoji screens,
 * then turn the results into images or archives that go to the Document singleton. Launchers and
 * onActivityResult are paired through the request codes. camera and loadEmoji store the target
 * path in shotFileName, and the result handler reads it back, so that field must be set before the
 * result arrives. Image decoding and rewriting read the EXIF orientation and bake a 90, 180 or 270
 * degree turn into the pixels. The remaining helpers build collision-free file names, zip and
 * unzip folders, copy streams, give tone and vibration feedback, and show the about dialog and the
 * support mail.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the picker, camera,
     * archive and emoji results apart by these distinct values.
     */
    static final int SELECT_PICTURE = 1309;
    static final int SHOT_PICTURE = 1310;
    static final int SELECT_ZIP = 1311;
    static final int SELECT_EMOJI = 1312;
    static final int MAX_DIM = 3000;
    public static final String MAIN_FOLDER_NAME = "PaintBN";

    /**
     * Opens the system document picker for one openable image; the chosen item comes back through
     * onActivityResult under SELECT_PICTURE.
     */
    public static void loadPicture(Activity act) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        photoPickerIntent.setType("image/*");
        act.startActivityForResult(photoPickerIntent, SELECT_PICTURE);
    }

    /**
     * Same picker flow limited to the zip MIME type; the result is routed to the Document archive
     * loader under SELECT_ZIP.
     */
    public static void loadZip(Activity act) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        photoPickerIntent.setType("application/zip");
        act.startActivityForResult(photoPickerIntent, SELECT_ZIP);
    }
    /**
     * App-specific external cache directory; uniqueTmpFileName places temporary shot and rotated
     * files here.
     */
    public static File getCacheDir(Activity act) {
        return act.getExternalCacheDir();
    }

    /**
     * Handles a picker result that carries ClipData. For each item it tries to keep read access,
     * then loads the item, so Document receives the items one after another. Returns true whatever
     * happens to the individual items.
     */
    private static boolean process(Intent data, Activity act, ClipData clipData) {
        int cnt = clipData.getItemCount();
        for(int i = 0; i < cnt; i++) {
            ClipData.Item item = clipData.getItemAt(i);
            Uri uri = item.getUri();
            // Only the read-grant bit of the result intent's flags is requested as persistable; if
            // the provider refuses, the exception is ignored and the item is still loaded.
            final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            try {
                act.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            } catch (Throwable e) {

            }
            loadUri(uri, act);
        }
        return true;
    }

    /**
     * Looks up the file-system path stored in the MediaStore DATA column for a URI. Returns null
     * when the query gives no cursor or no rows. getColumnIndexOrThrow throws
     * IllegalArgumentException if the result lacks that column.
     */
    public static String getPath(Activity act, Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = act.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        String ret = null;
        if(cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            ret = cursor.getString(column_index);
        }
        cursor.close();
        return ret;
    }


    /**
     * Builds a time-stamped JPEG path in a folder named after the app plus " Pictures" under
     * public Pictures, creating the folder first. Example: prefix "image" with currentTimeMillis
     * 12345 gives ".../image12345.jpg". Returns an empty string when the folder is missing and
     * cannot be created.
     */
    public static String getImageFileName(Activity act, String prefix) {
        String dir =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + act.getString(R.string.app_name) + " Pictures";
        if(!new File(dir).exists()) {
            if(!new File(dir).mkdirs()) {
                return "";
            }
        }
        return dir + "/" + prefix + Long.toString(System.currentTimeMillis()) + ".jpg";
    }

    /**
     * Copies a stream 16 KB at a time into a new file named by getImageFileName and returns that
     * path; any exception yields null. The input stream is left open for the caller.
     */
    private static String writeTmpFile(Activity act, InputStream stream) {
        try {
            String fn = getImageFileName(act, "image");
            File tf = new File(fn);
            OutputStream os = new FileOutputStream(tf);
            byte[] buf = new byte[16384];
            int c;
            while((c = stream.read(buf, 0, buf.length)) != -1) {
                os.write(buf, 0, c);
            }
            os.close();
            return fn;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every image source, whether picker, camera or emoji screen, ends here and is handed to the
     * Document singleton.
     */
    public static void loadUri(Uri uri, Activity act) {
        Document.getInstance().loadImage(uri, act);
    }

    /**
     * Dispatches a finished activity by request code. A result other than OK returns false without
     * reading the intent. The camera and emoji branches read shotFileName, so the launcher that
     * set it must have run first. Unknown request codes fall through and return true.
     */
    public static boolean onActivityResult(Activity act, int requestCode,
                                           int resultCode, Intent data) {
        if(resultCode != Activity.RESULT_OK) return false;
        if(requestCode == SELECT_PICTURE) {
            // When the result carries ClipData, every item in it is loaded and getData is not
            // consulted.
            ClipData clipData = data.getClipData();
            if(null != clipData) {
                return process(data, act, clipData);
            }
            Uri uri = data.getData();
            final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            try {
                act.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            } catch (Throwable e) {

            }
            loadUri(uri, act);
        }
        if(requestCode == SHOT_PICTURE) {
            // The captured file is first rewritten with its EXIF rotation applied, so the image
            // that is loaded is upright.
            removeExif(shotFileName);
            loadUri(Uri.fromFile(new File(shotFileName)), act);
        }
        if(requestCode == SELECT_EMOJI) {
            // Emoji output goes through the same rotate-then-load path as a camera shot, using the
            // path stored by loadEmoji.
            removeExif(shotFileName);
            loadUri(Uri.fromFile(new File(shotFileName)), act);
        }
        if(requestCode == SELECT_ZIP) {
            // The archive loader's own success flag becomes the return value.
            return loadZip(data.getData(), act);
        }
        return true;
    }

    private static boolean loadZip(Uri data, Activity act) {
        return Document.getInstance().loadZip(data, act);
    }

    /**
     * Path of the file that the camera or emoji screen writes into. camera and loadEmoji set it
     * before launching, and it is read when the result arrives. As a static field it lasts only as
     * long as the process.
     */
    static String shotFileName;

    /**
     * Starts the system camera, writing to a fresh cache file. A back or a front camera feature is
     * enough. A lookup that throws, NoSuchMethodError included, counts as no camera, and with
     * neither camera a toast is shown instead.
     */
    public static void camera(Activity act) {
        boolean isBack = false;
        try {
            isBack = act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch(Exception | NoSuchMethodError e) {
            isBack = false;
        }
        boolean isFront = false;
        try {
            isFront = act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } catch(Exception | NoSuchMethodError e) {
            isFront = false;
        }
        if(!(isFront || isBack)) {
            Toast.makeText(act, act.getString(R.string.cantcamera), Toast.LENGTH_LONG).show();
            return;
        }
        // Any failure from choosing the path to launching the camera is reported with the storage
        // toast.
        try {
            shotFileName = getShotFileName(act);
            File output = new File(shotFileName);
            // Removes any leftover file at this path, so the file read later holds only what the
            // camera writes.
            output.delete();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(act, output));
            act.startActivityForResult(intent, SHOT_PICTURE);
        } catch(Exception e) {
            Toast.makeText(act, act.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23 the file is shared as a content URI through FileProvider. Its authority is the
     * package name plus ".fileprovider" and must match the provider declared for the app. Older
     * releases get a plain file URI.
     */
    public static Uri getUriForFile(Activity act, File output) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", output);
        } else {
            return Uri.fromFile(output);
        }
    }

    /**
     * Yields shot.jpg in the cache directory, or shot (1).jpg and so on when earlier names are
     * taken.
     */
    private static String getShotFileName(Activity act) {
        return uniqueTmpFileName(act, "shot", ".jpg");
    }

    /**
     * Decodes an image URI into an upright ARGB_8888 bitmap, or returns null when the URI cannot
     * be opened or decoded. The URI is opened twice: once for the metadata reader, which reads
     * through the stream, and once for BitmapFactory.
     */
    static Bitmap decodeUri(Uri imageUri, Context act) {
        ContentResolver cr = act.getContentResolver();
        InputStream in;
        float rotation = 0.0f;
        try {
            in = cr.openInputStream(imageUri);
        } catch (Exception e) {
            return null;
        }
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(in);
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            // Only the 90, 180 and 270 degree orientation values map to a rotation; other or
            // missing orientations leave rotation at 0. Metadata errors are ignored, and the image
            // is then decoded unrotated.
            if(directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                else if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
            }
            in.close();
        } catch (Exception e) {

        }

        InputStream is;
        try {
            is = cr.openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (Exception e) {

        }
        if(bitmap == null) return null;
        // createBitmap with the rotation matrix sizes the result to the rotated bounds, so a
        // 4000x3000 image tagged ROTATE_90 becomes 3000x4000. If rotating throws, out-of-memory
        // included, the unrotated bitmap is kept.
        if(rotation != 0) {
            try {
                final Matrix matrix = new Matrix();
                matrix.postRotate(rotation, 0, 0);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = rotated;
            } catch(Exception e) {

            } catch(OutOfMemoryError e) {

            }
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Any other configuration is redrawn onto a new ARGB_8888 bitmap of the same size, so
        // callers get 32-bit pixels.
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap bm32 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm32);
            Paint p = new Paint();
            p.setAntiAlias(true);
            c.drawBitmap(bitmap, 0, 0, p);
            bitmap = bm32;
        }
        return bitmap;
    }

    /**
     * Returns a URI to an upright copy of the image. When the EXIF orientation calls for 90, 180
     * or 270 degrees, the pixels are rotated and saved as a quality-75 JPEG to a new cache file,
     * whose file URI is returned. With no rotation, or any failure while opening, decoding or
     * writing, the original URI comes back unchanged.
     */
    public static Uri removeExif(Uri imageUri, Activity act) {
        ContentResolver cr = act.getContentResolver();
        InputStream in;
        float rotation = 0.0f;
        try {
            in = cr.openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            return imageUri;
        }
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(in);
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if(directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                else if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
            }
            in.close();
        } catch (Exception e) {

        }
        // No rotation is needed, so re-encoding is skipped and the source stays as it is.
        if(rotation == 0) return imageUri;

        InputStream is;
        try {
            is = cr.openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            return imageUri;
        }
        String fn = getShotFileName(act);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotation, 0, 0);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            OutputStream out = new FileOutputStream(new File(fn));
            rotated.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.close();
        } catch(Exception e) {
            return imageUri;
        } catch(OutOfMemoryError e) {
            return imageUri;
        }
        try {
            is.close();
        } catch (Exception e) {

        }
        return Uri.fromFile(new File(fn));
    }

    /**
     * Rotates a local image file in place according to its EXIF orientation, reading the tag
     * through the platform ExifInterface. When no rotation applies or decoding fails, the file is
     * left untouched; errors while writing are ignored.
     */
    private static void removeExif(String fileName) {
        float rotation = 0.0f;
        try {
            ExifInterface exif = new ExifInterface(fileName);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
        } catch (Exception e) {

        }
        if(rotation == 0) return;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(fileName);
        if(bitmap == null) {
            return;
        }
        try {
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotation, 0, 0);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            // The re-encode from Bitmap.compress carries no EXIF orientation, so the rewritten
            // file reads as rotation 0 and decodeUri does not turn it again.
            OutputStream out = new FileOutputStream(new File(fileName));
            rotated.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.close();
        } catch(Exception e) {

        } catch(OutOfMemoryError e) {

        }
    }

    /**
     * Created lazily by beep; the callback that beep posts releases and clears it 200 ms later.
     */
    static ToneGenerator toneGenerator;

    /**
     * Plays a 200 ms DTMF tone on the notification stream at volume 30 of 100, then releases the
     * generator on the main thread after the same delay. Exceptions, for example when the
     * generator cannot be created, are swallowed.
     */
    static void beep() {
        try {
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 30);
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 200);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (toneGenerator != null) {
                        toneGenerator.release();
                        toneGenerator = null;
                    }
                }
            }, 200);
        } catch(Exception e) {}
    }

    /**
     * Vibrates for 100 ms. API 26 and later use a one-shot VibrationEffect at default amplitude;
     * older releases use the deprecated duration overload.
     */
    static void vibrate(Activity act) {
        Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //noinspection deprecation
            v.vibrate(100);
        }
    }

    /**
     * Deletes depth first: children go before their directory because File.delete does not remove
     * a non-empty directory. Failures are not reported.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }
    public static void postLoad(Uri uri, Activity act) {
    }

    /**
     * Returns a free path in the app-named folder under public Documents. Example: title "Pic",
     * ext ".zip", with Pic.zip and Pic (1).zip present: the loop tries Pic (1), then Pic (2), and
     * returns .../Pic (2).zip. The mkdirs result is not checked.
     */
    public static String uniqueDocFileName(Activity act, String title, String ext) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), act.getString(R.string.app_name));
        file.mkdirs();
        String p = file.getPath();
        String fn = title;
        int cnt = 1;
        while (new File(p + "/" + fn + ext).exists()) {
            fn = title + " (" + Integer.toString(cnt) + ")";
            cnt++;
        }
        return p + "/" + fn + ext;
    }

    /**
     * Same numbering scheme as uniqueDocFileName, in the app-named folder under public Pictures.
     */
    public static String uniqueImageFileName(Activity act, String title, String ext) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), act.getString(R.string.app_name));
        file.mkdirs();
        String p = file.getPath();
        String fn = title;
        int cnt = 1;
        while (new File(p + "/" + fn + ext).exists()) {
            fn = title + " (" + Integer.toString(cnt) + ")";
            cnt++;
        }
        return p + "/" + fn + ext;
    }

    /**
     * Same numbering scheme inside the external cache directory. Nothing is created at the
     * returned path, so the name is free only at the moment it is checked.
     */
    public static String uniqueTmpFileName(Activity act, String title, String ext) {
        File file = getCacheDir(act);
        file.mkdirs();
        String p = file.getPath();
        String fn = title;
        int cnt = 1;
        while (new File(p + "/" + fn + ext).exists()) {
            fn = title + " (" + Integer.toString(cnt) + ")";
            cnt++;
        }
        return p + "/" + fn + ext;
    }
    /**
     * Adds every regular file under dir to the stream, recursing into subdirectories, with entry
     * names relative to originalFile. Example: originalFile /d/work and file /d/work/img/a.png
     * give the entry img/a.png. Directories get no entries of their own, so empty ones are not
     * stored. The caller must finish and close the stream.
     */
    public static void zip(File dir, File originalFile, ZipOutputStream stream) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        byte[] data = new byte[8192];
        for (File file : files) {
            if (!file.isDirectory()) {
                FileInputStream fi = new FileInputStream(file);
                // putNextEntry closes the previous entry, so no closeEntry is needed between
                // files.
                stream.putNextEntry(new ZipEntry(file.getPath().substring(originalFile.getPath().length() + 1)));
                int count;
                while (-1 != (count = fi.read(data)))
                    stream.write(data, 0, count);
                fi.close();
            } else {
                zip(file, originalFile, stream);
            }
        }
    }

    /**
     * Extracts every entry under location, creating directories as needed. At the first entry
     * whose canonical path falls outside location, extraction stops without an error and the
     * stream is closed; entries before it stay extracted. An IOException while writing a file
     * closes the stream and is rethrown.
     */
    public static void unzip(InputStream zip, File location) throws IOException {
        int size;
        byte[] buffer = new byte[8192];
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zip));
        ZipEntry ze = null;
        while ((ze = zin.getNextEntry()) != null) {
            File file = new File(location, ze.getName());
            String canonicalPath = file.getCanonicalPath();
            // stop on entries that would land outside the target directory
            if (!canonicalPath.startsWith(location.getCanonicalPath() + File.separator)) {
                zin.close();
                return;
            }
            if (ze.isDirectory()) {
                file.mkdirs();
            } else {
                if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
                try (BufferedOutputStream bufferOutputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this copies exactly one entry's data.
                    while (-1 != (size = zin.read(buffer)))
                        bufferOutputStream.write(buffer, 0, size);
                } catch (IOException e) {
                    zin.close();
                    throw e;
                }
            }
        }
        zin.close();
    }

    /**
     * Lists entry names in archive order without extracting anything, then closes the stream.
     */
    public static ArrayList<String> unzipTest(InputStream zip) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zip));
        ArrayList<String> items = new ArrayList<>();
        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null)
            items.add(ze.getName());
        zin.close();
        return items;
    }

    /**
     * Copies src into dst in 1 KB chunks. Any exception is swallowed, so the method reports
     * nothing about success.
     */
    public static void copy(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            in.close();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the file into the given stream and then closes that stream as well, so the caller
     * must not write to it afterwards. Errors are swallowed.
     */
    public static void copy(File src, OutputStream out) {
        try {
            InputStream in = new FileInputStream(src);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            in.close();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drains the stream into dst ten times, pausing one second after each pass, about ten seconds
     * in all, so data that arrives during the pauses is copied too. The input stream is not closed
     * here, and errors are swallowed.
     */
    public static void copy(InputStream in, File dst) {
        try {
            OutputStream out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            for(int i = 0; i < 10; i++) {
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                Thread.sleep(1000);
            }
            out.close();
        } catch (Exception e) {
        }
    }


    /**
     * Support address shown in the about dialog and used as the mailto recipient.
     */
    private static final String SUPPORT_MAIL = "support@paintapp.example";
    /**
     * Shows an untitled about dialog with the version as "v." plus the version name, or "v.???"
     * when package info cannot be read. The free-license line is hidden, and tapping the address
     * opens the mail chooser.
     */
    public static void about(final Activity act) {
        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about);
        TextView tv = dialog.findViewById(R.id.version);
        TextView ftv = dialog.findViewById(R.id.free_license);
        ftv.setVisibility(View.GONE);
        String ver = "???";
        try {
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_META_DATA);
            ver = pInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
        }
        tv.setText("v." + ver);
        TextView mail = dialog.findViewById(R.id.email);
        mail.setText(SUPPORT_MAIL);
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mailToSupport(act);
            }
        });
        dialog.show();
    }

    /**
     * Opens a mail chooser with a mailto URI whose address and subject are URI-encoded. The
     * subject is the app name plus the version, such as "<app name> v.2.1", with "???" when the
     * version cannot be read.
     */
    public static void mailToSupport(Activity act) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String ver = "???";
        try {
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_META_DATA);
            ver = pInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
        }
        String subject = act.getText(R.string.app_name) + " v." + ver;
        String encodeMail = Uri.encode(SUPPORT_MAIL);
        String encodeSubject = Uri.encode(subject);
        intent.setData(Uri.parse("mailto:" + encodeMail + "?subject=" + encodeSubject));
        act.startActivity(Intent.createChooser(intent, act.getText(R.string.support)));
    }
    /**
     * Launches the in-app emoji screen with the same fresh-cache-file contract as camera: the
     * output URI goes in EXTRA_OUTPUT, and shotFileName holds the path until the SELECT_EMOJI
     * result is handled.
     */
    static void loadEmoji(Activity act) {
        shotFileName = getShotFileName(act);
        File output = new File(shotFileName);
        output.delete();
        Intent intent = new Intent(act, EmojiActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(act, output));
        act.startActivityForResult(intent, SELECT_EMOJI);
    }
}

/*
 * Covers the logo on the creation form. The image can come from a gallery content provider once
 * storage permission is granted, or from the camera; it is checked in the scaled preview and in
 * the image sent with the create request, and deleting it before sending is checked too.
 * GalleryProvider serves one PNG file for any Uri. takePhoto acts as the camera app by writing a
 * JPEG to the output Uri the screen passed. preview asserts that the preview row is visible and
 * returns the bitmap it holds.
 */
package ru.talvovan.metaltorg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import ru.talvovan.stubs.TalvovanServerStub;

@RunWith(RobolectricTestRunner.class)
public class LogoTest extends CommunityTestSupport {

    /** A gallery: serves one PNG file under its MIME type. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Set by a test before the provider is registered; every Uri opens this same file.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports image/png, which is the type a ContentResolver lookup returns
            // here.
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    private void writeImage(File file, int w, int h, Bitmap.CompressFormat format) throws IOException {
        // A bitmap of one solid color at the given size, compressed at quality 90; PNG ignores the
        // quality.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(format, 90, out);
        }
    }

    /**
     * Opens the logo popup and calls its click listener with the chosen menu item, as a tap on
     * that item would.
     */
    private void chooseFromMenu(CreateTalvovanCommunityActivity activity, int itemId) {
        click(activity, R.id.talvovanCreateCommunityLogoLoadText);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Picks the camera from the menu; the camera app writes a JPEG to the file it was given. */
    private ShadowActivity.IntentForResult takePhoto(CreateTalvovanCommunityActivity activity, int w, int h) throws IOException {
        chooseFromMenu(activity, R.id.action_camera_attach);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The capture intent carries a file Uri in EXTRA_OUTPUT, and its path is where the photo
        // has to be written.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(output.getPath()), w, h, Bitmap.CompressFormat.JPEG);
        // The result carries no data intent, so the photo exists only in the file written above.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return capture;
    }

    private Bitmap preview(CreateTalvovanCommunityActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.talvovanCreateCommunityLogoPreviewImg)).getDrawable()).getBitmap();
    }

    @Test
    public void galleryPngIsPreviewedAndUploadedAsPng() throws IOException {
        GalleryProvider.image = File.createTempFile("logo", ".png");
        // 2000x1000 is larger than both the preview and the upload sizes, so both are scaled down.
        writeImage(GalleryProvider.image, 2000, 1000, Bitmap.CompressFormat.PNG);
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        CreateTalvovanCommunityActivity activity = openScreen();
        click(activity, R.id.talvovanCreateCommnunityNewTypeText);

        chooseFromMenu(activity, R.id.action_gallery_attach);
        // Choosing the gallery first asks for storage permission with request code 20. Granting it
        // and reporting the result is what starts the chooser.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(20, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The image chooser is started with request code 50.
        assertEquals(50, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/7")));
        Bitmap shown = preview(activity);
        // The preview fits 1024 on the long side and keeps the 2:1 ratio, so 2000x1000 is shown as
        // 1024x512.
        assertEquals(1024, shown.getWidth());
        assertEquals(512, shown.getHeight());

        type(activity, R.id.talvovanCreateCommunityNameEditText, "Клуб");
        click(activity, R.id.talvovanCreateCommunityOkText);
        runTasks();
        TalvovanServerStub.Community community = server.communities.get(activity.currentCommunityId);
        assertEquals("image/png", community.photoContentType);
        // The upload keeps the picked PNG format, which the first four bytes, the PNG signature,
        // show.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(community.photo, 4));
        Bitmap sent = BitmapFactory.decodeByteArray(community.photo, 0, community.photo.length);
        // The upload uses a larger limit than the preview, 1600 on the long side, so 2000x1000 is
        // sent as 1600x800.
        assertEquals(1600, sent.getWidth());
        assertEquals(800, sent.getHeight());
        assertTrue(community.photoId > 0);
    }

    @Test
    public void cameraResultIsPreviewedAndACancelledPickKeepsIt() throws IOException {
        CreateTalvovanCommunityActivity activity = openScreen();
        click(activity, R.id.talvovanCreateCommnunityNewTypeText);

        ShadowActivity.IntentForResult capture = takePhoto(activity, 800, 600);
        // The camera is started with request code 5556.
        assertEquals(5556, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // 800x600 is within the preview limit, so it is shown at its own width.
        assertEquals(800, preview(activity).getWidth());

        // A cancelled gallery result (request code 50) leaves the camera photo in place.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertEquals(800, preview(activity).getWidth());
    }

    @Test
    public void deletedLogoIsNotSent() throws IOException {
        CreateTalvovanCommunityActivity activity = openScreen();
        click(activity, R.id.talvovanCreateCommnunityNewTypeText);
        takePhoto(activity, 300, 200);
        preview(activity);

        // Deleting hides the preview and brings back the load text.
        click(activity, R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        assertEquals(View.GONE, activity.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.talvovanCreateCommunityLogoLoadText).getVisibility());

        TalvovanServerStub.Community community = create(activity, "Клуб");
        // The community is created after the delete and carries no photo.
        assertNull(community.photo);
    }
}

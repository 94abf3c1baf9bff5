/*
 * Tests the two scanning screens. The scanner tests open the scanner nav, decode the attendee's QR
 * image with ZXing, swipe the pager to the camera page and feed a code to the camera fragment's
 * private listener from a background thread, then wait for the result bottom sheet. Another
 * scanner test builds a result sheet from serialized arguments and expects it to go away. The scan
 * nav tests check the no-camera dialog and, with the camera feature set, call the private scan
 * callback through reflection and expect a list nav titled with the code. Background threads are
 * joined before the main looper is advanced, so their calls have returned before the UI is polled.
 */
package com.prirero.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.fragments.ScanNavFragment;
import com.prirero.android.fragments.ScannerNavFragment;
import com.prirero.android.fragments.scanner.ScannerCameraFragment;
import com.prirero.android.fragments.scanner.ScannerQrFragment;
import com.prirero.android.fragments.scanner.ScanResult;
import com.prirero.android.fragments.scanner.ScannerBottomSheet;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.PrireRoApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.time.Duration;

/** scanner_nav (the attendee's own QR, scanning on the scanner page, a scanned code's result card) and scan_nav (a scanned code runs the sample nav's Scan events). */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    /**
     * JUnit runs this after every test, passing or failing, so NavApp.finish is always reached.
     */
    @After
    public void closeApp() {
        NavApp.finish();
    }

    @Test
    public void scannerShowsTheAttendeesOwnQrAndAScannedCodesResultCard() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        NavApp.tapMenu(activity, "Scanner");
        ScannerNavFragment scanner = (ScannerNavFragment) NavApp.awaitTop(activity, "nav_scanner");

        // The QR tab shows the attendee's own code.
        ScannerQrFragment qr = NavApp.await("qr page", () -> first(scanner, ScannerQrFragment.class));
        // The QR is drawn asynchronously, so the wait yields null until the fragment has a view
        // and its image holds a RoundedDrawable, whose source bitmap is then decoded.
        ImageView qrImage = NavApp.await("qr image", () -> {
            ImageView v = qr.getView() == null ? null : qr.getView().findViewById(R.id.qrContainer);
            return v != null && v.getDrawable() instanceof RoundedDrawable ? v : null;
        });
        // The decoded payload must be the attendee's code; if the bitmap holds no readable QR,
        // ZXing's reader throws and the test fails.
        assertEquals("ABC123456", decode(((RoundedDrawable) qrImage.getDrawable()).getSourceBitmap()));

        // On the QR page nothing is scanned; on the scanner page the camera's codes are taken.
        ScannerCameraFragment camera = NavApp.await("camera", () -> first(scanner, ScannerCameraFragment.class));
        // The tabs read on the camera's frame drawn under them.
        assertTrue(NavApp.readable(NavApp.await("tab", () -> NavApp.label(scanner.getView().findViewById(R.id.tabs), "My code"))));
        // The listener is not public, so it is read by reflection through MediaApp.field, which
        // also searches superclasses.
        ScannerCameraFragment.ScannerListener listener = (ScannerCameraFragment.ScannerListener) MediaApp.field(camera, "listener");
        // While the pager is on its first page, the QR page, shouldScan is false.
        assertFalse(listener.shouldScan());
        // The scanner page runs an endless scan-line animation: frames are drawn only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Page 1 is the camera page; swipeTo returns only after the pager has settled there.
        swipeTo(scanner.getView().findViewById(R.id.pager), 1, listener);
        assertTrue(listener.shouldScan());

        // A code decoded by the camera's frame task (a background thread) runs the scan script; its result card shows.
        Thread frame = new Thread(() -> listener.onCodeScanned("ABC654321"));
        // The call comes from a separate thread, as the camera's frame task makes it; join waits
        // for it to return before the main looper is driven.
        frame.start();
        frame.join();
        NavApp.await("result card", () -> {
            // With the choreographer paused, each poll advances the main looper clock by 100 ms so
            // that posted work and animation frames run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("ScannerDialogBottomSheet");
            return sheet != null && sheet.getView() != null && NavApp.shows(sheet.getView(), "Scanned ABC654321");
        });
        assertFalse("scanning goes on under the result card", listener.shouldScan());
    }

    @Test
    public void scanNavWithoutACameraSaysSo() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        // Unlike the last test, this one does not set the camera feature, so opening the scan nav
        // is expected to show the dialog tagged nocamera.
        NavApp.run("prirero://opennav?{\"_id\":\"nav_scan\"}");
        androidx.fragment.app.DialogFragment dialog = NavApp.await("no-camera dialog", () ->
                (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("nocamera"));
        // The fragment creates its Dialog later, so the wait yields null until then, and
        // afterwards the window's decor view holding the title and message.
        View shown = NavApp.await("dialog shown", () -> dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView());
        assertTrue(NavApp.shows(shown, "Camera required"));
        assertTrue(NavApp.shows(shown, "Scanning needs access to the camera."));
    }

    @Test
    public void aScannedCodeRunsTheNavsScanEvents() throws Exception {
        // Set on the application's package manager before start, so the scan nav finds a camera
        // this time.
        shadowOf(PrireRoApplication.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        PrireRoActivity activity = MediaApp.start();
        NavApp.tapMenu(activity, "Scan (web)");
        ScanNavFragment scan = (ScanNavFragment) NavApp.awaitTop(activity, "nav_scan");

        Object callback = MediaApp.field(scan, "qrCodeReaderCallback");
        // runScanEventsOnNewCode is looked up on the callback's own class with a String parameter
        // and made accessible, since the test cannot call it directly.
        Method decoded = callback.getClass().getDeclaredMethod("runScanEventsOnNewCode", String.class);
        decoded.setAccessible(true);
        // Called by the frame task's background thread, as the camera's frames are.
        Thread frame = new Thread(() -> {
            try {
                // The code is passed with spaces around it; the title asserted below has none, so
                // the spaces are expected to be trimmed on the way.
                decoded.invoke(callback, " ABC654321 ");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        frame.start();
        frame.join();
        // The sample's scan event opens the attendee list, titled with the code.
        Fragment list = NavApp.awaitTop(activity, "nav_list");
        // The list's nav doc title is the scan event's text followed by the code.
        assertEquals("Code ABC654321", ((com.prirero.android.fragments.NavFragment<?, ?>) list).getNavDoc().getTitle());
    }

    /** A result sheet restored after the process ended, its result read back from its arguments, does not crash the app. */
    @Test
    public void aResultSheetRestoredFromItsArgumentsDoesNotCrash() throws Exception {
        PrireRoActivity activity = MediaApp.start();
        NavApp.tapMenu(activity, "Scanner");
        ScannerNavFragment scanner = (ScannerNavFragment) NavApp.awaitTop(activity, "nav_scanner");
        // A ScanResult parsed from JSON, holding a card header with one text element.
        ScanResult result = com.prirero.android.utils.ObjectMapperFactory.getObjectMapper().readValue("{\"header\": {\"block_type\": \"block_card\","
                + " \"id\": \"scan_result\", \"data\": {\"content\": {\"elements\": [{\"type\": \"text\", \"config\": {\"text\": \"Scanned\"}}]}}}}", ScanResult.class);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // A round trip through Java serialization hands the sheet a copy, as a restored process
        // finds in its arguments; it also requires ScanResult to be Serializable.
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(result);
        }
        android.os.Bundle arguments = new android.os.Bundle();
        arguments.putSerializable(ScannerBottomSheet.EXTRA_SCAN_RESULT, (ScanResult) new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject());
        ScannerBottomSheet sheet = new ScannerBottomSheet();
        sheet.setArguments(arguments);
        sheet.setTargetFragment(scanner, 0);
        sheet.show(activity.getSupportFragmentManager(), "restored");
        // Passes once the fragment tagged restored is gone; an exception while showing it would
        // fail the test instead.
        NavApp.await("restored sheet closed", () -> activity.getSupportFragmentManager().findFragmentByTag("restored") == null);
    }

    /** A swipe that settles on the page, as the user's does. */
    private static void swipeTo(ViewPager pager, int page, ScannerCameraFragment.ScannerListener listener) {
        // Passing true animates the move as a swipe does, which is why the wait below drives the
        // scroll.
        pager.setCurrentItem(page, true);
        NavApp.await("page settled", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // computeScroll advances the pager's scroller. It has settled when scrollX equals page
            // times width: for page 1 on a 1080-pixel-wide pager, that is 1080.
            pager.computeScroll();
            return pager.getCurrentItem() == page && pager.getScrollX() == page * pager.getWidth() && listener.shouldScan();
        });
    }

    private static <T extends Fragment> T first(Fragment parent, Class<T> type) {
        // A fragment that is not attached has no usable child manager, so null is returned and the
        // wait retries.
        if (!parent.isAdded()) {
            return null;
        }
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            // Children without a view yet are skipped, so callers get a fragment whose views they
            // can read.
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // One int per pixel, stored row by row with the bitmap width as stride; a 200 by 200 image
        // gives 40000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The luminance source is turned into black and white by HybridBinarizer before
        // QRCodeReader decodes it and returns the payload text.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}

package com.prirero.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.pdf.liveslides.LiveSlidesFragment;
import com.prirero.android.pdf.showpdf.ShowPdfFragment;
import com.prirero.android.utils.ObjectMapperFactory;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.ui.PdfFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** document_nav: the event's PDF opens from the node; the sample's guide keeps the attendee's annotations, its live keynote slides follow the presenter. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    static final String DB = System.getProperty("prirero.ds.url").replace("/api/v1/", "/node") + "/dbnode-ev-demo2026/";
    static final String SLIDES = DB + "document-slides/slides.pdf";

    @After
    public void finish() {
        NavApp.finish();
    }

    /** A document nav of a file on the node. */
    static Map<String, Object> nav(String id, String location) throws Exception {
        return NavApp.doc("{'_id':'" + id + "','fp_type':'nav','navtype':'document_nav','title':'Keynote slides','doc_location':'" + location + "'}");
    }

    /** The app on the sample event with the navs, holding the node's auth key as after an activation. */
    @SafeVarargs
    static PrireRoActivity start(Map<String, Object>... navs) throws Exception {
        PrireRoActivity activity = MediaApp.start(navs);
        NavApp.useNodeAuthKey();
        return activity;
    }

    static Object field(Object owner, String name) {
        try {
            return MediaApp.field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the nav as a row or menu item does; the viewer once its document is loaded. */
    static PdfFragment open(PrireRoActivity activity, String id) {
        NavApp.run("prirero://opennav?{\"_id\":\"" + id + "\"}");
        return loaded(activity);
    }

    /** Taps the menu row; the viewer once its document is loaded. */
    static PdfFragment openFromMenu(PrireRoActivity activity, String row) {
        NavApp.tapMenu(activity, row);
        return loaded(activity);
    }

    static PdfFragment loaded(PrireRoActivity activity) {
        PdfFragment pdf = (PdfFragment) NavApp.awaitTop(activity, "pdf_fragment");
        NavApp.await("document loaded", pdf::getDocument);
        return pdf;
    }

    @Test
    public void documentOpensFromTheNodeAndShowsItsPages() throws Exception {
        PrireRoActivity activity = start(nav("nav_doc", SLIDES));
        PdfFragment pdf = open(activity, "nav_doc");
        assertTrue(pdf instanceof ShowPdfFragment);
        assertEquals(3, pdf.getDocument().getPageCount());
        assertEquals("Keynote slides", activity.getSupportActionBar().getTitle());
        // The page bar holds a button per page; one moves the viewer to its page.
        NavApp.find(pdf.getView(), "3").performClick();
        assertEquals(2, pdf.getPageIndex());
    }

    /** A document that fails to load (missing on the node) is reported, and the next one still opens. */
    @Test
    public void aFailedLoadIsReportedAndDoesNotBlockTheNextDocument() throws Exception {
        PrireRoActivity activity = start(nav("nav_doc_missing", DB + "document-slides/missing.pdf"), nav("nav_doc", SLIDES));
        NavApp.run("prirero://opennav?{\"_id\":\"nav_doc_missing\"}");
        NavApp.await("failure shown", () -> "Unable to load the document".equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        NavApp.idle();
        assertTrue(open(activity, "nav_doc") instanceof ShowPdfFragment);
    }

    /** A load that ends while the app is in the background (its state saved) leaves no loader over the screen on return. */
    @Test
    public void aLoadEndingInTheBackgroundLeavesNoLoaderOnReturn() throws Exception {
        PrireRoActivity activity = start(nav("nav_doc_missing", DB + "document-slides/missing.pdf"), nav("nav_doc", SLIDES));
        ActivityController<PrireRoActivity> app = ReflectionHelpers.getStaticField(NavApp.class, "started");
        NavEventsUtils.runAction("prirero://opennav?{\"_id\":\"nav_doc_missing\"}");
        // One main-looper task at a time until the loader is up, so its answer can't be run in the same round.
        long end = System.currentTimeMillis() + 60000;
        while (activity.getSupportFragmentManager().findFragmentByTag("load_pdf") == null) {
            assertTrue("no loader", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        // The fetch ends; its answer waits on the main looper, which runs again once the app is in the background.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadManager.getParallelExecutor();
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            Thread.sleep(20);
        }
        app.pause().saveInstanceState(new Bundle()).stop();
        NavApp.await("failure shown", () -> "Unable to load the document".equals(ShadowToast.getTextOfLatestToast()));
        app.restart().resume();
        NavApp.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("load_pdf"));
        assertTrue(open(activity, "nav_doc") instanceof ShowPdfFragment);
    }

    /** The menu's event guide: the attendee's own annotations. */
    @Test
    public void annotationsAreSavedToTheEventAndShownAgainOnReopening() throws Exception {
        PrireRoActivity activity = start();
        PdfFragment pdf = openFromMenu(activity, "Event guide (PDF)");
        Object presenter = field(pdf, "userActionsListener");
        NavApp.await("stored annotations looked up", () -> field(presenter, "annotationsDocument"));

        // Edit, then a note and a highlight drawn on the page (the PDF SDK's tools add them to the document).
        activity.findViewById(R.id.annotateButton).performClick();
        pdf.getDocument().getAnnotationProvider().addAnnotationToPage(
                new NoteAnnotation(0, new RectF(100, 150, 132, 118), "Ask about pricing", "Comment"));
        HighlightAnnotation highlight = new HighlightAnnotation(0, Collections.singletonList(new RectF(40, 80, 160, 100)));
        highlight.setContents("Roadmap 2026");
        pdf.getDocument().getAnnotationProvider().addAnnotationToPage(highlight);
        activity.onBackPressed(); // closes the editing tools
        activity.onBackPressed(); // leaves the document, which saves it
        NavApp.idle();

        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        Map<?, ?> stored = NavApp.await("annotations saved", () -> NavApp.get(db, "annotations-guide-p1"));
        assertEquals("note", stored.get("fp_type"));
        assertEquals("document-guide", stored.get("parent_doc_id"));
        assertEquals(2, ((List<?>) stored.get("annotations")).size());

        PdfFragment again = openFromMenu(activity, "Event guide (PDF)");
        List<Annotation> shown = NavApp.await("annotations shown", () -> {
            List<Annotation> page = again.getAnnotations(0);
            return page.size() == 2 ? page : null;
        });
        NoteAnnotation note = (NoteAnnotation) (shown.get(0) instanceof NoteAnnotation ? shown.get(0) : shown.get(1));
        HighlightAnnotation marked = (HighlightAnnotation) (shown.get(0) instanceof HighlightAnnotation ? shown.get(0) : shown.get(1));
        assertEquals("Ask about pricing", note.getContents());
        assertEquals(100, note.getBoundingBox().left, 0.01);
        assertEquals(150, note.getBoundingBox().top, 0.01);
        assertEquals(Collections.singletonList(new RectF(40, 80, 160, 100)), marked.getRects());
        assertEquals("Roadmap 2026", marked.getContents());
    }

    /** The presenter's console: the sample's keynote slide session doc of the node, as the stand-in's slide route reads it. */
    static void present(int slide) throws Exception {
        String key = PrireRoApplication.getInstance().getActiveEvent().getServerAuthKey();
        OkHttpClient http = new OkHttpClient();
        Map<String, Object> session = MediaApp.doc("_id", "slidesession-keynote", "mode", "slide", "slideindex", slide);
        try (Response old = http.newCall(new Request.Builder().url(DB + "slidesession-keynote").header("X-Auth-Key", key).build()).execute()) {
            if (old.isSuccessful()) {
                session.put("_rev", ObjectMapperFactory.getObjectMapper().readValue(old.body().string(), Map.class).get("_rev"));
            }
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), ObjectMapperFactory.getObjectMapper().writeValueAsBytes(session));
        try (Response put = http.newCall(new Request.Builder().url(DB + "slidesession-keynote").header("X-Auth-Key", key).put(body).build()).execute()) {
            assertTrue(put.toString(), put.isSuccessful());
        }
    }

    @Test
    public void liveSlidesFollowThePresentersPage() throws Exception {
        PrireRoActivity activity = start();
        present(1);
        PdfFragment pdf = openFromMenu(activity, "Keynote slides (live)");
        assertTrue(pdf instanceof LiveSlidesFragment);
        present(2);
        NavApp.await("slide 2 shown", () -> pdf.getPageIndex() == 1);
        present(3);
        NavApp.await("slide 3 shown", () -> pdf.getPageIndex() == 2);
        present(2);
        NavApp.await("slide 2 shown again", () -> pdf.getPageIndex() == 1);
        // A reader may not go ahead of the presenter.
        pdf.setPageIndex(2, true);
        assertEquals(1, pdf.getPageIndex());
    }

    @Test
    public void liveSlidesHearWhenTextIsSelectedOnASlide() throws Exception {
        PrireRoActivity activity = start();
        present(1);
        PdfFragment pdf = openFromMenu(activity, "Keynote slides (live)");
        // Selecting text hides the slides' toolbar and shows the selection's own, so the presenter listens for it.
        assertTrue(((List<?>) field(pdf, "textSelectionListeners")).contains(field(pdf, "userActionsListener")));
    }
}

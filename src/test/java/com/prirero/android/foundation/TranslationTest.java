package com.prirero.android.foundation;

import static org.junit.Assert.assertEquals;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.TrHelper_Factory;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.TrHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundled translations (assets/translations.json) behind TrHelper. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

    @Test
    public void bundledTranslationLookedUp() {
        Foundation.startApp();
        TrHelper tr = TrHelper.getInstance();
        assertEquals("Remove account", tr.find("account.deletion.title"));
        assertEquals("Remove account", tr.findBundled("account.deletion.title"));
    }

    @Test
    public void missingKeysComeBackAsTheKey() {
        Foundation.startApp();
        TrHelper tr = TrHelper.getInstance();
        assertEquals("account.deletion.nothing", tr.find("account.deletion.nothing"));
        // a path that ends on a section of translations, not on a text
        assertEquals("account.deletion", tr.find("account.deletion"));
        assertEquals("", tr.find(""));
    }

    @Test
    public void translationsReadyFromTheApplicationsStart() {
        // A new process: no TrHelper yet until the application's onCreate.
        TrHelper.instance = null;
        try {
            PrireRoApplication.getInstance().onCreate();
            // The landing page reads TrHelper.instance; the event list gets its own from the app's component.
            assertEquals("Remove account", TrHelper.instance.findBundled("account.deletion.title"));
            assertEquals("Remove account", TrHelper_Factory.create().get().findBundled("account.deletion.title"));
        } finally {
            TrHelper.getInstance();
        }
    }
}

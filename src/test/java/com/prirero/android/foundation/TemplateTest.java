package com.prirero.android.foundation;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.DoNotRenderValues;
import com.prirero.android.utils.RenderValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/** Mustache rendering (MustacheHelper) with the values of the active event (RenderValues). */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    @After
    public void forgetTheEvent() {
        RenderValues.clearGlobalMappingsAndActivatedPersonExtension();
    }

    @Test
    public void templateRenderedWithTheActiveEventsValues() {
        Foundation.startApp();
        PrireRoApplication.getInstance().setActiveEvent(Foundation.event("tpl-event", "p-7"));
        RenderValues.addGlobalMappings();

        assertEquals("tpl-event/p-7 Hello Alex!",
                MustacheHelper.execute("{{eid}}/{{pid}} Hello {{name}}{{unknown}}!", "name", "Alex"));
    }

    @Test
    public void valuesMapsAndBrokenTemplates() {
        Foundation.startApp();
        RenderValues.addGlobalMapping("eid", "global");
        // values given to the instance win over the global ones
        assertEquals("mine", MustacheHelper.execute("{{eid}}", new RenderValues(ImmutableMap.of("eid", "mine"))));
        // keys and nested values of a map are rendered, numbers become text
        Map<String, Object> rendered = MustacheHelper.renderMap(
                ImmutableMap.of("{{eid}}-url", ImmutableMap.of("list", Arrays.asList("/{{eid}}", 3))), new RenderValues());
        assertEquals(ImmutableMap.of("global-url", ImmutableMap.of("list", Arrays.asList("/global", "3"))), rendered);
        // a template that does not compile gives empty text; DoNotRenderValues keeps it as written
        assertEquals("", MustacheHelper.execute("{{#open}} never closed", new RenderValues()));
        assertEquals("{{eid}}", MustacheHelper.execute("{{eid}}", DoNotRenderValues.instance));
    }
}

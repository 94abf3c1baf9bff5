package com.prirero.android.appscripts.core.context;

import com.prirero.android.helpers.MustacheHelper;

/**
 * Mustache templates for app scripts: ctx.event.mustache.render(template, values).
 */
public class AsMustache extends JsAwareObject {

    private static final long serialVersionUID = 4015373960442306711L;

    /**
     * Renders the template with the given values (a map); a null template renders to null.
     */
    public String render(String template, Object values) {
        if (template == null) {
            return null;
        }
        return MustacheHelper.execute(template, isNullOrUndefined(values) ? null : values);
    }
}

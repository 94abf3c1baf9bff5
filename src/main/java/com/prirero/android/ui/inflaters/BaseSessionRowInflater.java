/*
 * Binds agenda session rows with the base row behavior, except that theme directives use the
 * document's session-specific row override. The session type is derived each time from the render
 * type passed to init.
 */
package com.prirero.android.ui.inflaters;

import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.ui.inflaters.rowinfo.BaseSessionRowInfo;

public class BaseSessionRowInflater<H extends BaseSessionRowInflater.BaseSessionRowViewHolder, I extends BaseSessionRowInfo> extends BaseRowInflater<H, I> {

    protected SessionsNavFragment.SessionType getSessionType(String agendaRowType) {
        // Maps an agenda row type string to a session type, independent of the render type.
        return SessionsNavFragment.SessionType.fromString(agendaRowType);
    }

    @Override
    protected JsonNode getRowDirectives() {
        return getThemeHelper().getEventTheme()
                               .getRow(getRowRenderType(), getNavThemeDirectives(), getNavDoc().getSessionRowThemeOverride(
                                       getSessionType())
                               );
    }

    public SessionsNavFragment.SessionType getSessionType() {
        // Requires init to have stored a render type.
        return SessionsNavFragment.SessionType.fromRowRenderType(getRowRenderType());
    }

    public static class BaseSessionRowViewHolder extends BaseRowViewHolder {
        public BaseSessionRowViewHolder(View view) {
            super(view);
        }
    }
}

// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;

import java.util.ArrayList;
import java.util.List;

/** How a PdfFragment shows a document. Built with {@link Builder}. */
public class PdfConfiguration implements Parcelable {
    private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
    private boolean restoreLastViewedPage = true;
    private boolean zoomOutBounce = true;
    private PageLayoutMode layoutMode = PageLayoutMode.AUTO;
    private PageFitMode fitMode = PageFitMode.FIT_TO_WIDTH;
    private List<AnnotationType> editableAnnotationTypes = new ArrayList<>();

    public PageScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    public boolean isRestoreLastViewedPage() {
        return restoreLastViewedPage;
    }

    public PageLayoutMode getLayoutMode() {
        return layoutMode;
    }

    public PageFitMode getFitMode() {
        return fitMode;
    }

    public List<AnnotationType> getEditableAnnotationTypes() {
        return editableAnnotationTypes;
    }

    public static class Builder {
        private final PdfConfiguration configuration = new PdfConfiguration();

        public Builder scrollDirection(PageScrollDirection direction) {
            configuration.scrollDirection = direction;
            return this;
        }

        public Builder restoreLastViewedPage(boolean restore) {
            configuration.restoreLastViewedPage = restore;
            return this;
        }

        public Builder zoomOutBounce(boolean bounce) {
            configuration.zoomOutBounce = bounce;
            return this;
        }

        public Builder layoutMode(PageLayoutMode mode) {
            configuration.layoutMode = mode;
            return this;
        }

        public Builder fitMode(PageFitMode mode) {
            configuration.fitMode = mode;
            return this;
        }

        public Builder editableAnnotationTypes(List<AnnotationType> types) {
            configuration.editableAnnotationTypes = new ArrayList<>(types);
            return this;
        }

        /**
         * This returns the builder's own instance rather than a new one, so builder calls made
         * after build() still change a configuration already handed out, unlike PSPDFKit, where
         * later builder calls leave a built configuration unchanged.
         */
        public PdfConfiguration build() {
            return configuration;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scrollDirection.name());
        dest.writeInt(restoreLastViewedPage ? 1 : 0);
        dest.writeInt(zoomOutBounce ? 1 : 0);
        dest.writeString(layoutMode.name());
        dest.writeString(fitMode.name());
        List<String> types = new ArrayList<>();
        for (AnnotationType type : editableAnnotationTypes) {
            types.add(type.name());
        }
        dest.writeStringList(types);
    }

    public static final Creator<PdfConfiguration> CREATOR = new Creator<PdfConfiguration>() {
        @Override
        public PdfConfiguration createFromParcel(Parcel in) {
            PdfConfiguration c = new PdfConfiguration();
            c.scrollDirection = PageScrollDirection.valueOf(in.readString());
            c.restoreLastViewedPage = in.readInt() == 1;
            c.zoomOutBounce = in.readInt() == 1;
            c.layoutMode = PageLayoutMode.valueOf(in.readString());
            c.fitMode = PageFitMode.valueOf(in.readString());
            List<String> types = new ArrayList<>();
            in.readStringList(types);
            for (String type : types) {
                c.editableAnnotationTypes.add(AnnotationType.valueOf(type));
            }
            return c;
        }

        @Override
        public PdfConfiguration[] newArray(int size) {
            return new PdfConfiguration[size];
        }
    };
}

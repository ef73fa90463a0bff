package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewStub;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;

import java.util.Set;

/**
 * Extends the thumbnail cell with a body text line. The constructor inflates the body stub and
 * swaps the root element's CSS classes for the with-body variants. It does this before any bind,
 * so the first applyCss already matches the with-body rules. initWithBody runs the full thumbnail
 * bind and then fills the body.
 */
public class ThumbnailWithBodyViewHolder extends ThumbnailViewHolder {

    public StaticTextView body;

    public ThumbnailWithBodyViewHolder(View itemView) {
        super(itemView);
        ViewStub bodyStub = (ViewStub) itemView.findViewById(R.id.bodyStub);
        // A ViewStub can be inflated only once. Doing it in the constructor means it happens
        // exactly once per holder.
        body = (StaticTextView) bodyStub.inflate().findViewById(R.id.body);

        // show 4 lines on tablet
        if (IS_TABLET)
            body.setMaxLines(4);

        // Force class change from `thumbnail-on-left` to
        // `thumbnail-on-left-with-body` which is interpreted by css parser
        Set<String> classes = viewTypeParent.getElement().getClasses();
        // Replaces the whole class set. Any other classes on the element are dropped and only
        // "collection-cell", the with-body variant and "light" remain. Elements with neither
        // thumbnail class keep their classes unchanged.
        if (classes.contains("thumbnail-on-left")) {
            viewTypeParent.setElement(CSSElement.createWithClassesToParse("view", "collection-cell thumbnail-on-left-with-body light"));
        } else if (classes.contains("thumbnail-on-right")) {
            viewTypeParent.setElement(CSSElement.createWithClassesToParse("view", "collection-cell thumbnail-on-right-with-body light"));
        }
    }

    /**
     * For a ContentItem the caller-supplied bodyText is shown. For a MediaItem its caption is
     * shown. For any other type the body keeps its previous text.
     */
    public void initWithBody(Object item, PatternViewsHandler.CellSpecs cellSpecs, String bodyText,
                             boolean useGalleryOverlay, boolean useVideoOverlay, boolean showNewsPubDate) {
        // first ensure default init.
        super.init(item, cellSpecs, useGalleryOverlay, useVideoOverlay, showNewsPubDate);
        if (item instanceof ContentItem) {
            body.setText(bodyText);
        } else if (item instanceof MediaItem) {
            MediaItem mi = (MediaItem) item;
            body.setText(mi.getCaption());
        }
    }

    @Override
    protected void applyCss() {
        // The base thumbnail styling runs first; the body styling is then added on top.
        super.applyCss();
        handler.applyBodyOnly(viewTypeParent, body);
    }
}

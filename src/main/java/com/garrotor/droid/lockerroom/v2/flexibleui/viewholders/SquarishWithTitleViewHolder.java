/*
 * Extends the title-over-photo cell with a header, a footer holding the author, and save, unsave
 * and share buttons. init sets the author and wires the buttons through PatternViewHolderHelper
 * before handing off to the base init. The sizing overrides depend on whether the specs carry a
 * cell height. With one, the whole cell takes the spec size and the image shrinks when the header
 * and footer leave too little room. Without one, only the image size is set. applyCss styles the
 * parent, photo frame, texts, image and overlays together.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewHolderHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;

public class SquarishWithTitleViewHolder extends TitleOverPhotoViewHolder {
    private View header;
    private View footer;
    private CssTextView author;
    private View saveButton;
    private View unsaveButton;
    private View shareButton;
    private FrameLayout photoParent;


    public SquarishWithTitleViewHolder(View itemView, TitlePhotoBaseViewHolder.ViewUpdateListener viewUpdateListener) {
        super(itemView, viewUpdateListener);
        saveButton = itemView.findViewById(R.id.btn_save);
        unsaveButton = itemView.findViewById(R.id.btn_unsave);
        shareButton = itemView.findViewById(R.id.btn_share);
        author = (CssTextView) itemView.findViewById(R.id.author);
        header = itemView.findViewById(R.id.header);
        footer = itemView.findViewById(R.id.footer);
        photoParent = (FrameLayout) itemView.findViewById(R.id.photoParent);

    }


    public void init(final ContentItem contentItem, final DisplayBlock displayBlock, final PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay, boolean showVideoOverlay, boolean showNewsPubDate, VerveFragmentActivity activity) {
        // contentItem must be non-null because it is dereferenced before anything else.
        author.setText(contentItem.getCreator());
        // Looked up again from itemView on each bind; initImageWidthAndHeight measures these
        // views.
        header = itemView.findViewById(R.id.header);
        footer = itemView.findViewById(R.id.footer);

        // The buttons are wired from the content item, the display block and the activity,
        // independent of the cell specs.
        PatternViewHolderHelper.initViewActions(contentItem, displayBlock, saveButton, unsaveButton, shareButton, activity);

        super.init(contentItem, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate);

    }

    @Override
    protected void applyCss() {
        handler.applySquarish(viewTypeParent, photoParent, title, date, author, image, videoOverlay, galleryOverlay);
    }

    @Override
    protected void initWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
        // Without a cell height the item view keeps its current layout size.
        if (cellSpecs.isCellHeight) {
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.width = cellSpecs.width;
            lp.height = cellSpecs.height;
            itemView.setLayoutParams(lp);
        }
    }

    @Override
    protected void initImageWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
        if (cellSpecs.isCellHeight) {
            // Measuring at the exact cell width with unbounded height gives the height the header
            // needs once its content wraps to that width.
            header.measure(
                    View.MeasureSpec.makeMeasureSpec(cellSpecs.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int neededHeightFromHeader = header.getMeasuredHeight();
            footer.measure(
                    View.MeasureSpec.makeMeasureSpec(cellSpecs.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int neededHeightFromFooter = footer.getMeasuredHeight();


            int neededHeight = neededHeightFromHeader + neededHeightFromFooter;
            // For example, a cell height of 600 with a header of 80 and a footer of 100 leaves 420
            // pixels for the image.
            int availableHeight = cellSpecs.height - neededHeight;

            // When the image would not fit, it shrinks. Continuing the example with an image 400
            // wide and 500 high, and 12dp equal to 36 pixels, the height becomes 600 - 180 - 36 =
            // 384. The width becomes 384 / 500 * 400 = 307.2, truncated to 307.
            if (cellSpecs.imageHeight > availableHeight) {
                ViewGroup.LayoutParams lp = image.getLayoutParams();

                // The extra 12dp is a margin subtracted on top of the header and footer heights.
                lp.height = cellSpecs.height - neededHeight - VerveUtils.pixFromDip(12, header.getContext());
                // keep the image's aspect ratio for the reduced height
                lp.width = (int) ((float) lp.height / cellSpecs.imageHeight * cellSpecs.imageWidth);
                image.setLayoutParams(lp);
            }
            else {
                // The image fits, so it keeps its spec size unchanged.
                ViewGroup.LayoutParams lp = image.getLayoutParams();

                lp.height = cellSpecs.imageHeight;
                lp.width = cellSpecs.imageWidth;
                image.setLayoutParams(lp);
            }
        }
        else {
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            lp.width = cellSpecs.imageWidth;
            lp.height = cellSpecs.imageHeight;
            image.setLayoutParams(lp);
        }


    }
}

package com.garrotor.droid.lockerroom.managers;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.garrotor.capi.DisplayBlock;

import java.util.Stack;

abstract class DisplayBlockCache {

    private static String cacheKey;

    private boolean cacheParentBlockStack;

    protected DisplayBlock displayBlockCache;
    private Stack<DisplayBlock> parentStack;

    /**
     *
     * @param highestParentBlock, starting display block from which search is performed
     * @param cacheKey key to filter display blocks by url
     * @param cacheParentBlockStack if true stack of parent blocks will be created and maintained for cacheKey
     */
    DisplayBlockCache(DisplayBlock highestParentBlock, String cacheKey, boolean cacheParentBlockStack) {
        // Order matters: set the key, search the tree, then parse. onParse runs from here, before
        // subclass field initializers. A subclass field with an initializer is therefore
        // reassigned after parsing.
        DisplayBlockCache.cacheKey = cacheKey;

        this.cacheParentBlockStack = cacheParentBlockStack;

        findBlock(highestParentBlock);

        onParse();
    }

    void clear() {
        displayBlockCache = null;
        parentStack = null;

        //reset cached content in inherited class
        onReset();
    }

    @Nullable
    public DisplayBlock getDisplayBlock() {
        return displayBlockCache;
    }

    public boolean isCached() {
        return displayBlockCache != null;
    }

    /**
     * Depth-first, first match wins. A block matches when its XML URL contains both "wlappurl" and
     * the key as substrings.
     */
    boolean findBlock(DisplayBlock displayBlock) {

        if(displayBlock != null) {
            String xmlUrl = displayBlock.getXmlUrl();

            //validate if basic parameters are passed (wlappurl and cacheKey)
            if (xmlUrl != null && xmlUrl.contains("wlappurl") && xmlUrl.contains(cacheKey)) {

                // The stack is started fresh at the match, so it holds only this match's
                // ancestors.
                parentStack = null;
                displayBlockCache = displayBlock;
                return true;
            }

            for (DisplayBlock block: displayBlock.getDisplayBlocks()) {
                if (findBlock(block)) {
                    if(cacheParentBlockStack) {
                        // As recursion unwinds, each ancestor is inserted at index 0. root -> A ->
                        // match leaves [root, A], with the immediate parent last.
                        getParentBlockStack().add(0, displayBlock);
                    }
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Created on first use, so this never returns null.
     */
    public Stack<DisplayBlock> getParentBlockStack() {
        if(parentStack == null) {
            parentStack = new Stack<>();
        }

        return parentStack;
    }

    @Nullable Uri getUri() {
        // Parses the matched block's XML URL. Returns null whenever nothing is cached.
        return isCached() ? Uri.parse(displayBlockCache.getXmlUrl()) : null;
    }

    @Nullable public String getXmlURLString() {
        return isCached() ? displayBlockCache.getXmlUrl() : null;
    }

    abstract void onParse();

    abstract void onReset();
}

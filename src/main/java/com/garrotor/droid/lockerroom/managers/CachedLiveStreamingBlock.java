/*
 * Caches the first block whose type is liveStreamingModule, ignoring case, and carries no
 * parameters, so onReset and onParse are empty.
 */
package com.garrotor.droid.lockerroom.managers;

import com.garrotor.capi.DisplayBlock;

public class CachedLiveStreamingBlock extends DisplayBlockCache {

    static final String blockType = "liveStreamingModule";

    @Override
    void onReset() {
    }

    @Override
    void onParse() {
    }

    /**
     * Matches by block type instead of by URL, searching depth-first with each block tested before
     * its children; no parent stack is built.
     */
    @Override
    boolean findBlock(DisplayBlock root) {

        if(root != null) {
            if(blockType.equalsIgnoreCase(root.getType())) {
                displayBlockCache = root;
                return true;
            }

            for (DisplayBlock block: root.getDisplayBlocks()) {
                if (findBlock(block)) {
                    return true;
                }
            }
        }

        return false;
    }

    public CachedLiveStreamingBlock(DisplayBlock highestParentBlock) {
        super(highestParentBlock, blockType, false);
    }
}

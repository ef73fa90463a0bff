package com.garrotor.capi;

/**
 * Encapsulates information for the request of content lookup.
 */
public class ContentRequest {

    /**
     * Defaults: offline fallback on, 20 items, page 0, no postal code, timeout -1 and cached
     * content reused.
     */
    private boolean allowOffline = true;

    private int itemCount = 20;
    private int pageNum=0;
    private String postalCode;
    /**
     * Stays -1 until setConnectionTimeout is called; no setter here checks its range.
     */
    private int connectionTimeout = -1;
    
    private boolean clearCache = false;
    
    private DisplayBlock displayBlock;

    /**
     * Keeps the default item count of 20 and page 0.
     */
    public ContentRequest(DisplayBlock displayBlock) {
        this.displayBlock = displayBlock;
    }

    /**
     * Item count and page are stored unchecked, so zero or negative values pass through as they
     * are.
     */
    public ContentRequest(DisplayBlock displayBlock, int itemCount, int pageNum) {
        this.displayBlock = displayBlock;
        this.itemCount = itemCount;
        this.pageNum = pageNum;
    }

    public DisplayBlock getDisplayBlock() {
        return displayBlock;
    }

    /**
     * If this flag is set to true, it means that we should return previously saved content in case
     * the connection to server is not possible.
     * <p/>
     * By default it is set to true.
     */
    public boolean isAllowOffline() {
        return allowOffline;
    }

    public void setAllowOffline(boolean offline) {
        this.allowOffline = offline;
    }

    /**
     * The number of request items. The returned value will likely contain less items:
     * <ul>
     * <li>The server may not find as many items as we request</li>
     * <li>The local database may contain less items saved (the synchronization is asynchronous)</li>
     * </ul>
     */
    public int getItemCount() {
        return itemCount;
    }

    /**
     * The number of request items. The returned value will likely contain less items:
     * <ul>
     * <li>The server may not find as many items as we request</li>
     * <li>The local database may contain less items saved (the synchronization is asynchronous)</li>
     * </ul>
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int value) {
        pageNum = value;
    }

   /**
    * @return Postal code or null.
    */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @param postal Postal code or null.
     */
    public void setPostalCode(String postal) {
        postalCode = postal;
    }

    /**
    * Timeout for connection to server (in milliseconds).
    */
   public void setConnectionTimeout( int timeout ) {connectionTimeout = timeout;}
   public int getConnectionTimeout() {return connectionTimeout;}

   /**
    * @param newValue if set to true the next content request should not take contents from cache.
    */
   public void setClearCache( boolean newValue ) {clearCache = newValue;}
   
   /**
    * @return true if the contents should be cleared in the cache and renewed.
    */
   public boolean isClearCache() {return clearCache;}

/**
 * Lists every field of the request, for log output.
 */
@Override
public String toString() {return "ContentRequest[ block = "+displayBlock
   + ", allowOffline:" + allowOffline+ ", itemCount:" + itemCount + ", page:" + pageNum + ", postal:" + postalCode + ", timeout:" + connectionTimeout + ", clearCache:"+ clearCache + "]";}
}

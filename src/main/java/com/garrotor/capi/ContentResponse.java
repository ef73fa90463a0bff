package com.garrotor.capi;

import java.util.Date;
import java.util.List;

/**
 * Contains information about the content request.
 */
public class ContentResponse {

   private final DisplayBlock displayBlock;
   private final List<ContentItem> items;
   /**
    * Stays 0 unless setPageNum is called; the constructor does not take the page.
    */
   private int pageNum=0;
   private Date lastUpdate;
   /**
    * Null until setHighlightedItems is called, and returned unchanged by getHighlightedItems.
    */
   private List<ContentItem> highlightedItems;

   public ContentResponse(DisplayBlock block, List<ContentItem> items, Date lastUpdate) {
       displayBlock = block;
       // Kept as given; getItems, getItemCount and getItemAt all read this same list.
       this.items = items;
       this.lastUpdate = lastUpdate;
   }

   public Date getLastUpdate()
   {
      return lastUpdate;
   }

   public DisplayBlock getDisplayBlock() {
      return displayBlock;
   }

   /**
    * @return The content items of the given page.
    * @see #getPageNum()
    */
   public List<ContentItem> getItems() {
      return items;
   }

   /**
    * @return The number of items.
    */
   public int getItemCount() {
      return items.size();
   }

   /**
    * Obtains one of the items.
    *
    * @see #getItemCount()
    */
    public ContentItem getItemAt(int index) {
        return items.get(index);
    }

   /**
    * @return The number of the page returned by this object.
    */
   public int getPageNum() {
      return pageNum;
   }

   public void setPageNum(int num)
   {
      pageNum = num;
   }

   /**
    * @return List of highlighted items or null if there are no such items.
    */
   public List<ContentItem> getHighlightedItems() {
      return highlightedItems;
   }

   public void setHighlightedItems(List<ContentItem> list) {
       highlightedItems = list;
   }
}

package com.garrotor.capi;

/**
 * Encapsulates information for a content lookup request.
 */
public class ContentLookupRequest {

   /**
    * The block sets the scope of the local lookup and the db_ path segment of the server request.
    * It is fixed at construction, while the offline flag can still change afterwards.
    */
   private final DisplayBlock displayBlock;
   private String externalId;
   private boolean searchOffline;

   public ContentLookupRequest(DisplayBlock displayBlock, String externalId) {
      this.displayBlock = displayBlock;
      this.externalId = externalId;
   }

   /**
    * An id of the object we want to find.
    */
   public String getExternalId() {
      return externalId;
   }

   public DisplayBlock getDisplayBlock() {
      return displayBlock;
   }

   public boolean isSearchOffline() {
      return searchOffline;
   }

   /**
    * The lookup may be performed offline — if the object was previously fetched from the server and saved in the local database.
    * <p/>
    * By default this flag is set to false, which means that an object must be fetched from the server.
    */
   public void setSearchOffline(boolean searchOffline) {
      this.searchOffline = searchOffline;
   }
}

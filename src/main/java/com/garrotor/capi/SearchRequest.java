package com.garrotor.capi;

/**
 * This class holds all parameteres needed to make a search.
 */
public class SearchRequest {
	private final DisplayBlock displayBlock;
	private String query;
	private boolean searchOffline;

	public SearchRequest(final DisplayBlock displayBlock, final String query) {
		this.displayBlock = displayBlock;
		this.query = query;
	}

	/**
	 * Gets the query text
	 * @return query text
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Gets instance to the displayblock to search within.
	 * @return display block instance
	 */
	public DisplayBlock getDisplayBlock() {
		return displayBlock;
	}

	/**
	 * Indicates whether the search runs over locally stored content instead of the server.
	 */
	public boolean isSearchOffline() {
		return searchOffline;
	}

	/**
	 * Sets whether the search runs over locally stored content instead of the server.
	 * @param searchOffline true to search locally stored content
	 */
	public void setSearchOffline(final boolean searchOffline) {
		this.searchOffline = searchOffline;
	}
}

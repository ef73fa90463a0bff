/*
 * Keeps the app's content cache in one SQLite database: a tree of display blocks per locale,
 * content items linked to blocks through a cross-reference table together with their media and
 * category keywords, a live-streaming item with ordered day parts, user preferences, page-view
 * sessions and saved media with thumbnails. The schema comes from a classpath script on creation,
 * and onUpgrade drops every table and reruns that script, so an upgrade discards all stored data.
 * The larger writers compare incoming data with stored rows inside one transaction to decide what
 * to insert, update or delete. Readers load item rows first, then attach media and keywords and
 * mark items found in the two saved-content blocks. Page views attach to the session with the
 * largest id, so createPageViewSession has to run before updatePageViewSession or addPageView.
 */
package com.garrotor.capi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * SQLiteOpenHelper opens the database lazily on the first getReadableDatabase or
 * getWritableDatabase call and then invokes onCreate, onUpgrade and onOpen as needed. Every public
 * method below reaches the database through one of those two calls.
 */
class ContentModelImpl extends SQLiteOpenHelper implements ContentModel {
    public static final String DB_NAME = "capi_content";

    /**
     * Passed to SQLiteOpenHelper as the schema version. A higher value than the stored one makes
     * the helper call onUpgrade, which here wipes and recreates every table instead of migrating
     * rows.
     */
    public static final int CURRENT_VERSION = 16;

    private static final String TABLE_PAGE_VIEW_SESSIONS = "pageViewSessions";
    private static final String TABLE_PAGE_VIEWS = "pageViews";
    private static final String TABLE_DISPLAY_BLOCKS = "displayBlocks";
    private static final String TABLE_CONTENTS = "contents";
    private static final String TABLE_CONTENT_XREFS = "contentXrefs";
    private static final String TABLE_MEDIA = "media";
    private static final String TABLE_USER_PREFS = "userPrefs";
    private static final String TABLE_MEDIA_SAVED = "mediaSaved";
    private static final String TABLE_LIVE_STREAMING_ITEM = "liveStreamingItem";
    private static final String TABLE_LIVE_STREAMING_DAY_PARTS = "liveStreamingDayParts";
    private static final String TABLE_CATEGORY_KEYWORDS = "categoryKeywords";

    /**
     * Disk image cache behind saved media. It is set once in the constructor and used by
     * addMediaItem, removeMediaItem and getFullImagePath.
     */
    private ImageFileCache imageCache;

    public ContentModelImpl(final Context context, final String databaseName, final int version) {
        super(context, databaseName, null, version);

        // Images go under "_images" in the app cache directory, with a size limit of 10 * 1024 *
        // 1024 = 10,485,760 bytes passed to FileCache.
        FileCache fileCache = new FileCache(new File(context.getCacheDir(), "_images"), 10 * 1024 * 1024L);
        imageCache = new ImageFileCache(context, fileCache);

    }

    /**
     * Uses the default database name and CURRENT_VERSION, so production code always opens the same
     * file at the current schema version.
     */
    public ContentModelImpl(final Context context) {
        this(context, DB_NAME, CURRENT_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The script is loaded as a resource through the class loader. If it cannot be found,
        // schemaStream is null and wrapping it in an InputStreamReader throws before any table is
        // created.
        final InputStream schemaStream = ContentModelImpl.class.getClassLoader().getResourceAsStream(
                        "content_model.schema");
        final BufferedReader schemaReader = new BufferedReader(new InputStreamReader(schemaStream), 8 * 1024);
        try {
            runSchemaScript(db, schemaReader);
        } catch (final IOException e) {
            // The IOException is rethrown unchecked so that database creation fails outright
            // instead of continuing with a partial schema.
            throw new IllegalStateException(e);
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped resource stream. A failure to
                // close is ignored because the script has already run, or its error is already
                // propagating.
                schemaReader.close();
            } catch (final IOException e) {
                // ignore
            }
        }
        Logger.logDebug("Database successfully created");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // No migration happens here. clear drops every table and rebuilds the schema, so cached
        // content, preferences, page views and saved media are all lost on any version increase.
        clear(db);
    }

    /**
     * Reads every table name from sqlite_master and drops each one inside a single transaction. If
     * any drop fails, endTransaction rolls back all of them.
     */
    private void dropAllTables(final SQLiteDatabase db) {
        final List<String> tableNames = new ArrayList<String>();
        try {
            db.beginTransaction();
            final Cursor cursor = db.query("sqlite_master", new String[] {
                "name"
            }, "type = ?", new String[] {
                "table"
            }, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    final String tableName = cursor.getString(0);
                    tableNames.add(tableName);
                }
            } finally {
                cursor.close();
            }
            // The names are gathered first and the cursor is closed before any DROP runs, so the
            // catalog is never changed while it is still being read.
            for (final String tableName : tableNames) {
                db.execSQL("DROP TABLE " + tableName);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Leaves an empty database with the current schema. onUpgrade calls it with the database it
     * was given, and the public clear() calls it with the writable database.
     */
    protected void clear(final SQLiteDatabase db) {
        dropAllTables(db);
        onCreate(db);
    }

    @Override
    public void clear() {
        // getWritableDatabase may itself run onCreate or onUpgrade first. In that case the tables
        // are dropped and recreated a second time, which leaves the same empty result.
        clear(getWritableDatabase());
    }

    /**
     * Turns on foreign-key enforcement, then reads the script line by line. Lines whose trimmed
     * text starts with "--" are skipped, and the rest are trimmed and joined with no separator.
     * For example, "CREATE TABLE a (" followed by "id INTEGER);" becomes "CREATE TABLE a (id
     * INTEGER);", so a line break can never be the only thing separating two tokens in the script.
     */
    private void runSchemaScript(final SQLiteDatabase db, final BufferedReader schemaReader) throws IOException {
        db.execSQL("PRAGMA foreign_keys=on;");
        final StringBuilder sb = new StringBuilder(1024);
        String line = schemaReader.readLine();
        while (line != null) {
            final String trimmedLine = line.trim();
            if (!trimmedLine.startsWith("--")) {
                sb.append(trimmedLine);
            }
            line = schemaReader.readLine();
        }
        // Each ";" ends a statement, so a semicolon inside a string literal would also split
        // there. String.split drops trailing empty strings, so the script's final ";" does not
        // produce an empty statement for execSQL.
        final String[] statements = sb.toString().split(";");
        for (final String statement : statements) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys=on;");
    }

    /**
     * Brings the stored display blocks for one locale into line with the supplied tree. Stored ids
     * are collected, then the tree is walked depth first. Each visited id that already exists is
     * updated, and each new one is inserted; ids never visited are deleted. For example, stored
     * {1,2,3} and a tree holding 1, 2 and 4 gives updates for 1 and 2, an insert for 4 and a
     * delete for 3. The live-streaming item for the locale is then replaced.
     */
    @Override
    public void updateContentHierachy(final Locale locale, final DisplayBlock rootDisplayBlock,
                    final LiveStreamingItem liveStreamingItem) {

        // The existing ids are read before the write transaction starts; this set drives the
        // insert, update and delete decisions below.
        final SQLiteDatabase readDB = getReadableDatabase();
        final Set<Integer> allDisplayBlocks = new HashSet<Integer>();
        Cursor cursor = readDB.query(TABLE_DISPLAY_BLOCKS, new String[] {
            "id"
        }, "locale = ? ", new String[] {
            locale.getKey()
        }, null, null, null);

        try {
            while (cursor.moveToNext()) {
                final int id = cursor.getInt(0);
                allDisplayBlocks.add(id);
            }
        } finally {
            cursor.close();
        }

        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            final Stack<DisplayBlock> displayBlocksStack = new Stack<DisplayBlock>();
            // An explicit stack replaces recursion. Children are pushed before their parent is
            // processed, so every block in the tree is visited exactly once, however deep the tree
            // is.
            displayBlocksStack.push(rootDisplayBlock);
            while (!displayBlocksStack.isEmpty()) {
                final DisplayBlock displayBlock = displayBlocksStack.pop();
                final List<DisplayBlock> childDisplayBlocks = displayBlock.getDisplayBlocks();
                for (final DisplayBlock displayBlockChild : childDisplayBlocks) {
                    displayBlocksStack.push(displayBlockChild);
                }
                // Set.remove returns true only for a stored id, and removing it marks that block
                // as still present, so whatever stays in the set afterwards is stale. If the same
                // id appears twice in the tree, the second visit finds it already removed and
                // takes the insert path.
                final boolean exists = allDisplayBlocks.remove(displayBlock.getId());
                if (!exists) {
                    Logger.logDebug("Adding new display block:" + displayBlock.getName() + "["
                                    + displayBlock.getId() + "] for locale:" + locale.getKey());
                    // addDisplayBlock calls getWritableDatabase, which returns the helper's same
                    // database object. Its insert therefore joins the transaction opened above.
                    addDisplayBlock(locale, displayBlock);
                } else {
                    Logger.logDebug("Updating display block:" + displayBlock.getName() + "[" + displayBlock.getId()
                                    + "] for locale:" + locale.getKey());
                    final ContentValues contentValues = new ContentValues();
                    displayBlock.toContentValues(contentValues);
                    // The id is taken out of the values so the update never rewrites the key it is
                    // matching on. locale is not put in at all, so the row keeps its locale.
                    contentValues.remove("id");
                    final String[] whereArgs = new String[] {
                                    locale.getKey(), String.valueOf(displayBlock.getId())
                    };
                    Logger.logDBUpdate(TABLE_DISPLAY_BLOCKS, contentValues);
                    final int updatedCount = db.update(TABLE_DISPLAY_BLOCKS, contentValues, "locale = ? AND id = ?", whereArgs);
                    // A locale and id pair is expected to match exactly one row, because the id
                    // was just read for this locale.
                    Logger.assertTrue(updatedCount == 1);
                }
            }

            if (!allDisplayBlocks.isEmpty()) {
                Logger.logDebug("Removing stale display blocks: " + VerveUtils.join(allDisplayBlocks, ","));
                // The ids are integers read from the table, joined into the IN list. The locale is
                // still bound as a parameter.
                db.delete(TABLE_DISPLAY_BLOCKS, "locale = ? AND id in (" + VerveUtils.join(allDisplayBlocks, ",") + ")",
                                new String[] {
                                    locale.getKey()
                                });
            }

            // The locale's live-streaming row is always deleted. Passing a null item therefore
            // leaves the locale with no live-streaming item.
            db.delete(TABLE_LIVE_STREAMING_ITEM, "locale = ?", new String[] {
                locale.getKey()
            });

            if (liveStreamingItem != null) {
                insertLiveStreamingItem(locale, liveStreamingItem);
            }
            // Blocks and the live-streaming item commit together. An exception anywhere rolls back
            // the whole hierarchy update.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one display block row tagged with the locale key. insertOrThrow raises on a
     * constraint failure instead of returning -1, which aborts a surrounding transaction.
     */
    public void addDisplayBlock(final Locale locale, final DisplayBlock displayBlock) {
        final ContentValues cv = new ContentValues();
        displayBlock.toContentValues(cv);
        cv.put("locale", locale.getKey());

        Logger.logDBInsert(TABLE_DISPLAY_BLOCKS, cv);
        getWritableDatabase().insertOrThrow(TABLE_DISPLAY_BLOCKS, null, cv);
    }

    /**
     * Returns the block with this id for the locale, or null when there is none. Child blocks are
     * not attached here; getContentHierachy builds the tree.
     */
    public DisplayBlock getDisplayBlock(final Locale locale, final int displayBlockId) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(TABLE_DISPLAY_BLOCKS, null, "id = ? AND locale = ?", new String[] {
                        String.valueOf(displayBlockId), locale.getKey()
        }, null, null, null);
        try {
            if (cursor.moveToNext()) {
                final DisplayBlock displayBlock = new DisplayBlock();
                displayBlock.readFromSource(new CursorSource(cursor));
                return displayBlock;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Writes the item row for the locale, then its day parts. A null item is ignored, so no day
     * parts are written either.
     */
    void insertLiveStreamingItem(final Locale locale, final LiveStreamingItem liveStreamingItem) {
        if (liveStreamingItem != null) {
            final ContentValues cv = new ContentValues();
            cv.put("locale", locale.getKey());
            liveStreamingItem.writeToContentValues(cv);

            Logger.logDBInsert(TABLE_LIVE_STREAMING_ITEM, cv);
            getWritableDatabase().insertOrThrow(TABLE_LIVE_STREAMING_ITEM, null, cv);

            insertLiveStreamingDayParts(locale, liveStreamingItem);
        }
    }

    @Override
    public LiveStreamingItem getLiveStreamingItem(final Locale locale) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(TABLE_LIVE_STREAMING_ITEM, null, "locale = ?", new String[] {
            locale.getKey()
        }, null, null, null);

        LiveStreamingItem liveStreamingItem = null;
        try {
            if (cursor.moveToNext()) {
                liveStreamingItem = new LiveStreamingItem();
                liveStreamingItem.readFromValueSource(new CursorSource(cursor));
            }
        } finally {
            cursor.close();
        }
        if (liveStreamingItem != null) {
            liveStreamingItem.setDayParts(getLiveStreamingDayParts(locale));
        }
        return liveStreamingItem;
    }

    /**
     * Each day part is stored with orderId 0, 1, 2 and so on, in list order. For example, three
     * parts get 0, 1 and 2, and getLiveStreamingDayParts sorts on this column to restore that
     * order.
     */
    void insertLiveStreamingDayParts(final Locale locale, final LiveStreamingItem parent) {
        int orderId = 0;
        for (final LiveStreamingDayPart dayPart : parent.getDayParts()) {
            final ContentValues cv = new ContentValues();
            cv.put("locale", locale.getKey());
            cv.put("orderId", orderId);
            dayPart.writeToContentValues(cv);

            Logger.logDBInsert(TABLE_LIVE_STREAMING_DAY_PARTS, cv);
            getWritableDatabase().insertOrThrow(TABLE_LIVE_STREAMING_DAY_PARTS, null, cv);

            orderId++;
        }
    }

    /**
     * Returns an empty list when the locale has none; the list is never null.
     */
    List<LiveStreamingDayPart> getLiveStreamingDayParts(final Locale locale) {
        final List<LiveStreamingDayPart> dayParts = new ArrayList<LiveStreamingDayPart>();
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(TABLE_LIVE_STREAMING_DAY_PARTS, null, "locale = ?", new String[] {
            locale.getKey()
        }, null, null, "orderId ASC");

        try {
            while (cursor.moveToNext()) {
                final LiveStreamingDayPart dayPart = new LiveStreamingDayPart();
                dayPart.readFromValueSource(new CursorSource(cursor));
                dayParts.add(dayPart);
            }
        } finally {
            cursor.close();
        }

        return dayParts;
    }

    /**
     * Rebuilds the display-block tree for a locale. All rows are loaded in displayOrder into an
     * id-keyed map that keeps insertion order, and each block is then attached to the block whose
     * id equals its parentId. Because the map iterates in displayOrder, children are added to
     * their parent in that order. Returns null when the locale has no rows.
     */
    @Override
    public DisplayBlock getContentHierachy(final Locale locale) {
        DisplayBlock rootDisplayBlock = null;

        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(TABLE_DISPLAY_BLOCKS, null, "locale = ?", new String[] {
            locale.getKey()
        }, null, null, "displayOrder");

        final Map<Integer, DisplayBlock> parents = new LinkedHashMap<Integer, DisplayBlock>();
        try {
            while (cursor.moveToNext()) {
                final DisplayBlock displayBlock = new DisplayBlock();
                displayBlock.readFromSource(new CursorSource(cursor));
                Logger.logDebug("Loaded: " + displayBlock.getName() + "[" + displayBlock.getId() + "], partner:"
                                + displayBlock.getParentId());
                parents.put(displayBlock.getId(), displayBlock);
            }
        } finally {
            cursor.close();
        }

        for (final DisplayBlock displayBlock : parents.values()) {
            // A block whose parentId matches no loaded id is taken as the root. The Java assert
            // expects there to be only one such block.
            final DisplayBlock parent = parents.get(displayBlock.getParentId());
            if (parent == null) {
                assert rootDisplayBlock == null;
                rootDisplayBlock = displayBlock;
            } else {
                parent.addDisplayBlock(displayBlock);
            }
        }

        // With any rows present, a root must have been found.
        Logger.assertTrue(parents.isEmpty() || rootDisplayBlock != null);
        return rootDisplayBlock;
    }

    /**
     * Marks an item as saved. The content row, with its media and keywords, is written only if the
     * guid is not stored yet. Any existing saved-stories or saved-videos link is replaced with a
     * single link to the block chosen by fromFeatured. A displayOrder of -1 means "place first":
     * one less than the smallest order already in that block, so a minimum of 98 gives 97, or 100
     * when the block is empty.
     */
    @Override
    public void saveContentItem(final ContentItem item, int displayOrder, final boolean fromFeatured) {

        Cursor cursor = null;
        // getReadableDatabase normally returns the same writable database, which is why this
        // method can write through it.
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            cursor = db.query(TABLE_CONTENTS, new String[] {
                "guid"
            }, "guid = ?", new String[] {
                item.getGuid()
            }, null, null, null);
            // A matching row with a non-null guid counts as existing. The cursor is closed at once
            // because it is reassigned below.
            final boolean itemExisted = cursor.moveToFirst() && cursor.getString(0) != null;
            cursor.close();

            if (!itemExisted) {
                final ContentValues contentValues = new ContentValues();
                item.writeToContentValues(contentValues);
                Logger.logDBInsert(TABLE_CONTENTS, contentValues);
                db.insertOrThrow(TABLE_CONTENTS, null, contentValues);

                // Media and keywords are inserted only together with a new content row. An item
                // that is already stored keeps its existing media and keywords.
                insertMediaItems(db, item);
                insertCategoryKeywords(db, item);
            }

            // Links to both saved blocks are cleared first, so an item is saved in at most one of
            // them.
            db.delete(TABLE_CONTENT_XREFS, "guid = ? AND dbId IN (?,?)", new String[] {
                            item.getGuid(), String.valueOf(DisplayBlock.SAVED_STORIES_ID), String.valueOf(DisplayBlock.SAVED_VIDEOS_ID)
            });

            final DisplayBlock displayBlock = new DisplayBlock();
            displayBlock.setId(fromFeatured ? DisplayBlock.SAVED_VIDEOS_ID : DisplayBlock.SAVED_STORIES_ID);

            if (displayOrder == -1) {
                cursor = db.query(TABLE_CONTENT_XREFS, new String[] {
                    "min(displayOrder)"
                }, "dbId = ?", new String[] {
                    String.valueOf(displayBlock.getId())
                }, null, null, null);
                // min() yields a NULL row when there are no references yet
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    displayOrder = (cursor.getInt(0) - 1);
                } else {
                    displayOrder = 100;
                }
                cursor.close();
            }
            final ContentValues cv = buildXrefValues(displayBlock, item, displayOrder);

            Logger.logDBInsert(TABLE_CONTENT_XREFS, cv);
            db.insertOrThrow(TABLE_CONTENT_XREFS, null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes the item's saved-stories and saved-videos links. The content row itself is deleted
     * only when no other display block still references the guid.
     */
    @Override
    public void unsaveContentItem(final ContentItem item) {
        Cursor cursor = null;
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_CONTENT_XREFS, "guid = ? AND dbId IN (?,?)", new String[] {
                            item.getGuid(), String.valueOf(DisplayBlock.SAVED_STORIES_ID), String.valueOf(DisplayBlock.SAVED_VIDEOS_ID)
            });

            cursor = db.query(TABLE_CONTENT_XREFS, new String[] {
                "count(dbId)"
            }, "guid = ?", new String[] {
                item.getGuid()
            }, "dbId", null, null);

            // Because the count is grouped by dbId, any remaining reference yields at least one
            // row with a positive count. When no reference remains there is no row at all, so the
            // value is 0 only in that case.
            final int referencingDisplayBlocks = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            if (referencingDisplayBlocks == 0) {
                db.delete(TABLE_CONTENTS, "guid = ?", new String[] {
                    item.getGuid()
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads every guid linked to either saved block in one query, then sets each item's saved flag
     * by membership in that set. Items not found there are set to unsaved, not left unchanged.
     */
    @Override
    public void checkSavedContentItems(final List<ContentItem> items) {
        final SQLiteDatabase db = getReadableDatabase();
        final Set<String> savedGuids = new HashSet<String>();
        final Cursor cursor = db.query(TABLE_CONTENT_XREFS, new String[] {
            "guid"
        }, "dbId IN (?,?)", new String[] {
                        String.valueOf(DisplayBlock.SAVED_STORIES_ID), String.valueOf(DisplayBlock.SAVED_VIDEOS_ID)
        }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                savedGuids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        for (final ContentItem contentItem : items) {
            contentItem.setSaved(savedGuids.contains(contentItem.getGuid()));
        }
    }

    /**
     * Merges a freshly loaded page of items into the cache for the request's display block, in one
     * transaction. New items are inserted with their media and keywords. Stored items are
     * rewritten only when their pubDate changed. Cross references are inserted or reordered, and,
     * when the request asks for a cache clear, references not in this load are removed along with
     * content rows nothing else uses. The block's last request time is then recorded, and the
     * result is read back through getContentItems for the requested page.
     */
    @Override
    public ContentResponse updateContentItems(final Locale locale, final ContentRequest contentRequest,
                    final List<ContentItem> allLoadedContentItems) {

        final DisplayBlock displayBlock = contentRequest.getDisplayBlock();
        final int pageNum = contentRequest.getPageNum();
        final boolean clearPreviousCacheContent = contentRequest.isClearCache();
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try

        {
            // get a list of all the known entryIds to speed up processing
            final Set<String> allLoadedEntryURLs = new HashSet<String>();
            for (final ContentItem item : allLoadedContentItems) {
                final boolean added = allLoadedEntryURLs.add(item.getGuid());
                // Guids are expected to be unique within one load; a duplicate would break the
                // insert and update logic below.
                Logger.assertTrue(added);
            }

            // Construct a hashmap of the existing entry IDs that is used for
            // determining which items are new, which ones are updated and which
            // ones should be removed.

            final Set<String> knownEntryIds = new HashSet<String>();
            // One bound placeholder per loaded guid, so only rows already in the table come back.
            // These form the set of known items.
            final Cursor cursor = db.query(TABLE_CONTENTS, new String[] {
                "guid"
            },String.format("guid in (%s)",
                            placeholders(allLoadedEntryURLs.size())),
                            allLoadedEntryURLs.toArray(new String[allLoadedEntryURLs.size()]), null, null, null);
            try

            {
                while (cursor.moveToNext()) {
                    knownEntryIds.add(cursor.getString(0));
                }
            } finally

            {
                cursor.close();
            }

            for (final ContentItem item : allLoadedContentItems) {
                final boolean newItem = !knownEntryIds.contains(item.getGuid());
                final ContentValues contentCv = new ContentValues();
                item.writeToContentValues(contentCv);
                // The requesting block's contentType is stored on every inserted or updated row.
                // App-wide search leaves out rows whose contentType contains "photo".
                contentCv.put("contentType", displayBlock.getContentType());

                if (newItem) {
                    Logger.logDBInsert(TABLE_CONTENTS, contentCv);
                    db.insertOrThrow(TABLE_CONTENTS, null, contentCv);
                    insertMediaItems(db, item);
                    insertCategoryKeywords(db, item);
                } else {
                    // pubDate is compared as epoch milliseconds. An item whose stored pubDate
                    // equals the new one is left untouched, so an update count of 1 means the
                    // story changed.
                    final int updatedCount = db.update(TABLE_CONTENTS, contentCv, "guid = ? AND pubDate != ? ",
                                    new String[] {
                                            item.getGuid(), Long.toString(item.getPubDate().getTime())
                                    });
                    Logger.assertTrue(updatedCount <= 1);
                    if (updatedCount == 1) {
                        Logger.logDebug("Updated story:" + item.getTitle() + ", pubDate:" + item.getPubDate() + ", guid:" + item.getGuid());

                        // The delete runs inside the log message. Media rows are replaced
                        // wholesale rather than diffed, and keywords below are handled the same
                        // way.
                        Logger.logDebug("Updating media items. Count:"
                            + db.delete(TABLE_MEDIA, "guid = ?", new String[] {
                                            item.getGuid()
                                            }));
                        insertMediaItems(db, item);

                        Logger.logDebug("Updating category keywords items. Count:"
                                + db.delete(TABLE_CATEGORY_KEYWORDS, "guid = ?", new String[] {
                                    item.getGuid()
                                }));
                        insertCategoryKeywords(db, item);
                    }
                }
            }

            final Map<String, Integer> allPreviousReferencedEntryIds = new HashMap<String, Integer>();
            // References flagged as search results are left out, so this method neither reorders
            // nor removes them. The map holds guid to current displayOrder for this block.
            final Cursor xRefcursor = db.query(TABLE_CONTENT_XREFS, new String[] {
                "guid", "displayOrder"
            }, "dbId = ? AND searchResult <> 1", new String[] {
                String.valueOf(displayBlock.getId())
            }, null, null, null);
            try

            {
                while (xRefcursor.moveToNext()) {
                    final Integer displayOrder = allPreviousReferencedEntryIds.put(xRefcursor.getString(0),
                                    xRefcursor.getInt(1));
                    // put returns the previous value, so a non-null result would mean the same
                    // guid is linked twice to this block.
                    Logger.assertTrue(displayOrder == null);
                }
            } finally

            {
                xRefcursor.close();
            }

            // Numbering starts at the last loaded item's own displayOrder and rises by one per
            // item in list order. For example, three items whose last has displayOrder 20 get 20,
            // 21 and 22. An empty list starts at 1, but the loop then does nothing.
            int displayOrder = allLoadedContentItems.size() > 0 ? allLoadedContentItems.get(allLoadedContentItems
                            .size() - 1).getDisplayOrder() : 1;
            for (final ContentItem item : allLoadedContentItems) {
                // Removing from the map both fetches the old order and marks the guid as still
                // referenced. Whatever remains after the loop is stale.
                final Integer previousDisplayOrder = allPreviousReferencedEntryIds.remove(item.getGuid());
                final ContentValues cv = buildXrefValues(displayBlock, item, displayOrder);
                if (previousDisplayOrder != null) {
                    // The Integer is unboxed for the comparison with the int, so the orders are
                    // compared by value. An unchanged order skips the write.
                    if (previousDisplayOrder != displayOrder) { // update as
                                                                // the order
                                                                // can change!
                        final int updatedCount = db.update(TABLE_CONTENT_XREFS, cv, "guid = ? AND dbId = ?", new String[] {
                                                        item.getGuid(), String.valueOf(displayBlock.getId())
                        });
                        Logger.assertTrue(updatedCount == 1);
                    }
                } else {
                    Logger.logDBInsert(TABLE_CONTENT_XREFS, cv);
                    db.insertOrThrow(TABLE_CONTENT_XREFS, null, cv);
                }
                displayOrder++;
            }

            // Without the clear flag, references missing from this load stay in place, so
            // successive pages accumulate under the block.
            if (clearPreviousCacheContent) {
                if (!allPreviousReferencedEntryIds.isEmpty()) {
                    Logger.logDebug("Removing stale content items: " + VerveUtils.join(allPreviousReferencedEntryIds.keySet(), ",", "'"));
                    // remove stale entries
                    final List<String> staleArgs = new ArrayList<String>(allPreviousReferencedEntryIds.keySet());
                    // The arguments are the stale guids followed by the block id, matching the IN
                    // placeholders and then "dbId = ?".
                    staleArgs.add(String.valueOf(displayBlock.getId()));
                    db.delete(TABLE_CONTENT_XREFS, "guid in (" + placeholders(allPreviousReferencedEntryIds.size())
                                    + ") AND dbId = ?", staleArgs.toArray(new String[staleArgs.size()]));


                    // remove all contentItems only referenced by this content
                    // block.
                    for (final String entryId : allPreviousReferencedEntryIds.keySet()) {
                        final Cursor refCursor = db.query(TABLE_CONTENT_XREFS, new String[] {
                            "count(dbId)"
                        }, "guid = ?", new String[] {
                            entryId
                        }, "dbId", null, null);

                        // Same rule as unsaveContentItem: no grouped row means no block references
                        // the guid any more, so its content row is deleted.
                        final int referencingDisplayBlocks = refCursor.moveToFirst() ? refCursor.getInt(0) : 0;
                        if (referencingDisplayBlocks == 0) {
                            db.delete(TABLE_CONTENTS, "guid = ?", new String[] {
                                entryId
                            });
                        }
                        refCursor.close();
                    }
                }
            }

            // setLastContentRequest uses the same database object, so the timestamp commits or
            // rolls back together with the content changes.
            setLastContentRequest(locale, displayBlock, new Date());
            db.setTransactionSuccessful();
        } finally

        {
            db.endTransaction();
        }
        // The read runs after the transaction has ended, so the response reflects committed rows,
        // including media, keywords and saved flags.
        return getContentItems(locale, displayBlock, pageNum);

    }

    /**
     * Returns null when the block has no row for the locale or the column is NULL. Otherwise the
     * stored value is read as epoch milliseconds.
     */
    @Override
    public Date getLastContentRequest(final Locale locale, final DisplayBlock displayBlock) {

        Date lastContentRequest = null;

        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(TABLE_DISPLAY_BLOCKS, new String[] {
            "lastContentRequest"
        }, "id = ? AND locale = ?", new String[] {
                        String.valueOf(displayBlock.getId()), locale.getKey()
        }, null, null, null);

        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                lastContentRequest = new Date(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return lastContentRequest;
    }

    /**
     * Stores the time as epoch milliseconds on the block's row for this locale. If no such row
     * exists, the update changes nothing.
     */
    public void setLastContentRequest(final Locale locale, final DisplayBlock displayBlock,
                    final Date lastContentRequest) {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put("lastContentRequest", lastContentRequest.getTime());
        db.update(TABLE_DISPLAY_BLOCKS, cv, "id = ? AND locale = ?", new String[] {
                        String.valueOf(displayBlock.getId()), locale.getKey()
        });
    }

    /**
     * Builds a comma-separated list of bound-parameter markers, for example 3 gives "?,?,?". A
     * count of 0 gives the empty string.
     */
    private static String placeholders(final int count) {
        final StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Flattens each media item and its group items into rows. Top-level items get displayOrder 1,
     * 2 and so on, with groupIdx 0; their group items share the parent's displayOrder with
     * groupIdx 1, 2 and so on. For example, item A with two group items and then item B give the
     * pairs (1,0), (1,1), (1,2) and (2,0).
     */
    private void insertMediaItems(final SQLiteDatabase db, final ContentItem item) {
        int displayOrder = 0;
        for (final MediaItem mediaItem : item.getMediaItems()) {
            displayOrder++;
            final ContentValues contentValues = new ContentValues();
            mediaItem.save(contentValues);
            contentValues.put("displayOrder", displayOrder);
            contentValues.put("guid", item.getGuid());
            contentValues.put("groupIdx", 0);
            Logger.logDBInsert(TABLE_MEDIA, contentValues);
            db.insertOrThrow(TABLE_MEDIA, null, contentValues);

            int groupIdx = 1;
            for (final MediaItem mediaItemGroup : mediaItem.getGroupItems()) {
                final ContentValues groupContentValues = new ContentValues();
                mediaItemGroup.save(groupContentValues);
                groupContentValues.put("displayOrder", displayOrder);
                groupContentValues.put("guid", item.getGuid());
                groupContentValues.put("groupIdx", groupIdx);
                Logger.logDBInsert(TABLE_MEDIA, groupContentValues);
                db.insertOrThrow(TABLE_MEDIA, null, groupContentValues);

                groupIdx++;
            }
        }
    }

    /**
     * Reverses insertMediaItems. Rows are sorted by displayOrder, then groupIdx, so the groupIdx 0
     * row of each displayOrder comes first and becomes a top-level item. Later rows with the same
     * displayOrder are added to that item's group list. Results are appended to the item's
     * existing lists.
     */
    private void loadMediaItems(final SQLiteDatabase db, final ContentItem item) {
        int previousDisplayOrder = -1;
        MediaItem previousTopLevelMediaItem = null;
        final Cursor cursor = db.query(TABLE_MEDIA, null, "guid = ?", new String[] {
            item.getGuid()
        }, null, null, "displayOrder, groupIdx");
        try {
            while (cursor.moveToNext()) {
                final MediaItem mediaItem = new MediaItem();
                final CursorSource source = new CursorSource(cursor);
                mediaItem.load(source);
                // -2 is used when the column is missing, because it can never equal the initial
                // previousDisplayOrder of -1.
                final int displayOrder = source.getInt("displayOrder", -2);
                if (previousDisplayOrder == displayOrder) {
                    previousTopLevelMediaItem.getGroupItems().add(mediaItem);
                } else {
                    item.getMediaItems().add(mediaItem);
                    previousDisplayOrder = displayOrder;
                    previousTopLevelMediaItem = mediaItem;
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts one row per keyword, tagged with the item's guid so loadCategoryKeywords and
     * updateContentItems can find and replace them.
     */
    private void insertCategoryKeywords(SQLiteDatabase db, ContentItem item) {
        for (final CategoryKeyword categoryKeyword : item.getCategoryKeywords()) {
            final ContentValues contentValues = new ContentValues();
            categoryKeyword.writeToContentValues(contentValues);
            contentValues.put("guid", item.getGuid());
            Logger.logDBInsert(TABLE_CATEGORY_KEYWORDS, contentValues);
            db.insertOrThrow(TABLE_CATEGORY_KEYWORDS, null, contentValues);
        }
    }

    /**
     * Appends every stored keyword for the guid to the item's list, in query order.
     */
    private void loadCategoryKeywords(final SQLiteDatabase db, final ContentItem item) {
        final Cursor cursor = db.query(TABLE_CATEGORY_KEYWORDS, null, "guid = ?", new String[] {
            item.getGuid()
        }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final CategoryKeyword categoryKeyword = new CategoryKeyword();
                final CursorSource cursorSource = new CursorSource(cursor);
                categoryKeyword.readFromValueSource(cursorSource);
                item.getCategoryKeywords().add(categoryKeyword);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * SQLite matches column names case-insensitively, so the "dbID" key fills the dbId column used
     * elsewhere. lastRefreshed is set to the current time on every insert and update of a
     * reference.
     */
    private ContentValues buildXrefValues(final DisplayBlock displayBlock, final ContentItem item,
                    final int displayOrder) {
        final ContentValues xRefCv = new ContentValues();
        xRefCv.put("guid", item.getGuid());
        xRefCv.put("dbID", displayBlock.getId());
        xRefCv.put("displayOrder", displayOrder);
        xRefCv.put("pageNum", item.getPageNum());
        xRefCv.put("lastRefreshed", System.currentTimeMillis());
        return xRefCv;
    }

    /**
     * Returns only the content row's fields, or null if the guid is unknown. Media, keywords and
     * the saved flag are not loaded here.
     */
    @Override
    public ContentItem getContentItem(final String guid) {
        ContentItem item = null;
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(TABLE_CONTENTS, null, "guid = ?", new String[] {
            guid
        }, null, null, null);
        try {
            if (cursor.moveToNext()) {
                item = new ContentItem();
                final CursorSource source = new CursorSource(cursor);
                item.readFromValueSource(source);
            }
        } finally {
            cursor.close();
        }
        return item;
    }

    /**
     * pageNum 0 returns the block's items from every page; any other value keeps only references
     * stored with that pageNum. Both queries join contents with their references and sort by the
     * reference's displayOrder. Media, keywords and saved flags are filled in after the cursor is
     * closed.
     */
    @Override
    public ContentResponse getContentItems(final Locale locale, final DisplayBlock displayBlock, final int pageNum) {
        final List<ContentItem> items = new ArrayList<ContentItem>();
        final SQLiteDatabase db = getReadableDatabase();
        final Date lastContentRequest = getLastContentRequest(locale, displayBlock);

        Cursor cursor;
        if (pageNum == 0) { // all the pages
            cursor = db
                            .rawQuery(
                                            "select * from " + TABLE_CONTENTS + " inner join " + TABLE_CONTENT_XREFS + " on " + TABLE_CONTENTS + ".guid = " + TABLE_CONTENT_XREFS + ".guid where " + TABLE_CONTENT_XREFS + ".dbId = ? order by " + TABLE_CONTENT_XREFS + ".displayOrder",
                                            new String[] {
                                                String.valueOf(displayBlock.getId())
                                            });
        } else {
            cursor = db
                            .rawQuery(
                                            "select * from " + TABLE_CONTENTS + " inner join " + TABLE_CONTENT_XREFS + " on " + TABLE_CONTENTS + ".guid = " + TABLE_CONTENT_XREFS + ".guid where " + TABLE_CONTENT_XREFS + ".dbId = ? and " + TABLE_CONTENT_XREFS + ".pageNum = ? order by " + TABLE_CONTENT_XREFS + ".displayOrder",
                                            new String[] {
                                                        String.valueOf(displayBlock.getId()), String.valueOf(pageNum)
                                            });
        }
        try {
            // One CursorSource wraps the cursor and is reused as it advances, so each
            // readFromValueSource call reads the current row.
            final CursorSource source = new CursorSource(cursor);
            while (cursor.moveToNext()) {
                final ContentItem item = new ContentItem();
                item.readFromValueSource(source);
                items.add(item);
            }
        } finally {
            cursor.close();
        }

        for (final ContentItem item : items) {
            loadMediaItems(db, item);
            loadCategoryKeywords(db, item);
        }

        checkSavedContentItems(items);
        final ContentResponse response = new ContentResponse(displayBlock, items, lastContentRequest);
        response.setPageNum(pageNum);
        return response;
    }

    /**
     * Builds one LIKE test per pattern, joined with AND, so every term has to occur in the field.
     * For example, "title" with '%a%' and '%b%' gives title LIKE '%a%' ESCAPE '\' AND title LIKE
     * '%b%' ESCAPE '\'. The single-term branch produces the same text the loop would.
     */
    private String buildLikeClause(final String field, final String[] sanitizedSearchTerms) {
        String likeClause = "";
        if (sanitizedSearchTerms.length == 1) {
            likeClause += field + " LIKE " + sanitizedSearchTerms[0] + " ESCAPE '\\'";
        } else {
            // otherwise, do each word as a separate LIKE, tied together with
            // ANDs
            for (int i = 0; i < sanitizedSearchTerms.length; i++) {
                if (i != 0) {
                    likeClause += " AND ";
                }
                likeClause += field + " LIKE " + sanitizedSearchTerms[i] + " ESCAPE '\\'";
            }
        }
        return likeClause;
    }

    /**
     * Turns free text into quoted SQL LIKE literals. Quote variants become an apostrophe, and the
     * text is split on single spaces. % and _ are escaped with a backslash, apostrophes are
     * doubled, and each word is wrapped as '%word%'. For example, "50% it's" gives '%50\%%' and
     * '%it''s%'.
     */
    private String[] toLikePatterns(final String searchText) {

        // replace single quotes with proper escapes, ridding the string of some
        // "smart" quotes that are known to be problematic
        final String[] parts = searchText.replace("\u00b4", "'").replace("\u2018", "'").replace("\u2019", "'").replace("`", "'")
                        .replace("&#8216;", "'").replace("&#39;", "'").split(" ");
        for (int i = 0; i < parts.length; i++) {
            // escape % and _ characters since they're special chars in LIKE
            // strings
            // escape values are doubled to compensate for one action now and
            // another later
            parts[i] = parts[i].replaceAll("%", "\\\\%").replaceAll("_", "\\\\_").replaceAll("'", "''");
            // enclose word in %'s, the SQL match-any chars
            parts[i] = "'%" + parts[i] + "%'";
        }

        // The set removes repeated words, and the resulting array order is not defined. Two
        // consecutive spaces yield an empty part, which becomes '%%' and matches any non-null
        // value.
        final Set<String> spaceFreeSearchTextPatterns = new HashSet<String>(Arrays.asList(parts));

        return spaceFreeSearchTextPatterns.toArray(new String[] {});
    }

    /**
     * An item matches when all terms occur in its encoded text, or all in its title, or all in its
     * category. With a display block, the search covers that block's references in displayOrder.
     * Without one, it covers every stored item whose contentType does not contain "photo", newest
     * pubDate first. Media, keywords and saved flags are then loaded.
     */
    @Override
    public List<ContentItem> search(final DisplayBlock displayBlock, final String searchText) {
        final List<ContentItem> items = new ArrayList<ContentItem>();
        final SQLiteDatabase db = getReadableDatabase();

        final String[] searchTextPatterns = toLikePatterns(searchText);

        Cursor cursor;

        if (displayBlock != null) {
            // for searching items in specific sections
            final String search;
            // The patterns are placed into the SQL as literals already quoted and escaped by
            // toLikePatterns. The block id is an integer.
            search = "select * from " + TABLE_CONTENTS + " inner join " + TABLE_CONTENT_XREFS + " on " + TABLE_CONTENTS + ".guid = " + TABLE_CONTENT_XREFS + ".guid where " + TABLE_CONTENT_XREFS + ".dbId = " + String.valueOf(displayBlock.getId()) + " and ((" + buildLikeClause(TABLE_CONTENTS + ".encoded", searchTextPatterns) + ") or (" + buildLikeClause(TABLE_CONTENTS + ".title", searchTextPatterns) + ") or (" + buildLikeClause(TABLE_CONTENTS + ".category", searchTextPatterns) + ")) order by " + TABLE_CONTENT_XREFS + ".displayOrder;";

            Logger.logDebug(search);

            cursor = db.rawQuery(search, null);

        } else {
            final String savedSearch;
            // for searching app-wide items
            savedSearch = "select * from " + TABLE_CONTENTS + " where " + TABLE_CONTENTS + ".contentType NOT LIKE '%photo%' and ((" + buildLikeClause(TABLE_CONTENTS + ".encoded", searchTextPatterns) + ") or (" + buildLikeClause(TABLE_CONTENTS + ".title", searchTextPatterns) + ") or (" + buildLikeClause(TABLE_CONTENTS + ".category", searchTextPatterns) + ")) order by " + TABLE_CONTENTS + ".pubDate DESC;";

            Logger.logDebug(savedSearch);

            cursor = db.rawQuery(savedSearch, null);
        }

        try {
            final CursorSource source = new CursorSource(cursor);
            while (cursor.moveToNext()) {
                final ContentItem item = new ContentItem();
                item.readFromValueSource(source);
                items.add(item);
            }
        } finally {
            cursor.close();
        }

        for (final ContentItem item : items) {
            loadMediaItems(db, item);
            loadCategoryKeywords(db, item);
        }

        checkSavedContentItems(items);

        return items;
    }

    /**
     * Finds items whose externalId or link equals lookupValue exactly. The values are bound as
     * parameters, and the block filter and ordering follow the same rules as search.
     */
    @Override
    public List<ContentItem> contentLookup(final DisplayBlock displayBlock, final String lookupValue) {
        final List<ContentItem> items = new ArrayList<ContentItem>();
        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor;

        if (displayBlock != null) {
            // for searching items in specific sections
            final String search;
            search = "select * from " + TABLE_CONTENTS + " inner join " + TABLE_CONTENT_XREFS + " on " + TABLE_CONTENTS + ".guid = " + TABLE_CONTENT_XREFS + ".guid where " + TABLE_CONTENT_XREFS + ".dbId = ? and (" + TABLE_CONTENTS + ".externalId = ? or " + TABLE_CONTENTS + ".link = ?) order by " + TABLE_CONTENT_XREFS + ".displayOrder;";

            // Only the log text has the value placed inline; the executed query binds it.
            Logger.logDebug("select * from " + TABLE_CONTENTS + " inner join " + TABLE_CONTENT_XREFS + " on " + TABLE_CONTENTS + ".guid = " + TABLE_CONTENT_XREFS + ".guid where " + TABLE_CONTENT_XREFS + ".dbId = ? and (" + TABLE_CONTENTS + ".externalId = " + lookupValue + " or " + TABLE_CONTENTS + ".link = " + lookupValue + ") order by " + TABLE_CONTENT_XREFS + ".displayOrder;");

            cursor = db.rawQuery(search, new String[] {
                            String.valueOf(displayBlock.getId()), lookupValue, lookupValue
            });

        } else {
            final String savedSearch;
            // for searching app-wide items
            savedSearch = "select * from " + TABLE_CONTENTS + " where " + TABLE_CONTENTS + ".contentType NOT LIKE '%photo%' and (" + TABLE_CONTENTS + ".externalId = ? or " + TABLE_CONTENTS + ".link = ?) order by " + TABLE_CONTENTS + ".pubDate DESC;";

            Logger.logDebug("select * from " + TABLE_CONTENTS + " where " + TABLE_CONTENTS + ".contentType NOT LIKE '%photo%' and (" + TABLE_CONTENTS + ".externalId = " + lookupValue + " or " + TABLE_CONTENTS + ".link = " + lookupValue + ") order by " + TABLE_CONTENTS + ".pubDate DESC;");

            cursor = db.rawQuery(savedSearch, new String[] {
                            lookupValue, lookupValue
            });
        }

        try {
            final CursorSource source = new CursorSource(cursor);
            while (cursor.moveToNext()) {
                final ContentItem item = new ContentItem();
                item.readFromValueSource(source);
                items.add(item);
            }
        } finally {
            cursor.close();
        }

        for (final ContentItem item : items) {
            loadMediaItems(db, item);
            loadCategoryKeywords(db, item);
        }

        checkSavedContentItems(items);

        return items;
    }

    /**
     * Replaces all preferences. Every row is deleted, then one row is inserted per entry, in one
     * transaction, so a failed insert restores the previous set.
     */
    @Override
    public void setPreferences(final UserPreferences preferences) {
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            db.delete(TABLE_USER_PREFS, null, null);

            for (final Map.Entry<String, String> entry : preferences.entries().entrySet()) {
                final ContentValues cv = new ContentValues();
                cv.put("name", entry.getKey());
                cv.put("value", entry.getValue());
                db.insertOrThrow(TABLE_USER_PREFS, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each stored name and value pair is fed back through setValue.
     */
    @Override
    public UserPreferences getPreferences() {
        final UserPreferences preferences = new UserPreferences();
        final Cursor cursor = getReadableDatabase().query(TABLE_USER_PREFS, new String[] {
                        "name", "value"
        }, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                preferences.setValue(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return preferences;
    }

    /**
     * Starts a session whose id is the current time in milliseconds, so later sessions get larger
     * ids. updatePageViewSession and addPageView rely on this to treat the largest id as the
     * current session. The start time is stored as ISO text.
     */
    @Override
    public PageViewSession createPageViewSession(String networkType) {
        final SQLiteDatabase db = getWritableDatabase();
        PageViewSession session = null;
        try {
            db.beginTransaction();

            Date now = new Date();

            ContentValues cv = new ContentValues();
            cv.put("id", now.getTime());
            cv.put("start", VerveUtils.toISO(now));
            cv.put("network", networkType);

            Logger.logDBInsert(TABLE_PAGE_VIEW_SESSIONS, cv);
            db.insertOrThrow(TABLE_PAGE_VIEW_SESSIONS, null, cv);
            session = new PageViewSession(now.getTime(), networkType, now);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return session;
    }

    @Override
    public void updatePageViewSession(String networkType, Location location) {
        final SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.query(TABLE_PAGE_VIEW_SESSIONS, new String[] {
                "max(id)"
            }, null, null, null, null, null);

            // Only non-null arguments are written, so passing null keeps the session's stored
            // network or location.
            if (cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                if (networkType != null) {
                    cv.put("network", networkType);
                }
                if (location != null) {
                    cv.put("location", PageViewSession.encodeLocation(location));
                }
                db.update(TABLE_PAGE_VIEW_SESSIONS, cv, "id = ?", new String[] {
                    String.valueOf(cursor.getLong(0))
                });
                Logger.logDebug("Changed current network type to:" + networkType + " and location to:" + location);
            } else {
                throw new IllegalStateException("No session");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores a page view under the session with the largest id. It returns the number of page
     * views across all sessions, not only this one. For example, two views already stored in an
     * older session and one added now gives 3.
     */
    @Override
    public int addPageView(PageView pageView) {
        final SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        int numberOfPageViews = 0;
        try {
            db.beginTransaction();

            cursor = db.query(TABLE_PAGE_VIEW_SESSIONS, new String[] {
                "max(id)"
            }, null, null, null, null, null);
            long sessionId;
            if (cursor.moveToFirst()) {
                sessionId = cursor.getLong(0);
            } else {
                throw new IllegalStateException("No session");
            }
            // The first cursor is closed before the variable is reused, so the finally block only
            // has to close the count cursor.
            cursor.close();

            ContentValues cv = new ContentValues();
            pageView.save(cv);
            cv.put("sessionId", sessionId);

            Logger.logDBInsert(TABLE_PAGE_VIEWS, cv);
            db.insert(TABLE_PAGE_VIEWS, null, cv);

            cursor = db.query(TABLE_PAGE_VIEWS, new String[] {
                "count(*)"
            }, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                numberOfPageViews = cursor.getInt(0);
                Logger.logDebug("We got " + numberOfPageViews + " page entries");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
        return numberOfPageViews;
    }

    /**
     * Returns the session's page views in query order, or an empty list.
     */
    @Override
    public List<PageView> getPageViews(long sessionId) {
        final SQLiteDatabase db = getReadableDatabase();
        List<PageView> existingPageViews = new ArrayList<PageView>();
        Cursor cursor = db.query(TABLE_PAGE_VIEWS, null, "sessionId = ?", new String[] {
            String.valueOf(sessionId)
        }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                PageView view = new PageView();
                view.load(new CursorSource(cursor));
                existingPageViews.add(view);
            }
        } finally {
            cursor.close();
        }
        return existingPageViews;
    }

    @Override
    public List<PageViewSession> getPageViewSessions() {
        final SQLiteDatabase db = getReadableDatabase();
        List<PageViewSession> existingPageViewSessions = new ArrayList<PageViewSession>();
        Cursor cursor = db.query(TABLE_PAGE_VIEW_SESSIONS, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                PageViewSession session = new PageViewSession();
                session.load(new CursorSource(cursor));
                existingPageViewSessions.add(session);
            }
        } finally {
            cursor.close();
        }
        return existingPageViewSessions;
    }

    /**
     * Deletes a session's page views first, then the session row. The two deletes are not wrapped
     * in a transaction.
     */
    @Override
    public void removePageViewSession(long sessionId) {
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_PAGE_VIEWS, "sessionId = ?", new String[] {
            String.valueOf(sessionId)
        });
        db.delete(TABLE_PAGE_VIEW_SESSIONS, "id = ?", new String[] {
            String.valueOf(sessionId)
        });
    }

    /**
     * Saves a media item once per URL. The thumbnail, or the full image when there is no thumb
     * URL, is downloaded at the client size and stored as bytes in thumbArray. The full image is
     * downloaded into the file cache at the feed size, then the row is inserted. Any exception
     * along the way is logged and swallowed, so no row is written, yet the transaction still
     * commits.
     */
    @Override
    public void addMediaItem(final MediaItem mediaItem, final int clientWidthInDP, final int clientHeightInDP,
                    final int clientFeedWidthInDP, final int clientFeedHeightInDP) {

        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_MEDIA_SAVED, new String[] {
                "url"
            }, "url = ?", new String[] {
                mediaItem.getUrl()
            }, null, null, null);
            final boolean itemExisted = cursor.moveToFirst() && cursor.getString(0) != null;
            cursor.close();

            if (!itemExisted) {
                ContentValues cv = new ContentValues();
                mediaItem.save(cv);

                try {
                    final String thumbImageUrl = getMediaItemThumbUrl(mediaItem);

                    // Runtime download of image Scale and add to DB
                    // Thumbnail image download
                    byte[] thumbImage = imageCache.downloadImage(thumbImageUrl, clientWidthInDP, clientHeightInDP,
                                    true, imageCache, false);

                    cv.put("thumbArray", thumbImage);
                    // Full image download
                    imageCache.downloadImage(mediaItem.getUrl(), clientFeedWidthInDP, clientFeedHeightInDP, false,
                                    imageCache, true);
                    Logger.logDBInsert(TABLE_MEDIA_SAVED, cv);
                    db.insertOrThrow(TABLE_MEDIA_SAVED, null, cv);
                } catch (Exception e) {
                    Logger.logWarning("Unable to store image to Cache and DB", e);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void removeMediaItem(final MediaItem mediaItem) {
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            db.delete(TABLE_MEDIA_SAVED, "url = ?", new String[] {
                mediaItem.getUrl()
            });
            // The URL is removed from the image cache as well, inside the transaction, after the
            // row is deleted.
            imageCache.remove(mediaItem.getUrl());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * true selects JPEG items and false selects MP4 or 3GPP video items, matched by mediaType
     * prefix. Each row's stored thumbnail bytes are decoded into a Bitmap. BitmapFactory returns
     * null for bytes it cannot decode, so the thumbnail may be null.
     */
    @Override
    public List<MediaItem> getAllMediaItems(final boolean allPhotoItems) {
        final SQLiteDatabase db = getReadableDatabase();
        final List<MediaItem> imageList = new ArrayList<MediaItem>();
        Cursor cursor;
        
        ByteArrayInputStream bais = null;
        
        if (allPhotoItems) {
            cursor = db.query(TABLE_MEDIA_SAVED, null, "mediaType LIKE ?", new String[] {"image/jpeg%"}, null, null, null);    
        } else {
            cursor = db.query(TABLE_MEDIA_SAVED, null, "mediaType LIKE ? OR mediaType LIKE ?", new String[] {"video/mp4%", "video/3gpp%"}, null, null, null);    
        }
        
        
        try {
            final CursorSource source = new CursorSource(cursor);
            while (cursor.moveToNext()) {
                final MediaItem item = new MediaItem();
                item.load(source);
                byte[] thumbArray = cursor.getBlob(cursor.getColumnIndexOrThrow("thumbArray"));
                bais = new ByteArrayInputStream(thumbArray);
                Bitmap bitmap = BitmapFactory.decodeStream(bais);
                item.setThumbImage(bitmap);
                imageList.add(item);
            }
        } finally {
            try {
                cursor.close();
                bais.close();
            }catch(Exception exception){}
        }
        return imageList;
    }

    /**
     * Returns whatever the image cache reports for the URL at the feed size, or null when it
     * throws an IOException.
     */
    @Override
    public String getFullImagePath(final String fullImageUrl, final int clientFeedWidthInDP, final int clientFeedHeightInDP) {
        String fullImagePath = null;
        try {
            fullImagePath = imageCache.getFullImagePath(fullImageUrl, clientFeedWidthInDP, clientFeedHeightInDP);
        } catch (IOException e) {
            // no action required
        }
        return fullImagePath;
    }

    /**
     * A non-null url in a matching row means the media is saved. The transaction is never marked
     * successful, and because it only reads, ending it changes nothing.
     */
    @Override
    public boolean isMediaSaved(final String mediaUrl) {
        boolean isImageSaved = false;
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_MEDIA_SAVED, new String[] {
                "url"
            }, "url = ?", new String[] {
                mediaUrl
            }, null, null, null);
            isImageSaved = cursor.moveToFirst() && cursor.getString(0) != null;
            cursor.close();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
        return isImageSaved;
    }

    /**
     * Falls back to the full media URL when the item has no thumb URL, so addMediaItem always has
     * an image to download for the thumbnail.
     */
    public String getMediaItemThumbUrl(final MediaItem item) {
        final String thumbUrl = item.getThumbUrl();
        return thumbUrl == null ? item.getUrl() : thumbUrl;
    }
}

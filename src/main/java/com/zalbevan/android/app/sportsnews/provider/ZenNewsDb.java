/*
 * Defines the database contract shared with ZenNewsProvider: the database file name and schema
 * version, the MIME strings that getType reports, and the RSS item table's column names, URI
 * paths, content URIs, sort orders and CREATE statement. The provider registers the PATH_
 * constants with its UriMatcher, builds every query and write against TABLE_NAME, and hands
 * CREATE_SQL to its open helper. The content URIs are built from the provider's AUTHORITY, so both
 * classes must agree on it.
 */
package com.zalbevan.android.app.sportsnews.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ZenNews DB contracts and tables definitions
 */
public class ZenNewsDb {
    public static final String DB_FILE = "${_team?cap_first}News.db";
    /**
     * Raising this makes SQLiteOpenHelper call the provider's onUpgrade with the old and new
     * numbers, and that method decides whether rows survive.
     */
    public static final int DB_VERSION = 5;
    public static final String MIME_DIR_PREFIX = "vnd.android.cursor.dir";
    public static final String MIME_ITEM_PREFIX = "vnd.android.cursor.item";

    public static final class RssItemTable implements BaseColumns {

        public static final String MIME_ITEM = "vnd.zalbevan.rssitem";
        /**
         * Single rows, and MIN/MAX, report vnd.android.cursor.item/vnd.zalbevan.rssitem. Lists and
         * limited lists report the dir form.
         */
        public static final String MIME_TYPE_SINGLE = MIME_ITEM_PREFIX + "/" + MIME_ITEM;
        public static final String MIME_TYPE_MULTIPLE = MIME_DIR_PREFIX + "/" + MIME_ITEM;

        public static final String TABLE_NAME = "RSS_ITEM";

        // Table Columns
        public static final String TITLE = "TITLE";
        public static final String LINK = "LINK";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String PUB_DATE = "PUB_DATE";
        public static final String CREATOR = "CREATOR";
        public static final String AUTHOR = "AUTHOR";
        public static final String CONTENT = "CONTENT";
        public static final String CATEGORY = "CATEGORY";
        public static final String IS_READ = "IS_READ";

        /**
         * The # wildcard matches only digits, so rssitems/12 names row 12 and rssitems/limit/20
         * asks for 20 rows; the provider reads these values by path segment position.
         */
        public static final String PATH_SINGLE = "rssitems/#";
        public static final String PATH_MULTIPLE = "rssitems";
        public static final String PATH_MULTIPLE_LIMIT = "rssitems/limit/#";
        /**
         * These resolve to the single row with the smallest or largest _id, not the oldest or
         * newest by date.
         */
        public static final String PATH_MIN_INDEX = "rssitems/min";
        public static final String PATH_MAX_INDEX = "rssitems/max";

        // Content Uris
        public static final Uri CONTENT_URI = Uri.parse("content://" +
                ZenNewsProvider.AUTHORITY + "/" + PATH_MULTIPLE);

        /**
         * Writes in the provider notify this URI exactly as built, with its literal # segment.
         */
        public static final Uri CONTENT_LIMIT_URI = Uri.parse("content://" +
                ZenNewsProvider.AUTHORITY + "/" + PATH_MULTIPLE_LIMIT);

        public static final Uri CONTENT_MIN_INDEX_URI = Uri.parse("content://" +
                ZenNewsProvider.AUTHORITY + "/" + PATH_MIN_INDEX);

        public static final Uri CONTENT_MAX_INDEX_URI = Uri.parse("content://" +
                ZenNewsProvider.AUTHORITY + "/" + PATH_MAX_INDEX);

        // Sort order
        public static final String SORT_ORDER_ID_ASC = "_id ASC";
        public static final String SORT_ORDER_ID_DESC = "_id DESC";
        /**
         * Newest publication first, with ties broken alphabetically by title; PUB_DATE is a TEXT
         * column, so rows are compared by the stored string.
         */
        public static final String DEFAULT_SORT_ORDER = "PUB_DATE DESC, TITLE ASC";

        // Create SQL
        public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + "( " +
                _ID + " INTEGER PRIMARY KEY, " +
                TITLE + " TEXT NOT NULL, " +
                LINK + " TEXT NOT NULL UNIQUE, " +
                DESCRIPTION + " TEXT, " +
                PUB_DATE + " TEXT, " +
                CREATOR + " TEXT, " +
                AUTHOR + " TEXT, " +
                CONTENT + " TEXT, " +
                IS_READ + " BOOLEAN );";
    }
}

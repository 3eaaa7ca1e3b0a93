/*
 * Serves the RSS item table through content URIs, backed by one SQLite database that is opened in
 * onCreate and kept in a static field. Each entry point runs the URI through the shared UriMatcher
 * and either builds SQL for the matched shape or throws IllegalArgumentException. Queries register
 * the requested URI on the returned cursor. Inserts, updates and deletes notify the list and limit
 * URIs so that those cursors reload. Inserts go through findArticleByLink first, so an article
 * whose link is already stored is not inserted again.
 */
package com.zalbevan.android.app.sportsnews.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalbevan.android.app.sportsnews.Config;

public class ZenNewsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zalbevan.android.app.nfl.eaglesnews.provider";
    private static final String TAG = ZenNewsProvider.class.getSimpleName();

    /**
     * Codes returned by URI_MATCHER; an unregistered URI yields NO_MATCH, which every switch below
     * sends to its throwing default branch.
     */
    private static final int TYPE_RSSITEM_MULTI = 0;
    private static final int TYPE_RSSITEM_SINGLE = 1;
    private static final int TYPE_RSSITEM_MULTI_LIMIT = 2;
    private static final int TYPE_RSSITEM_MIN = 3;
    private static final int TYPE_RSSITEM_MAX = 4;

    private static UriMatcher URI_MATCHER = null;
    /**
     * Set once in onCreate and used by every query and write; being public and static, the same
     * handle is reachable outside the provider.
     */
    public static SQLiteDatabase mDb;

    static {
        // The patterns cannot collide: # matches only digits, so rssitems/min and rssitems/max
        // never match rssitems/#.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_MULTIPLE,
                TYPE_RSSITEM_MULTI);
        URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_SINGLE,
                TYPE_RSSITEM_SINGLE);
        URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_MULTIPLE_LIMIT,
                TYPE_RSSITEM_MULTI_LIMIT);
        URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_MIN_INDEX,
                TYPE_RSSITEM_MIN);
        URI_MATCHER.addURI(AUTHORITY, ZenNewsDb.RssItemTable.PATH_MAX_INDEX,
                TYPE_RSSITEM_MAX);
    }

    /**
     * Opens ZenNewsDb.DB_FILE at DB_VERSION, creating the table on first open and running
     * onUpgrade when the stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, ZenNewsDb.DB_FILE, null, ZenNewsDb.DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (Config.INFO) {
                Log.i(TAG, "[DatabaseHelper.onCreate()]");
            }
            db.execSQL(ZenNewsDb.RssItemTable.CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // v2 -> v3 only purges the rows; any other upgrade recreates the table
            if (newVersion == 3 && oldVersion == 2 ) {
                db.execSQL("DELETE FROM " + ZenNewsDb.RssItemTable.TABLE_NAME);
                if (Config.INFO) {
                    Log.i(TAG, "[DatabaseHelper.onUpgrade()] v2 -> v3 purge table rows in " + ZenNewsDb.RssItemTable.TABLE_NAME);
                }
            } else {
                // Any other pair drops the table and rebuilds it from CREATE_SQL: an upgrade from
                // 4 to 5, or straight from 2 to 5, loses every stored row.
                db.execSQL("DROP TABLE IF EXISTS " + ZenNewsDb.RssItemTable.TABLE_NAME);
                onCreate(db);
                if (Config.INFO) {
                    Log.i(TAG, "[DatabaseHelper.onUpgrade()] v1 -> v3 drop table " + ZenNewsDb.RssItemTable.TABLE_NAME);
                }
            }
        }
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper helper = new DatabaseHelper(getContext());
        // Opening for write here runs onCreate or onUpgrade immediately, so schema work happens
        // when the provider starts, not on the first query.
        mDb = helper.getWritableDatabase();
        return (mDb != null);
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        // Unknown URIs throw here instead of returning null, as they do in query, insert, update
        // and delete.
        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
            case TYPE_RSSITEM_MULTI_LIMIT:
                type = ZenNewsDb.RssItemTable.MIME_TYPE_MULTIPLE;
                break;
            case TYPE_RSSITEM_SINGLE:
            case TYPE_RSSITEM_MIN:
            case TYPE_RSSITEM_MAX:
                type = ZenNewsDb.RssItemTable.MIME_TYPE_SINGLE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;
        String limit = null;
        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
                qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
                orderBy = ZenNewsDb.RssItemTable.DEFAULT_SORT_ORDER;
                break;
            case TYPE_RSSITEM_SINGLE:
                qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
                // For rssitems/42 the segments are [rssitems, 42], so the builder adds _id = 42
                // ahead of any caller selection.
                qb.appendWhere(ZenNewsDb.RssItemTable._ID + " = " + uri.getPathSegments().get(1));
                orderBy = ZenNewsDb.RssItemTable.DEFAULT_SORT_ORDER;
                break;
            case TYPE_RSSITEM_MULTI_LIMIT:
                qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
                // For rssitems/limit/20 the segments are [rssitems, limit, 20], so the string 20
                // becomes the SQL LIMIT.
                limit = uri.getPathSegments().get(2);
                if (Config.DEBUG) {
                    Log.d(TAG, "[query] multi query w/ limit, limit = " + limit);
                }
                orderBy = ZenNewsDb.RssItemTable.DEFAULT_SORT_ORDER;
                break;
            case TYPE_RSSITEM_MIN:
                qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
                // The MIN and MAX cases are the same one-row query and differ only in whether _id
                // sorts up or down.
                limit = "1";
                orderBy = ZenNewsDb.RssItemTable.SORT_ORDER_ID_ASC;
                break;
            case TYPE_RSSITEM_MAX:
                qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);
                limit = "1";
                orderBy = ZenNewsDb.RssItemTable.SORT_ORDER_ID_DESC;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }

        // A non-empty caller sort order replaces the default for every URI type, MIN and MAX
        // included, so the single row returned may no longer be the lowest or highest _id.
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }

        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, orderBy, limit);
        // The cursor watches the exact URI it was queried with, so it is told to reload when a
        // change is notified on that URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The copy keeps the caller's object unchanged, and a null argument becomes empty values
        // instead of failing on the lookup below.
        ContentValues tempValues = values == null? new ContentValues() : new ContentValues(values);
        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
                long rowId = 0;
                String link = tempValues.getAsString(ZenNewsDb.RssItemTable.LINK);
                // With no link, rowId stays 0, so the row is neither looked up nor inserted and
                // the method returns null.
                if (!TextUtils.isEmpty(link)) {
                    rowId = findArticleByLink(link);
                }

                // Only a lookup miss (-1) reaches the insert; if SQLiteDatabase.insert fails it
                // also returns -1, which produces a null result below.
                if (rowId < 0) {
                    rowId = mDb.insert(ZenNewsDb.RssItemTable.TABLE_NAME, "", tempValues);
                    notifyQueryUris();
                }

                Uri itemUri = ZenNewsDb.RssItemTable.CONTENT_URI;
                // A positive id covers both cases: a new row, or an existing row with the same
                // link, which is returned as rssitems/<id> without being written again.
                if (rowId > 0) {
                    itemUri = ContentUris.withAppendedId(itemUri, rowId);
                } else {
                    itemUri = null;
                }
                return itemUri;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
                count = mDb.update(ZenNewsDb.RssItemTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case TYPE_RSSITEM_SINGLE:
                // For rssitems/42 with selection IS_READ=0 this builds _id=42 AND (IS_READ=0); the
                // parentheses keep any OR inside the caller's selection from escaping the id
                // filter.
                StringBuilder where = new StringBuilder(ZenNewsDb.RssItemTable._ID);
                where.append("=").append(uri.getPathSegments().get(1));

                if (!TextUtils.isEmpty(selection)) {
                    where.append(" AND (").append(selection).append(")");
                }
                count = mDb.update(ZenNewsDb.RssItemTable.TABLE_NAME, values, where.toString(), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }

        // Observers are notified even when no row changed.
        notifyQueryUris();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
                count = mDb.delete(ZenNewsDb.RssItemTable.TABLE_NAME, selection, selectionArgs);
                break;
            case TYPE_RSSITEM_SINGLE:
                StringBuilder where = new StringBuilder(ZenNewsDb.RssItemTable._ID);
                where.append("=").append(uri.getPathSegments().get(1));

                // Same composition as update: the id from segment 1 comes first, and the caller's
                // selection is wrapped and ANDed onto it.
                if (!TextUtils.isEmpty(selection)) {
                    where.append(" AND (").append(selection).append(")");
                }
                count = mDb.delete(ZenNewsDb.RssItemTable.TABLE_NAME, where.toString(), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }
        notifyQueryUris();
        return count;
    }

    /**
     * Returns the _id of the first row whose LINK equals the argument, or -1 when there is none;
     * the bound ? parameter carries the link text as a value.
     */
    private long findArticleByLink(String link) {
        long rowId = -1;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ZenNewsDb.RssItemTable.TABLE_NAME);

        Cursor cursor = qb.query(mDb, new String[] {ZenNewsDb.RssItemTable._ID},
                ZenNewsDb.RssItemTable.LINK + " = ?", new String[] {link}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Because LINK is UNIQUE, at most one row can match, so taking the first row is
                // enough.
                rowId = cursor.getLong(cursor.getColumnIndex(ZenNewsDb.RssItemTable._ID));
            }
            cursor.close();
        }

        return rowId;
    }

    /**
     * Called after every update, delete and insert attempt to alert observers of the list and
     * limit URIs.
     */
    private void notifyQueryUris () {
        // Observers of individual row URIs are not notified here; only the list URI and the limit
        // URI are.
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(ZenNewsDb.RssItemTable.CONTENT_URI, null);
        cr.notifyChange(ZenNewsDb.RssItemTable.CONTENT_LIMIT_URI, null);
    }
}

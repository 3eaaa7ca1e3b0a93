/*
 * Checks the news provider end to end through the application's ContentResolver, with each test
 * starting from a fresh database. Small helpers build URIs, insert articles and read one column
 * back from the returned cursors. The tests cover the provider's whole contract: opening and
 * upgrading the database, list order and limits, single rows, minimum and maximum id, update and
 * delete counts, change notifications, MIME types, and refusal of URIs an operation does not
 * serve.
 */
package com.zalbevan.android.app.sportsnews.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalbevan.android.app.sportsnews.provider.ZenNewsDb.RssItemTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Each job of the provider, through the application's ContentResolver, with the provider that
 * the manifest registers and that Robolectric, as the host, starts on the first call.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenNewsProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Builds a URI under the provider's authority, so "rssitems/7" addresses the row with id 7.
     */
    private static Uri uri(String path) {
        return Uri.parse("content://" + ZenNewsProvider.AUTHORITY + "/" + path);
    }

    /**
     * Returns whatever URI the provider answers with, including null when it refuses the row.
     */
    private Uri insert(String link, String title, String pubDate) {
        ContentValues values = new ContentValues();
        values.put(RssItemTable.LINK, link);
        values.put(RssItemTable.TITLE, title);
        values.put(RssItemTable.PUB_DATE, pubDate);
        return resolver.insert(RssItemTable.CONTENT_URI, values);
    }

    /** The given column of every row, in cursor order. */
    private List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    private List<String> titles(Uri uri, String selection, String[] args, String sortOrder) {
        return column(resolver.query(uri, null, selection, args, sortOrder), RssItemTable.TITLE);
    }

    @Test
    public void startOpensTheDatabaseFileAtItsVersion() {
        // Acquiring the client is what starts the provider, so the database file exists afterwards
        // even before any query runs.
        ContentProviderClient client = resolver.acquireContentProviderClient(ZenNewsProvider.AUTHORITY);
        assertTrue(client.getLocalContentProvider() instanceof ZenNewsProvider);
        client.close();

        assertTrue(app.getDatabasePath(ZenNewsDb.DB_FILE).exists());
        // The database field is read statically from the provider, so this checks the connection
        // the running provider actually holds.
        assertEquals(ZenNewsDb.DB_VERSION, ZenNewsProvider.mDb.getVersion());
        assertEquals(0, titles(RssItemTable.CONTENT_URI, null, null, null).size());
    }

    @Test
    public void startOverAnOlderDatabaseRecreatesTheTable() {
        // The databases directory is created by hand because nothing has opened a database yet in
        // this test, and opening a file in a missing directory would fail.
        app.getDatabasePath(ZenNewsDb.DB_FILE).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(ZenNewsDb.DB_FILE), null);
        old.execSQL("CREATE TABLE RSS_ITEM (_id INTEGER PRIMARY KEY, TITLE TEXT)");
        old.execSQL("INSERT INTO RSS_ITEM (TITLE) VALUES ('old')");
        // A version one below the current one makes the provider find an older schema when it
        // opens the file.
        old.setVersion(ZenNewsDb.DB_VERSION - 1);
        old.close();

        // No rows means the old row was dropped; the insert below succeeding also shows the new
        // LINK and PUB_DATE columns exist, which the old table lacked.
        assertEquals(0, titles(RssItemTable.CONTENT_URI, null, null, null).size());
        assertNotNull(insert("http://a", "new", "1"));
        assertEquals(ZenNewsDb.DB_VERSION, ZenNewsProvider.mDb.getVersion());
    }

    @Test
    public void insertStoresAnArticleOnceAndRefusesOneWithoutLinkOrTitle() {
        Uri stored = insert("http://a", "A", "2024-01-01");
        // Relies on the empty database, so the first row gets id 1.
        assertEquals(ContentUris.withAppendedId(RssItemTable.CONTENT_URI, 1), stored);
        assertEquals(List.of("A"), titles(stored, null, null, null));

        // A second insert with the same link returns the first row's URI and leaves its title as
        // "A", as the list check below confirms.
        assertEquals(stored, insert("http://a", "A again", "2024-01-02"));
        assertNull(insert(null, "no link", "2024-01-03"));
        assertNull(insert("http://b", null, "2024-01-03"));
        assertEquals(List.of("A"), titles(RssItemTable.CONTENT_URI, null, null, null));
    }

    @Test
    public void listIsNewestFirstThenByTitleAndTakesTheCallersTerms() {
        insert("http://1", "B", "2024-01-01");
        insert("http://2", "C", "2024-01-02");
        insert("http://3", "A", "2024-01-01");
        // Rows are B (2024-01-01, id 1), C (2024-01-02, id 2) and A (2024-01-01, id 3); newest
        // first gives C, then the tie on 2024-01-01 sorted by title gives A before B.
        assertEquals(List.of("C", "A", "B"), titles(RssItemTable.CONTENT_URI, null, null, null));
        // A caller's sort order replaces the default, so ascending id gives insertion order B, C,
        // A.
        assertEquals(List.of("B", "C", "A"), titles(RssItemTable.CONTENT_URI, null, null, "_id ASC"));
        // A selection keeps the default order, so of the two 2024-01-01 rows A comes before B.
        assertEquals(List.of("A", "B"), titles(RssItemTable.CONTENT_URI,
                RssItemTable.PUB_DATE + " = ?", new String[] {"2024-01-01"}, null));

        Cursor projected = resolver.query(RssItemTable.CONTENT_URI,
                new String[] {RssItemTable.LINK}, null, null, null);
        assertEquals(List.of(RssItemTable.LINK), List.of(projected.getColumnNames()));
        projected.close();
    }

    @Test
    public void readOneGivesThatRowOrNone() {
        insert("http://1", "A", "1");
        Uri second = insert("http://2", "B", "2");
        assertEquals(List.of("B"), titles(second, null, null, null));
        assertEquals(0, titles(uri("rssitems/99"), null, null, null).size());
    }

    @Test
    public void limitGivesTheFirstRowsInListOrder() {
        insert("http://1", "A", "1");
        insert("http://2", "B", "2");
        insert("http://3", "C", "3");
        // List order is C, B, A by date, so a limit of 2 takes C and B rather than the first two
        // inserted.
        assertEquals(List.of("C", "B"), titles(uri("rssitems/limit/2"), null, null, null));
    }

    @Test
    public void minAndMaxGiveTheSmallestAndLargestId() {
        // The dates are chosen so that list order (middle, first, last) differs from id order,
        // proving that min and max go by id rather than by date.
        insert("http://1", "first", "2");
        insert("http://2", "middle", "3");
        insert("http://3", "last", "1");
        assertEquals(List.of("first"), titles(RssItemTable.CONTENT_MIN_INDEX_URI, null, null, null));
        assertEquals(List.of("last"), titles(RssItemTable.CONTENT_MAX_INDEX_URI, null, null, null));
    }

    @Test
    public void updateCountsRowsAndKeepsAnIdToItsRow() {
        Uri a = insert("http://a", "A", "1");
        insert("http://b", "B", "2");
        ContentValues read = new ContentValues();
        read.put(RssItemTable.IS_READ, 1);

        String either = "TITLE = ? OR TITLE = ?";
        // The selection matches both rows, yet only 1 is updated, because the id in the URI also
        // restricts the rows.
        assertEquals(1, resolver.update(a, read, either, new String[] {"A", "B"}));
        assertEquals(List.of("A"), titles(RssItemTable.CONTENT_URI, "IS_READ = 1", null, null));
        // Both rows count even though A is already read, since the count is rows matched, not rows
        // changed.
        assertEquals(2, resolver.update(RssItemTable.CONTENT_URI, read, null, null));
    }

    @Test
    public void deleteCountsRowsAndKeepsAnIdToItsRow() {
        Uri a = insert("http://a", "A", "1");
        insert("http://b", "B", "2");
        insert("http://c", "C", "3");

        // As with update, the id in the URI narrows a selection that matches A and B down to row A
        // alone.
        assertEquals(1, resolver.delete(a, "TITLE = ? OR TITLE = ?", new String[] {"A", "B"}));
        assertEquals(List.of("C", "B"), titles(RssItemTable.CONTENT_URI, null, null, null));
        // Deleting a row that is already gone returns 0 rather than failing.
        assertEquals(0, resolver.delete(a, null, null));
        assertEquals(1, resolver.delete(RssItemTable.CONTENT_URI, "TITLE = ?", new String[] {"B"}));
        assertEquals(List.of("C"), titles(RssItemTable.CONTENT_URI, null, null, null));
    }

    @Test
    public void observersAreToldOfChangesAndCursorsWatchTheirRequestUri() {
        Uri limit = uri("rssitems/limit/5");
        for (Uri request : new Uri[] {RssItemTable.CONTENT_URI, uri("rssitems/7"), limit,
                RssItemTable.CONTENT_MIN_INDEX_URI, RssItemTable.CONTENT_MAX_INDEX_URI}) {
            Cursor cursor = resolver.query(request, null, null, null, null);
            // Every query shape, including a limit or an id that matches nothing, watches the
            // exact URI it was asked for.
            assertEquals(request, cursor.getNotificationUri());
            cursor.close();
        }

        ShadowContentResolver shadow = shadowOf(resolver);
        List<Uri> expected = List.of(RssItemTable.CONTENT_URI, RssItemTable.CONTENT_LIMIT_URI);
        ContentValues read = new ContentValues();
        read.put(RssItemTable.IS_READ, 1);
        // The selection "0" matches no rows, yet observers are still told, so notification does
        // not depend on the row count.
        resolver.update(RssItemTable.CONTENT_URI, read, "0", null);
        assertEquals(expected, notified(shadow));
        // The recorded notifications are cleared between steps so each comparison sees only the
        // last operation's notifications.
        shadow.getNotifiedUris().clear();
        // Deleting id 7, which does not exist, still notifies the same two URIs.
        resolver.delete(uri("rssitems/7"), null, null);
        assertEquals(expected, notified(shadow));
        shadow.getNotifiedUris().clear();
        insert("http://a", "A", "1");
        assertEquals(expected, notified(shadow));
    }

    /**
     * Keeps the notification order, which matters because the expected list is compared element by
     * element.
     */
    private static List<Uri> notified(ShadowContentResolver shadow) {
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri notified : shadow.getNotifiedUris()) {
            uris.add(notified.uri);
        }
        return uris;
    }

    @Test
    public void typesAreDirForListsAndItemForSingleRows() {
        String dir = RssItemTable.MIME_TYPE_MULTIPLE;
        String item = RssItemTable.MIME_TYPE_SINGLE;
        // List-shaped URIs, the full list and limited lists, report the multiple-row type; the id,
        // min and max URIs return at most one row and report the single-row type.
        assertEquals(dir, resolver.getType(RssItemTable.CONTENT_URI));
        assertEquals(dir, resolver.getType(uri("rssitems/limit/3")));
        assertEquals(item, resolver.getType(uri("rssitems/3")));
        assertEquals(item, resolver.getType(RssItemTable.CONTENT_MIN_INDEX_URI));
        assertEquals(item, resolver.getType(RssItemTable.CONTENT_MAX_INDEX_URI));
    }

    @Test
    public void aUriItDoesNotServeIsRefused() {
        Uri unknown = uri("teams");
        ContentValues values = new ContentValues();
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        // A URI shape the provider knows is still refused by an operation that does not serve it:
        // insert only on the list URI, update not on min, delete not on a limit.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(uri("rssitems/1"), values));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(uri("rssitems/min"), values, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(uri("rssitems/limit/1"), null, null));
    }
}

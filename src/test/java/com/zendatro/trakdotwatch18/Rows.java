/*
 * Keeps a column list and rows in memory and answers every query with them, whatever the URI,
 * projection or selection; only a "limit offset, count" in the sort order narrows the result.
 * Writes change nothing and report nothing done.
 */
package com.zendatro.trakdotwatch18;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A content provider holding rows a test supplies (contacts, call log, SMS inbox), as a phone's
 * own providers would. A query gets the rows in the order they were added, cut by a
 * "limit offset, count" at the end of its sort order, as SQLite does.
 */
public class Rows extends ContentProvider {
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Empty until with() is called, so a provider created without it yields empty cursors with no
     * columns.
     */
    private String[] columns = new String[0];

    /**
     * Replaces the columns but appends the rows, and returns this so it can be chained after
     * create().get().
     */
    public Rows with(String[] columns, Object[]... rows) {
        this.columns = columns;
        for (Object[] row : rows) {
            this.rows.add(row);
        }
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns);
        int offset = 0;
        int count = rows.size();
        if (sortOrder != null && sortOrder.contains("limit")) {
            // Reads the text after "limit" and splits it at the comma: "date DESC limit 10, 5"
            // gives offset 10 and count 5; both numbers are required.
            String[] limit = sortOrder.substring(sortOrder.indexOf("limit") + 5).split(",");
            offset = Integer.parseInt(limit[0].trim());
            count = Integer.parseInt(limit[1].trim());
        }
        // Both ends are capped at the row count: with 3 rows, offset 2 and count 5 give subList(2,
        // 3), one row; offset 5 gives subList(3, 3), none.
        for (Object[] row : rows.subList(Math.min(offset, rows.size()), Math.min(offset + count, rows.size()))) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

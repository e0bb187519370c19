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
 * own providers would. Every query gets all its rows, in the order they were added.
 */
public class Rows extends ContentProvider {
    private final List<Object[]> rows = new ArrayList<>();
    private String[] columns = new String[0];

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
        for (Object[] row : rows) {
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

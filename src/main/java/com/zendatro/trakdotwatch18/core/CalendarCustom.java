/*
 * Looks up calendar events through the supplied ContentResolver, matching rows whose dtstart
 * equals the given string and reading the first match's title and description before closing the
 * cursor.
 */
package com.zendatro.trakdotwatch18.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class CalendarCustom {

    private static final String CALENDAR_EVENT_URI = "content://calendar//events";



    private ContentResolver contentResolver;

    public CalendarCustom(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }
    public String getEvent(String date){
        Uri uri = Uri.parse(CALENDAR_EVENT_URI);
        String whereString = "dtstart=?";
        String[] selectionArgs = new String[]{date};
        // The date goes in as the bound value for the single ? placeholder, so it is compared as a
        // value and never spliced into the SQL text.
        Cursor mCursor = contentResolver.query(uri,null,whereString,selectionArgs,null);
        if(mCursor.moveToFirst()){
            String title = mCursor.getString(mCursor.getColumnIndex("title")); // 标题
            String content = mCursor.getString(mCursor.getColumnIndex("description")); //内容
        }
        mCursor.close();
        return null;
    }

}

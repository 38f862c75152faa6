/*
 * Implements an in-memory ContentProvider whose rows are _id and token, which the SSO tests
 * register under another package's authority. insert adds or replaces a row by id, query returns
 * all rows and remembers the cursor so tests can check that readers closed it, and delete removes
 * one row or all of them depending on the URI.
 */
package com.meldelix.identities.sso;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Another app's token provider (rows _id and token), registered by the tests under that app's name.
 */
public class TokenProvider extends ContentProvider {
    /**
     * Keeps insertion order, so query lists rows in the order their ids were first inserted;
     * inserting an existing id replaces its token in place.
     */
    private final Map<Long, String> tokens = new LinkedHashMap<>();
    /**
     * Package-private so tests in this package can call isClosed on it.
     */
    Cursor lastCursor;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "token"});
        for (Map.Entry<Long, String> row : tokens.entrySet()) {
            cursor.addRow(new Object[] {row.getKey(), row.getValue()});
        }
        lastCursor = cursor;
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        tokens.put(values.getAsLong("_id"), values.getAsString("token"));
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = tokens.size();
        if (uri.getPathSegments().size() > 1) {
            tokens.remove(Long.parseLong(uri.getLastPathSegment()));
        } else {
            tokens.clear();
        }
        // Returns size before minus size after, so deleting an id that isn't present returns 0.
        return count - tokens.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

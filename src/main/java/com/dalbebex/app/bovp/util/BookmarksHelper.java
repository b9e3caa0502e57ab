/*
 * Keeps bookmarked activities in a map keyed by location id and mirrors that map to a private app
 * file by Java serialization. The constructor loads the file, every add or remove rewrites the
 * whole file, and reads are served from memory.
 */
package com.dalbebex.app.bovp.util;

import android.content.Context;

import com.dalbebex.app.bovp.model.Activity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains all functionality for Saving and Managing a list of Bookmarked Activities.
 * 
 */
public class BookmarksHelper {

    private static final String BO_BOOKMARKS = "BO_BOOKMARKS";

    private final Context mContext;
    private Map<String, Activity> mBookmarks;

    public BookmarksHelper(Context context) {
        mContext = context;
        mBookmarks = new HashMap<String, Activity>();
        loadBookmarks();
    }

    public void addBookmark(Activity bookmark) {
        // An activity whose location id is already present is ignored, and no write happens.
        if (!mBookmarks.containsKey(bookmark.getLocationId())) {
            mBookmarks.put(bookmark.getLocationId(), bookmark);
            saveBookmarks();
        }
    }

    public List<Activity> getBookmarks() {
        // An empty map may mean the file was never read, so the file is tried again.
        if (mBookmarks.isEmpty()) {
            loadBookmarks();
        }
        // A new list is returned, so callers can change it without touching the map.
        return new ArrayList<Activity>(mBookmarks.values());
    }

    public boolean hasBookmark(Activity bookmark) {
        return mBookmarks.containsKey(bookmark.getLocationId());
    }

    public boolean hasBookmark(String bookmarkId) {
        return mBookmarks.containsKey(bookmarkId);
    }

    public void removeBookmark(Activity bookmark) {
        mBookmarks.remove(bookmark.getLocationId());
        saveBookmarks();
    }

    @SuppressWarnings("unchecked")
    private void loadBookmarks() {
        try {
            FileInputStream fis = mContext.openFileInput(BO_BOOKMARKS);
            ObjectInputStream is = new ObjectInputStream(fis);
            mBookmarks = (Map<String, Activity>) is.readObject(); // HashMap has to implement Serializable
            is.close();
        } catch (Exception e) {
            // A failure, such as no file yet, is only printed and leaves the map unchanged.
            e.printStackTrace();
        }
    }

    private void saveBookmarks() {
        try {
            FileOutputStream fos = mContext.openFileOutput(BO_BOOKMARKS, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(mBookmarks);
            os.close();
        } catch (Exception e) {
            // A failed write is only printed, and the map in memory still holds the change.
            e.printStackTrace();
        }
    }
}

/*
 * A lazily created, synchronized singleton that reads the signed-in user's object id from the
 * preferences; getObjectId gives -1 when no id is stored.
 */
package dev.ralvilin.manager;

import dev.ralvilin.common.util.SharedPreferenceUtils;

/**
 * The signed-in user. Sign-in stores the user's object id in preferences; this reads it back.
 */
public class UserManager {
    private static final String KEY_OBJECT_ID = "dev.ralvilin.USER_OBJECT_ID";

    private static UserManager instance;

    /**
     * synchronized, so two threads calling this for the first time cannot create two instances.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    private UserManager() {
    }

    public int getObjectId() {
        return SharedPreferenceUtils.getInstance().getIntPreferences(KEY_OBJECT_ID);
    }
}

/*
 * Callback pair that reports either a loaded user profile or a failed load.
 */
package com.welderex.custom.loader;

import com.welderex.model.UsersDTO;

public abstract class UserCallback {
    public abstract void onUserLoaded(UsersDTO user);
    public abstract void onFailure();
}

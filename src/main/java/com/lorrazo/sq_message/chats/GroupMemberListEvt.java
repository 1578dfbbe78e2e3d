/*
 * Loader callback for a group's member list. An error shows a short toast, and cancel and
 * after-fetch do nothing. A loaded result goes to ChatsInfoActivity's static showGroupMembers
 * unless the activity is finishing.
 */
package com.lorrazo.sq_message.chats;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * Hands the loaded list of a group's members (jxtgroupMemberList) to ChatsInfoActivity.showGroupMembers.
 */
class GroupMemberListEvt implements CtDataLoader.OnCtDataEvent {
    private final ChatsInfoActivity activity;

    GroupMemberListEvt(ChatsInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterFetchData() {
    }

    @Override
    public void onDataCanceled() {
    }

    @Override
    public void onDataError(String msg) {
        UserApp.showShortToast(msg);
    }

    @Override
    public void onDataLoaded(CtDataLoader loader) {
        // A response that arrives while the activity is finishing is dropped, so a closing screen
        // is not updated.
        if (!activity.isFinishing())
            ChatsInfoActivity.showGroupMembers(activity, loader);
    }
}

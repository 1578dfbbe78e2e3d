/*
 * Extends a list view so that a leftward swipe on a row opens a delete popup beside that row.
 * dispatchTouchEvent records the down point and touched row, and it turns swipeMode on once the
 * finger moves left past the touch slop while staying vertically within it. onTouchEvent then
 * keeps those events from the list and shows the popup, and UP or CANCEL end the swipe. The static
 * popupWindow is shared by all instances and points to one instance's own popup. Construction sets
 * it, attaching restores it when it is null, and detaching clears it only when it is this
 * instance's popup.
 */
package com.lorrazo.sq_message.chats;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_message.AppResIds;
import com.lorrazo.weixun.chatlist.ChatListData;

import java.util.List;
import java.util.Map;

public class ChatsListViewDelete extends XListView {

    private View touchedItemView;
    private boolean swipeMode;
    private int touchSlop, downX, downY, moveX, moveY;
    int touchedPosition;
    private LayoutInflater inflater;
    private TextView deleteButton;
    private int popupHeight;
    static PopupWindow popupWindow;
    private PopupWindow ownPopupWindow;
    Activity activity;

    public ChatsListViewDelete(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        inflater = LayoutInflater.from(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        View popupView = inflater.inflate(AppResIds.layout.popup_delete, null);
        deleteButton = (TextView) popupView.findViewById(AppResIds.id.popup_delete_text);
        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ownPopupWindow = popupWindow;
        // Measuring with a zero (unspecified) spec before the popup is ever shown yields
        // popupHeight, which is later used to center the popup on the row.
        popupWindow.getContentView().measure(0, 0);
        popupHeight = popupWindow.getContentView().getMeasuredHeight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (popupWindow == null) {
            popupWindow = ownPopupWindow;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ownPopupWindow.dismiss();
        if (popupWindow == ownPopupWindow) {
            popupWindow = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int actionType = event.getAction();
        int event_x = (int) event.getX();
        int event_y = (int) event.getY();
        switch (actionType) {
        case MotionEvent.ACTION_DOWN:
            downX = event_x;
            downY = event_y;
            // A touch while the popup is open only dismisses it and returns false, so the list
            // gets no down event and no row is clicked.
            if (popupWindow.isShowing()) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            } else {
                touchedPosition = pointToPosition(downX, downY);
                // Children cover only the visible rows, so the adapter position is offset:
                // position 12 with first visible 10 is child 2. A touch outside any row gives a
                // null view, which onTouchEvent checks for.
                touchedItemView = getChildAt(touchedPosition - getFirstVisiblePosition());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            moveX = event_x;
            moveY = event_y;
            // With touchSlop 16 and a down at (300, 100), a move to (270, 105) qualifies: it is 30
            // px left and only 5 px vertical. swipeMode then stays set until UP or CANCEL.
            if (moveX < downX && Math.abs(moveX - downX) > touchSlop && Math.abs(moveY - downY) < touchSlop) {
                swipeMode = true;
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionType = event.getAction();
        boolean isEvent = true;
        // While swiping, super.onTouchEvent is skipped and true is returned, so the list neither
        // scrolls nor registers a click.
        if (swipeMode) {
            switch (actionType) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swipeMode = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int[] location = new int[2];
                if (touchedItemView != null) {
                    touchedItemView.getLocationOnScreen(location);
                    popupWindow.setAnimationStyle(AppResIds.style.popup_anim);
                    popupWindow.update();
                    
                    // The popup is shown again and the listener rebuilt on every MOVE, each time
                    // with the current ChatListData.itemList and this view.
                    List<Map<String, Object>> chatList = ChatListData.itemList;
                    
                    // show the popup to the right of the touched item, vertically centered
                    popupWindow.showAtLocation(touchedItemView, 51, location[0] + touchedItemView
                            .getWidth(), location[1] + touchedItemView.getHeight() / 2 - popupHeight / 2);
                    deleteButton.setOnClickListener(new DeleteClickListener(ChatsListViewDelete.this, chatList));
                }
                break;
            default:
                break;
            }
        } else {
            isEvent = super.onTouchEvent(event);
        }
        return isEvent;
    }

}

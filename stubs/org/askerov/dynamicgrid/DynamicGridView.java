// Small working replacement for the dynamic grid library (org.askerov.dynamicgrid), which is not
// served. Own code, the members the app calls: a GridView whose items can be dragged to a new
// place while it is in edit mode. The dragged item moves through the grid with the finger, one
// position at a time, and the drag listener hears each move.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private boolean editModeEnabled = true;
    private boolean editMode;
    private int dragPosition = INVALID_POSITION;
    private boolean moved;
    private OnDragListener dragListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setEditModeEnabled(boolean enabled) {
        editModeEnabled = enabled;
        if (!enabled) {
            stopEditMode();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void startEditMode() {
        startEditMode(INVALID_POSITION);
    }

    /** Enters edit mode and, for a valid position, starts dragging that item. */
    public void startEditMode(int position) {
        if (!editModeEnabled) {
            return;
        }
        editMode = true;
        if (position != INVALID_POSITION) {
            startDrag(position);
        }
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
    }

    private void startDrag(int position) {
        dragPosition = position;
        requestDisallowInterceptTouchEvent(true);
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    /**
     * In edit mode a touch on an item starts dragging it. Until the item first moves, the touch
     * also reaches the grid, so a tap or long press still counts; after that the grid's own
     * handling of the touch is cancelled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                moved = false;
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION) {
                    startDrag(position);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    int target = pointToPosition((int) event.getX(), (int) event.getY());
                    if (target != INVALID_POSITION && target != dragPosition) {
                        if (!moved) {
                            moved = true;
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.onTouchEvent(cancel);
                            cancel.recycle();
                        }
                        moveDraggedItem(target);
                    }
                    if (moved) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                if (moved) {
                    moved = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void moveDraggedItem(int target) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof BaseDynamicGridAdapter)) {
            return;
        }
        int from = dragPosition;
        ((BaseDynamicGridAdapter) adapter).reorderItems(from, target);
        dragPosition = target;
        if (dragListener != null) {
            dragListener.onDragPositionsChanged(from, target);
        }
    }
}

/*
 * Turns RecyclerView drag gestures into onMove calls on the supplied ItemTouchAdapter. While a row
 * is held it is tinted light grey, and when it is released it gets back its earlier background.
 * Grid layouts may drag in four directions; other layouts only up and down. Long-press dragging is
 * off, so a drag begins only when the owning ItemTouchHelper's startDrag is called. When a row
 * settles, the optional OnDragListener is told the drag has finished.
 */
package com.example.pdfmaker.recyclehelper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class MyItemTouchCallback extends ItemTouchHelper.Callback {
    /**
     * Notified from clearView each time an interaction ends; may stay null, in which case nothing
     * is called.
     */
    private OnDragListener onDragListener;

    public interface ItemTouchAdapter {
        void onMove(int fromPosition, int toPosition);

        void onSwiped(int position);
    }

    public interface OnDragListener{
        void onFinishDrag();
    }


    /**
     * Background drawable captured from the first item ever selected; it is kept for the life of
     * this callback and reapplied to each item cleared afterwards.
     */
    private Drawable background = null;
    /**
     * -1 means no colour was captured. It becomes Color.TRANSPARENT when the first selected item
     * had no background drawable, so after that first selection exactly one of these two fields
     * holds the saved background.
     */
    private int bkcolor = -1;
    private ItemTouchAdapter itemTouchAdapter;

    public MyItemTouchCallback(ItemTouchAdapter itemTouchAdapter) {
        this.itemTouchAdapter = itemTouchAdapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are zero in both branches, so the helper enables no swipe direction for any
        // item; only the allowed drag directions differ between grid and other layouts.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.getAdapterPosition();
        int toPotiotn = target.getAdapterPosition();
        itemTouchAdapter.onMove(fromPosition, toPotiotn);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int fromPosition = viewHolder.getAdapterPosition();
        itemTouchAdapter.onSwiped(fromPosition);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades the row as it slides: a 300 px offset on a 1000 px wide row gives alpha 1 -
            // 300/1000 = 0.7, and a full-width offset gives 0.
            final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);//透明度变换
            viewHolder.itemView.setTranslationX(dX);//左右移动事件
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The original background is captured only on the first non-idle state this callback sees;
        // later selections reuse that saved value, while the grey tint is applied on every
        // selection.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (background == null && bkcolor == -1) {
                Drawable viewBackground = viewHolder.itemView.getBackground();
                if (viewBackground == null) {
                    bkcolor = Color.TRANSPARENT;
                } else {
                    background = viewBackground;
                }
            }
            viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first so the library resets the view's drag offsets before alpha and
        // background are restored. The alpha reset undoes any fade applied by onChildDraw.
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1f);
        if (background != null) {
            viewHolder.itemView.setBackgroundDrawable(background);
        }
        if (bkcolor != -1) {
            viewHolder.itemView.setBackgroundColor(bkcolor);
        }
        // Fires after every cleared interaction, including a drag that ends where it started.
        if (onDragListener != null){
            onDragListener.onFinishDrag();
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }



    public MyItemTouchCallback setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
        return this;
    }
}

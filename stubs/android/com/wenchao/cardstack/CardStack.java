/*
 * Stand-in for the swipeable card-stack view library (stubs/, not the real library, which is not
 * served). It inflates the content layout for each card and lets the adapter fill it, shows the
 * top cards offset by the stack margin, drags the top card with a finger and discards it when it
 * is released far enough away. Directions are the quadrants the card was thrown to:
 * 0 up-left, 1 up-right, 2 down-left, 3 down-right.
 */
package com.wenchao.cardstack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

public class CardStack extends FrameLayout {
    private static final int VISIBLE_CARDS = 3;

    private int contentResource;
    private int stackMargin;
    private CardEventListener listener;
    private ArrayAdapter<?> adapter;
    private int index = 0;
    private float downX, downY;
    private boolean dragging;
    private final int touchSlop;

    public interface CardEventListener {
        boolean swipeStart(int section, float distance);

        boolean swipeContinue(int section, float distanceX, float distanceY);

        boolean swipeEnd(int section, float distance);

        void discarded(int mIndex, int direction);

        void topCardTapped();
    }

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContentResource(int contentResource) {
        this.contentResource = contentResource;
    }

    public void setStackMargin(int stackMargin) {
        this.stackMargin = stackMargin;
    }

    public void setListener(CardEventListener listener) {
        this.listener = listener;
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        this.adapter = adapter;
        index = 0;
        loadCards();
    }

    /**
     * The position of the card on top, which is also the number of cards discarded so far.
     */
    public int getCurrIndex() {
        return index;
    }

    /**
     * Removes the top card and reports the index one past it with the given direction.
     */
    public void discardTop(int direction) {
        if (adapter == null || index >= adapter.getCount()) {
            return;
        }
        index++;
        loadCards();
        listener.discarded(index, direction);
    }

    // The top card is the last child, so it is drawn above the others.
    private void loadCards() {
        removeAllViews();
        int last = Math.min(index + VISIBLE_CARDS, adapter.getCount()) - 1;
        for (int position = last; position >= index; position--) {
            View content = LayoutInflater.from(getContext()).inflate(contentResource, this, false);
            View card = adapter.getView(position, content, this);
            int depth = position - index;
            card.setTranslationY(stackMargin * depth);
            card.setScaleX(1f - 0.04f * depth);
            addView(card);
        }
    }

    private View topCard() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    // A drag that starts on a button of the card still moves the card.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            dragging = false;
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = topCard();
        if (top == null) {
            return false;
        }
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (Math.hypot(dx, dy) <= touchSlop) {
                        return true;
                    }
                    dragging = true;
                    listener.swipeStart(index, dx);
                }
                listener.swipeContinue(index, dx, dy);
                top.setTranslationX(dx);
                top.setTranslationY(dy);
                top.setRotation(dx / 20f);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    listener.topCardTapped();
                    return true;
                }
                listener.swipeEnd(index, dx);
                if (Math.hypot(dx, dy) > getWidth() / 4f) {
                    discardTop((dx > 0 ? 1 : 0) + (dy > 0 ? 2 : 0));
                    return true;
                }
                // fall through: not far enough, the card goes back
            case MotionEvent.ACTION_CANCEL:
                top.setTranslationX(0);
                top.setTranslationY(0);
                top.setRotation(0);
                return true;
        }
        return false;
    }
}

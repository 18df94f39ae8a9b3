/*
 * Turns finger moves into a header pull through three states, DOWN_PULL, RELEASE and REFRESHING,
 * and turns an idle stop on the last row into a load. The header and footer are hidden by a
 * negative top padding equal to their measured height and shown by raising that padding to zero.
 * onTouchEvent moves the header and changes state, onScrollStateChanged starts a load, and the
 * owner ends each one with hideHeaderView or hideFooterView.
 */
package com.dalnevio.chinatrainsV2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;

/**
 * A ListView with a pull-down refresh header (list position 0) and a load-more footer.
 * Pulling the header past its height and releasing starts a refresh (onDownPullRefresh) until
 * hideHeaderView; stopping on the last row starts a load (onLoadingMore) until hideFooterView.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
    private static final int DOWN_PULL = 0;
    private static final int RELEASE = 1;
    private static final int REFRESHING = 2;

    /**
     * Static, so one refresh flag is shared by every RefreshListView in the process and read
     * through GetRefreshCurrentState.
     */
    private static boolean isRefreshing;

    private TextView headerView;
    private TextView footerView;
    private int headerViewHeight;
    private int footerViewHeight;
    private int padding;
    private int currentState = DOWN_PULL;
    /**
     * Finger y that the pull distance is measured from; moved along while the list is away from
     * its top.
     */
    private int downY;
    /**
     * Set once a move has pulled the header, so later moves keep driving it even after it is back
     * at fully hidden.
     */
    private boolean isPulling;
    private boolean isLoadingMore;
    private OnRefreshListener mOnRefreshListener;

    public RefreshListView(Context context) {
        super(context);
        init();
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // createView reads padding, so it must be set before either view is made.
        padding = getResources().getDimensionPixelSize(R.dimen.dp_16);
        headerView = createView("Pull down to refresh");
        headerViewHeight = headerView.getMeasuredHeight();
        // A top padding of minus its height hides the header; a pull brings that padding toward
        // zero and past it.
        headerView.setPadding(0, -headerViewHeight, 0, padding);
        addHeaderView(headerView);

        footerView = createView("Loading...");
        footerViewHeight = footerView.getMeasuredHeight();
        footerView.setPadding(0, -footerViewHeight, 0, padding);
        addFooterView(footerView);

        setHeaderDividersEnabled(false);
        setFooterDividersEnabled(false);
        setOnScrollListener(this);
    }

    private TextView createView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, padding, 0, padding);
        // Two zero specs mean UNSPECIFIED, so the measured height is the text's natural height,
        // known before any layout.
        view.measure(0, 0);
        return view;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * True from a released pull until hideHeaderView.
     */
    public static boolean GetRefreshCurrentState() {
        return isRefreshing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentState == REFRESHING) {
                    break;
                }
                // Half the finger's travel is added: with a 60 px header, a 140 px drag gives -60
                // + 70 = 10, past zero and so RELEASE.
                int paddingTop = -headerViewHeight + ((int) ev.getY() - downY) / 2;
                // The header moves only while the first row is on screen and the drag is downward,
                // or a pull is already going.
                if (getFirstVisiblePosition() == 0 && (isPulling || paddingTop > -headerViewHeight)) {
                    isPulling = true;
                    // Clamped so an upward drag never hides the header by more than its own
                    // height.
                    headerView.setPadding(0, Math.max(paddingTop, -headerViewHeight), 0, padding);
                    if (paddingTop > 0 && currentState == DOWN_PULL) {
                        currentState = RELEASE;
                        headerView.setText("Release to refresh");
                    } else if (paddingTop <= 0 && currentState == RELEASE) {
                        currentState = DOWN_PULL;
                        headerView.setText("Pull down to refresh");
                    }
                    return true;
                }
                // While the list scrolls, a pull counts from where the top is reached.
                if (getFirstVisiblePosition() != 0) {
                    downY = (int) ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isPulling) {
                    isPulling = false;
                    if (currentState == RELEASE) {
                        currentState = REFRESHING;
                        isRefreshing = true;
                        headerView.setPadding(0, 0, 0, padding);
                        headerView.setText("Refreshing...");
                        // The listener is called without a null check, so it must be set before
                        // the first released pull, and likewise before the first load.
                        mOnRefreshListener.onDownPullRefresh();
                    } else {
                        // A pull let go before passing zero snaps the header shut with no refresh.
                        headerView.setPadding(0, -headerViewHeight, 0, padding);
                    }
                    // No row click for the lifted finger of a pull.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void hideHeaderView() {
        headerView.setPadding(0, -headerViewHeight, 0, padding);
        headerView.setText("Pull down to refresh");
        currentState = DOWN_PULL;
        isRefreshing = false;
    }

    public void hideFooterView() {
        footerView.setPadding(0, -footerViewHeight, 0, padding);
        isLoadingMore = false;
    }

    /**
     * true: a load is under way, so no onLoadingMore until hideFooterView.
     */
    public void SetIsLoadingMore(boolean isLoadingMore) {
        this.isLoadingMore = isLoadingMore;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer, so the last position is the footer: a load
        // starts once scrolling stops with it in view and no load running.
        if (scrollState == SCROLL_STATE_IDLE && !isLoadingMore
                && getLastVisiblePosition() == getCount() - 1) {
            isLoadingMore = true;
            footerView.setPadding(0, 0, 0, padding);
            // Selecting past the end scrolls so the newly opened footer is shown.
            setSelection(getCount());
            mOnRefreshListener.onLoadingMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

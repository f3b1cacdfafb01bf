package pl.meldalia.autostop.mobile.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldalia.autostop.mobile.R;

/**
 * A small popup menu shown under an anchor view. Each ActionMenuItem becomes a row with its title
 * and its icon at the end; the rows are built in code, so no layout is needed. A click on a row
 * calls the listener with the row position and the item's action id, then closes the popup. A
 * click outside or back also closes it.
 */
public class QuickMenuAction {

    private static final int ITEM_PADDING_DP = 12;

    /**
     * pos is the row position in the order the items were added.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickMenuAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final LinearLayout mTrack;
    private final PopupWindow mWindow;
    private final List<ActionMenuItem> mActionItems = new ArrayList<ActionMenuItem>();
    private final List<TextView> mItemViews = new ArrayList<TextView>();
    private OnActionItemClickListener mListener;

    /**
     * @param orientation 0 lays the rows out side by side, 1 one under another (the values of
     *                    LinearLayout.HORIZONTAL and LinearLayout.VERTICAL)
     */
    public QuickMenuAction(Context context, int orientation) {
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation);

        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is what lets a touch outside the popup dismiss it.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionMenuItem item) {
        final int pos = mActionItems.size();
        final int actionId = item.getActionId();
        final int padding = dpToPx(ITEM_PADDING_DP);

        TextView view = new TextView(mContext);
        view.setText(item.getTitle());
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, item.getIcon(), null);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onItemClick(QuickMenuAction.this, pos, actionId);
                mWindow.dismiss();
            }
        });

        mActionItems.add(item);
        mItemViews.add(view);
        mTrack.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Opens the popup just below anchor, aligned to its left edge.
     */
    public void show(View anchor) {
        mWindow.showAsDropDown(anchor);
    }

    /**
     * Shows the sort direction on the row at position: the ascending arrow (ic_sortby_a) or the
     * descending one (ic_sortby_d). The other rows keep their icons. Works whether or not the
     * popup is showing.
     */
    public void changeActionMenuView(Activity activity, int position, boolean ascending) {
        Drawable icon = activity.getResources().getDrawable(ascending ? R.drawable.ic_sortby_a : R.drawable.ic_sortby_d);
        mActionItems.get(position).setIcon(icon);
        mItemViews.get(position).setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }
}

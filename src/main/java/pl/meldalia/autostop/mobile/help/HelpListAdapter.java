/*
 * Supplies the rows of the help expandable list from a list of HelpCategoryDto, with categories as
 * groups and their topics as children. Positions index straight into that list and into each
 * category's topic list, and they also serve as ids. The one open topic is kept as a group and
 * child position pair that is set from outside. getChildView shows HTML-rendered content only for
 * that pair and hides it for every other topic. setCategoryList swaps the list, and
 * notifyDataSetChanged must follow for the view to show it.
 */
package pl.meldalia.autostop.mobile.help;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import pl.meldalia.autostop.mobile.R;

public class HelpListAdapter extends BaseExpandableListAdapter {
    public static final String LOG_TAG = "" + HelpListAdapter.class.getSimpleName();

    private Context mContext;
    private List<HelpCategoryDto> mCategoryList;
    private LayoutInflater mInflater;

    /**
     * A topic is open only when both fields equal its positions. Both at -1 means no topic is
     * open.
     */
    private int mCurrTopicGroupPosition = -1;
    private int mCurrTopicChildPosition = -1;

    //-----------------------------------------------------------------------------------------------------------
    //                                                  CONSTRUCTOR
    //-----------------------------------------------------------------------------------------------------------
    public HelpListAdapter(Context ctx, List<HelpCategoryDto> categoryList) {
        setCtx(ctx);
        setCategoryList(categoryList);
        // The context must be stored first, because the inflater is taken from getCtx().
        setInflater(LayoutInflater.from(getCtx()));
    }



    //-----------------------------------------------------------------------------------------------------------
    //                                                  METHODS
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getCategoryList().get(groupPosition).getHelpTopicList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only the position within the group, so the same id repeats across
        // categories, and hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        // A fresh row is inflated on every call and convertView is not reused, so no visibility
        // state from an earlier row carries into this one.
        v=mInflater.inflate(R.layout.help_topic_item_layout, parent, false);

        TextView topicTitle = (TextView)v.findViewById(R.id.topic_title);
        topicTitle.setText(getCategoryList().get(groupPosition).getHelpTopicList().get(childPosition).getTitle());

        // For example, with the open topic at group 2, child 1, only that row shows content. Child
        // 1 of group 3 keeps its content GONE and shows just its title.
        if (getCurrTopicGroupPosition() == groupPosition && getCurrTopicChildPosition() == childPosition) {
            TextView topicContent = (TextView)v.findViewById(R.id.topic_content);
            // Content goes through Html.fromHtml, so HTML tags in it are rendered rather than
            // shown as text.
            topicContent.setText(Html.fromHtml(getCategoryList().get(groupPosition).getHelpTopicList().get(childPosition).getContent()));
            v.findViewById(R.id.topic_content).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.topic_content).setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getCategoryList().get(groupPosition).getHelpTopicList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getCategoryList().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return getCategoryList().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v;
        v=mInflater.inflate(R.layout.help_category_item_layout, parent, false);

        // even-numbered rows get a lighter grey background
        if(groupPosition % 2 == 0)
            v.findViewById(R.id.category_layout).setBackgroundColor(mContext.getResources().getColor(R.color.lighter_grey));
        else
            v.findViewById(R.id.category_layout).setBackgroundColor(mContext.getResources().getColor(R.color.white));

        // The name is read from the list on every call, so after setCategoryList and
        // notifyDataSetChanged the rows show the new names.
        TextView catID = (TextView)v.findViewById(R.id.category_title);
        catID.setText(getCategoryList().get(groupPosition).getName());
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets topic rows be clicked, which is how HelpActivity's onChildClick
        // receives taps to open or close a topic.
        return true;
    }


    //-----------------------------------------------------------------------------------------------------------
    //                                               GETTERS AND SETTERS
    //-----------------------------------------------------------------------------------------------------------
    public List<HelpCategoryDto> getCategoryList() {
        return mCategoryList;
    }

    /**
     * Replaces the list reference without notifying the view. HelpActivity follows this call with
     * notifyDataSetChanged.
     */
    public void setCategoryList(List<HelpCategoryDto> categoryList) {
        mCategoryList = categoryList;
    }

    protected Context getCtx() {
        return mContext;
    }

    protected void setCtx(Context ctx) {
        mContext = ctx;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    protected void setInflater(LayoutInflater inflater) {
        mInflater = inflater;
    }

    public int getCurrTopicGroupPosition() {
        return mCurrTopicGroupPosition;
    }

    public void setCurrTopicGroupPosition(int currTopicGroupPosition) {
        mCurrTopicGroupPosition = currTopicGroupPosition;
    }

    public int getCurrTopicChildPosition() {
        return mCurrTopicChildPosition;
    }

    public void setCurrTopicChildPosition(int currTopicChildPosition) {
        mCurrTopicChildPosition = currTopicChildPosition;
    }
}

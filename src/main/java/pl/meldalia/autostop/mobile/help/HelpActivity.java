/*
 * Shows a help screen as an expandable list: each category is a group, each topic a child row,
 * filled with generated sample text. onCreate attaches a HelpListAdapter holding an empty list,
 * then swaps in the generated categories and notifies it. onGroupExpand collapses the category
 * opened before, so expanding one closes the previous one. onChildClick stores the tapped topic's
 * group and child position in the adapter, so only that topic shows its content.
 */
package pl.meldalia.autostop.mobile.help;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pl.meldalia.autostop.mobile.R;

public class HelpActivity extends ExpandableListActivity {

    /**
     * Position of the category last expanded, or -1 before any has been. onGroupCollapse leaves it
     * unchanged, so it can still name a group the user has since closed.
     */
    private int mExpandedGroupPosition = -1;
    private long mExpandedTopicId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The adapter starts with an empty list. After the loop, its list is replaced by the
        // generated categories and notifyDataSetChanged redraws the rows.
        HelpListAdapter helpListAdapter = new HelpListAdapter(this, new ArrayList<HelpCategoryDto>());

        setListAdapter(helpListAdapter);

        // Counts topics across all categories, so numbering continues from one category into the
        // next instead of restarting at zero.
        int topicNo = 0;
        List<HelpCategoryDto> helpCategoryList = new ArrayList<HelpCategoryDto>();
        for (int i = 0; i < 15; i++) {
            HelpCategoryDto helpCategoryDto = new HelpCategoryDto();
            helpCategoryDto.setName("Testowa kategoria pomocy nr " + i);
            // The bound is drawn again on each test and always lies from 3 to 8. j below 3
            // therefore always continues and j of 8 always stops, so every category gets between 3
            // and 8 topics.
            for (int j = 0; j < (new Random().nextInt(6) + 3); j++) {
                HelpTopicDto helpTopicDto = new HelpTopicDto();
                topicNo++;
                // topicNo is increased first, so subtracting one gives zero-based numbers. The
                // first topic overall is 0, and if category 0 gets 4 topics, category 1 starts at
                // 4.
                helpTopicDto.setTitle("Testowy temat pomocy nr " + (topicNo - 1));
                helpTopicDto.setContent("Testowa treść tematu pomocy nr " + (topicNo - 1) + " wielkie, mniej był " +
                        "maleńki ogródek, ścieżkami porznięty pełen bukietów trawy angielskiej i z pachnącymi " +
                        "ziołki geranium, lewkonija, astry i dziwniejsze od wiatrów jesieni. Dóm mieszkalny niewielki, " +
                        "lecz mało w tylu panów lub ławę przeskoczyć. Zręcznie między wierzycieli. Zamku żaden wziąść " +
                        "nie ustawiał a pani ta niewiastą już potraw ostatnich nie został pośmiewiska celem i raptem " +
                        "paniczyki młode z brylantów oprawa a natenczas tam w Ulm, w szlacheckim stanie trudno " +
                        "zaradzić wolał gości siedział. Pan świata wie, jak szli na oknach donice z jednej dwórórki. " +
                        "Wyczha! poszli, a czarną w słów kilka wyrzekł, do wojska sposobić, Że tym głosu wybuchem " +
                        "znienacka przestraszeni właśnie kiedy znidzie z miny, Że ją w milczeniu głębokiem. Sędzia " +
                        "milczał, szczyptę wziętą z rana, bo tak było ogrodniczki. Tylko smutno, że w niebytność " +
                        "Wojskiego Woźny trybunału. Takie były zajęte stołu przywoławszy dwie ławy umiała się pan nigdy.");
                helpCategoryDto.addTopic(helpTopicDto);
            }
            helpCategoryList.add(helpCategoryDto);
        }

        ((HelpListAdapter) getExpandableListAdapter()).setCategoryList(helpCategoryList);
        ((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
    }


    @Override
    public void onGroupExpand(int groupPosition) {
        // Collapse the previously open category only when it differs from the one being expanded.
        // A value of -1 means none has been opened yet.
        if (getExpandedGroupPosition() != -1 && getExpandedGroupPosition() != groupPosition) {
            getExpandableListView().collapseGroup(getExpandedGroupPosition());
        }

        setExpandedGroupPosition(groupPosition);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {

    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        HelpListAdapter helpListAdapter = ((HelpListAdapter)getExpandableListAdapter());

        // Tapping the topic that is already open clears the selection to -1, -1, which closes it.
        // Any other tap makes that topic the open one, replacing an earlier one even in another
        // category.
        if (helpListAdapter.getCurrTopicGroupPosition() == groupPosition && helpListAdapter.getCurrTopicChildPosition() == childPosition) {
            helpListAdapter.setCurrTopicGroupPosition(-1);
            helpListAdapter.setCurrTopicChildPosition(-1);
        } else {
            helpListAdapter.setCurrTopicGroupPosition(groupPosition);
            helpListAdapter.setCurrTopicChildPosition(childPosition);
        }

        // The rows must be rebuilt so that getChildView shows or hides content according to the
        // new selection.
        helpListAdapter.notifyDataSetChanged();
        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }


    /**
     * Initialize a standard Android options menu and populate it with menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu from a resource file
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    // -----------------------------------------------------------------------------------------------
    //                                              GETTERS AND SETTERS
    // ------------------------------------------------------------------------------------------------


    protected int getExpandedGroupPosition() {
        return mExpandedGroupPosition;
    }

    protected void setExpandedGroupPosition(int expandedGroup) {
        mExpandedGroupPosition = expandedGroup;
    }

    protected long getExpandedTopicId() {
        return mExpandedTopicId;
    }

    protected void setExpandedTopicId(long expandedTopicId) {
        mExpandedTopicId = expandedTopicId;
    }
}

/*
 * Holds one help category: a display name and an ordered list of topics that starts empty and
 * grows through addTopic.
 */
package pl.meldalia.autostop.mobile.help;

import java.util.ArrayList;
import java.util.List;

public class HelpCategoryDto {

    private String mName;
    List<HelpTopicDto> mTopicList;

    public HelpCategoryDto() {
        mTopicList = new ArrayList<HelpTopicDto>();
    }

    public void addTopic(HelpTopicDto helpTopicDto) {
        mTopicList.add(helpTopicDto);
    }

    /**
     * Returns the list itself, so changes made through it change this category.
     */
    public List<HelpTopicDto> getHelpTopicList() {
        return mTopicList;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}

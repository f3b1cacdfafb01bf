package pl.meldalia.autostop.mobile.help;

/**
 * One help topic: a title shown as a list row and content shown under it when the row is
 * expanded. The content is HTML, as HelpListAdapter passes it through Html.fromHtml.
 */
public class HelpTopicDto {

    private String mTitle;
    private String mContent;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}

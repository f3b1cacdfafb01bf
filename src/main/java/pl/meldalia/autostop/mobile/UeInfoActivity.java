/*
 * Shows an info screen with a revision label read from local settings, and keeps App told whether
 * this activity is the current one.
 */
package pl.meldalia.autostop.mobile;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import pl.meldalia.autostop.mobile.configuration.Settings;
import pl.meldalia.autostop.mobile.utils.L;

public class UeInfoActivity extends BaseHeyAutoFragmentActivity {
    public static final String ID = UeInfoActivity.class.getSimpleName();

    /**
     * Built once when the class loads, from the class's simple name and the app instance tag.
     */
    private static final String LOG_TAG = ID+ App.getAppInstanceLogTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on create and on resume, and unregistered on pause, so App points to it only
        // while it is in the foreground.
        App.setCurrentActivityContext(this, ID);
        setContentView(R.layout.activity_ueinfo);

        String versionNo = Settings.getLocalStringProperty("svn.revision");

        // When the property is missing, the label keeps the text from the layout.
        if (versionNo != null) {
            TextView tv = (TextView) findViewById(R.id.tvRevisionNo);
            // The revision value is shown after the fixed prefix "ver. 1.".
            tv.setText("ver. 1." + versionNo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivityContext(this, ID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d("onPause");
        App.unsetCurrentActivityContext(this, ID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ueinfo, menu);
        return true;
    }

}

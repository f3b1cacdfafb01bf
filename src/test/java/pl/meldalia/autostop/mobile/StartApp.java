package pl.meldalia.autostop.mobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the replacement server, then the app as its host starts it; prints the texts on
 * the screen and saves a PNG of it to target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        Activity activity = Screen.launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Screen.texts(activity)) {
            System.out.println("  " + text);
        }
        Screen.save(activity, "target/start.png");
        System.out.println("Picture: target/start.png");
    }
}

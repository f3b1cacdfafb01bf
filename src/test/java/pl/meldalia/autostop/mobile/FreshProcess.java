package pl.meldalia.autostop.mobile;

import org.junit.After;
import org.junit.Before;

/** Each test with an empty server, in a new process of the app that ends with the test. */
public abstract class FreshProcess extends AppSteps {

    @Before
    public void freshStart() throws Exception {
        sServer.reset();
        freshProcess();
    }

    @After
    public void processEnds() throws Exception {
        endProcess();
    }
}

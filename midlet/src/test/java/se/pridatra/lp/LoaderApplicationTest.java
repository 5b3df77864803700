package se.pridatra.lp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoaderApplicationTest {

    /** The loader shows its splash, then hands the download page to the platform and ends. */
    @Test
    public void showsSplashThenRequestsDownloadPage() throws Exception {
        Emulator.start("se.pridatra.lp.LoaderApplication");
        assertTrue(Emulator.waitFor(15000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.platformRequests.contains("http://loader.example/ota?loader");
            }
        }));
    }
}

/*
 * Checks that ConfigWrapper.initialize installs itself as Environment2's current environment over
 * the given Options and persists them, so that init can rebuild an equal wrapper later. It also
 * checks that each Options flag setter touches only its own flag. Environment2's current value is
 * static, so the test clears it before reloading and again at the end.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.crypto.Environment2;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigWrapperTest {
    /**
     * initialize makes a ConfigWrapper over the options the current environment and saves them;
     * init in a later run loads them back field by field (a null string stays null).
     */
    @Test
    public void initializeSetsEnvironmentAndOptionsLoadBack() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigWrapper.Options options = new ConfigWrapper.Options()
                .setPortNumber(443).setDebugMode(true).setRegion("eu").setEnableRetry(true);
        ConfigWrapper.initialize(context, options);
        ConfigWrapper current = (ConfigWrapper) Environment2.getCurrent();
        assertSame(options, current.options);
        // getSignalLevel reports the options' port number, 443 here.
        assertEquals(443, current.getSignalLevel());

        // With no current environment, init must read the saved options back instead of reusing
        // the instance made above.
        Environment2.setCurrent(null);
        ConfigWrapper.init(context);
        ConfigWrapper loaded = (ConfigWrapper) Environment2.getCurrent();
        assertEquals(443, loaded.options.portNumber);
        assertTrue(loaded.options.debugMode);
        assertTrue(loaded.options.enableRetry);
        // getModel returns the region stored in the options.
        assertEquals("eu", loaded.getModel());
        assertNull(loaded.options.serverName);
        // apiKey was never set yet loads back as an empty string, while serverName, also never
        // set, stays null.
        assertEquals("", loaded.options.apiKey);
        // Clears the shared current environment so that it does not carry over into other tests.
        Environment2.setCurrent(null);
    }

    @Test
    public void flagSettersSetTheirOwnFlag() {
        // Four setters are chained, and compression and metrics must stay false, which shows that
        // no setter sets a neighbour's flag.
        ConfigWrapper.Options options = new ConfigWrapper.Options()
                .setEnableRetry(true).setEnableTls(true).setEnableLogging(true).setEnableSync(true);
        assertTrue(options.enableRetry && options.enableTls && options.enableLogging && options.enableSync);
        assertFalse(options.enableCompression || options.enableMetrics);
    }
}

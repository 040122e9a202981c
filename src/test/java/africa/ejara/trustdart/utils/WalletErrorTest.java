/*
 * Checks that WalletError reports its error code as the string form of the WalletHandlerErrorCodes
 * value, whatever message or third argument is given, null included.
 */
package africa.ejara.trustdart.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalletErrorTest {

    @Test
    public void errorCodeIsTheEnumString() {
        assertEquals("no_wallet", new WalletError(WalletHandlerErrorCodes.NoWallet, "m", null).getErrorCode());
        assertEquals("txhash_null", new WalletError(WalletHandlerErrorCodes.TxHashNull, null, null).getErrorCode());
    }
}

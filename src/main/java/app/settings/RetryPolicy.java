package app.settings;

import app.crypto.Environment2;
import app.sdk.SdkService;

import auth.AuthTask;
import auth.JsonStore;
import auth.RequestType.Payload;

/**
 * An AuthTask over payload, sdkService and store. Only these three reach the superclass
 * constructor.
 */
public class RetryPolicy extends AuthTask {

    public RetryPolicy(Payload payload, SdkService sdkService, Environment2 config, JsonStore store) {
        super(payload, sdkService, store);
    }

    @Override
    public Outcome fetchRemote(String s, boolean b) {
        return null;
    }

    @Override
    public long getIntervalMillis() {
        return 10;
    }

    public final Environment2 config = null;
}

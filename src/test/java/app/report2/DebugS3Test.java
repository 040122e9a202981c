package app.report2;

import app.sdk.ReportClient;
import app.network.HttpConnection;
import com.mah.sdk.SdkUtils;
import com.mah.ndk.MahxServer;
import com.mah.sdk.MahProxyAddress;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugS3Test {
    @Test
    public void debug() throws Exception {
        ReportClient client = CollectorFixture.start();
        Logger2 d = Logger2.getInstance();
        System.out.println("DBG ready=" + d.isReady() + " url=" + client.getUploadUrl() + " port=" + MahxServer.getHandshakePort());
        System.out.println("DBG net=" + app.network.NetworkState.getCurrentState(RuntimeEnvironment.getApplication()).hasNetwork());
        ReportData data = new ReportData("c", "gzip", "filename", "x.gzip", app.crypto.FileUtils.gzip("hi".getBytes()), "application/octet-stream", new HashMap<>(), 0);
        try {
            HttpConnection c = SdkUtils.openConnection(client.getUploadUrl(), new MahProxyAddress(MahxServer.LOOPBACK, MahxServer.getHandshakePort()));
            c.addHeader("channel", "c");
            c.write(Uploader.buildBody(data, "b"));
            System.out.println("DBG code=" + c.getResponseCode());
        } catch (Exception e) { e.printStackTrace(System.out); }
        d.enqueueLog(new ReportTask(ReportPipelineTest.request("hello", 2), new ReportTask.Callback() {
            public void onSuccess() { System.out.println("DBG cached"); }
            public void onFailure() { System.out.println("DBG not cached"); }
        }));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(500);
            System.out.println("DBG files=" + java.util.Arrays.toString(d.cache.highCacheDir.list()) + " uploads=" + CollectorFixture.collector.uploads().size() + " delay=" + Logger2.retryDelayMs + " msgs=" + d.handler.hasMessages(0) + " thread=" + d.handler.getLooper().getThread().getState());
        }
    }
}

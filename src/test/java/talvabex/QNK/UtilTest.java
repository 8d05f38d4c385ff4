/*
 * Checks the shared helpers directly, without driving screens. It covers month arithmetic in
 * DateUtilly, the rejection of replies that are not errors or accounts, the progress reports of
 * TransServer.Download, and ImageAdapter building a page for a picture at an https address.
 */
package talvabex.QNK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.support.v4.view.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.json.simple.parser.ParseException;
import org.junit.Test;
import org.junit.runner.RunWith;

import talvabex.QNK.entity.ImagesEntity;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.entity.Ticket;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.DateUtilly;
import talvabex.QNK.util.ImageAdapter;
import talvabex.QNK.util.MaskImage;

/** The shared helpers the screens rest on: dates, replies, downloads and the picture pager. */
@RunWith(AppTestRunner.class)
public class UtilTest {

    @Test
    public void monthsAreCountedFromTheGivenDate() {
        // Adds 3 months to 2026-02-28, giving May; getNextMonth returns only the year and month.
        assertEquals("2026-05", DateUtilly.getNextMonth("2026-02-28", 3));
        // getNextMonth1 keeps the day: 2024-02-29 plus 3 months is 2024-05-29.
        assertEquals("2024-05-29", DateUtilly.getNextMonth1("2024-02-29", 3));
        // The month before January 2024 crosses back into 2023.
        assertEquals("2023-12", DateUtilly.getPreMonth("2024-01-15"));
    }

    @Test
    public void aReplyThatIsNoErrorOrNoAccountIsNotTakenForOne() {
        // A JSON array is not an error object, so parseJson gives null instead of a ResponseError.
        assertNull(ResponseError.parseJson("[\"Code\",\"Message\"]"));
        // Ticket.parse must throw ParseException for each of these two objects; the test fails if
        // either one parses.
        for (String account : new String[] {"{\"name\":\"张三\"}", "{\"username\":\"zs\",\"userId\":\"x\"}"}) {
            try {
                Ticket.parse(account);
                fail("parsed " + account);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void downloadReportsTheSizeReceivedAndTheSliceCount() throws Exception {
        File file = File.createTempFile("download", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[20000]);
        }
        final int[] last = new int[2];
        // A file URI lets Download run against the local temp file with no network.
        new TransServer().Download(file.toURI().toString(), new ResponseHandler() {
            @Override
            public void onArriveSlice(Object sender, int total, int size, int sliceNo, byte[] buf, int len) {
                last[0] = size;
                last[1] = sliceNo;
            }

            @Override
            public void onError(Object sender, RequestPacket request, Exception error) {
                throw new AssertionError(error);
            }
        });
        // Each callback overwrites last, so these are the values from the final slice: all 20000
        // bytes received, in slice number 3.
        assertEquals(20000, last[0]);
        assertEquals(3, last[1]);
    }

    @Test
    public void aPictureAtASecureAddressIsFetched() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // ImageLoader is a singleton that has to be initialised before the adapter's pages can
        // load pictures.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        ImageAdapter adapter = new ImageAdapter(app, Collections.singletonList(new ImagesEntity("https://example.org/a.png")));
        // instantiateItem for position 0 returns the page view. It must keep the https address
        // exactly as given.
        MaskImage image = (MaskImage) adapter.instantiateItem(new ViewPager(app), 0);
        assertEquals("https://example.org/a.png", image.getUrl());
    }
}

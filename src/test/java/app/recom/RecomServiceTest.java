/*
 * Robolectric tests of RecomService and ActionReportTask. Each test fakes installed packages, runs
 * the service synchronously with the method stored under "method", and then checks two things: the
 * id list and method saved in preferences, and the report lines in the file named by the
 * service.log property. That file may already hold lines from earlier runs, so tests count its
 * lines first and read only the lines that follow. MainActivityTest and Start also use the install
 * and reports helpers.
 */
package app.recom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.ActionLog;

@RunWith(RobolectricTestRunner.class)
public class RecomServiceTest {

    /** Installs the packages on Robolectric's device, the first one newest. */
    public static void install(String... packages) {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < packages.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = packages[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packages[i];
            // Falling install times give the first package the largest value, 1000000 then 999999
            // and so on, so it sorts as the newest.
            info.firstInstallTime = 1000000L - i;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    /** The lines the service stand-in logs after the first `from` ones, waiting up to 10 s for `count`. */
    public static List<String> reports(int from, int count) throws Exception {
        Path log = Path.of(System.getProperty("service.log"));
        // Polls 100 times at 100 ms; a missing file counts as having no lines.
        for (int i = 0; i < 100; i++) {
            List<String> lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
            if (lines.size() >= from + count)
                return lines.subList(from, lines.size());
            Thread.sleep(100);
        }
        throw new AssertionError("no report reached the server");
    }

    public static int reportCount() throws Exception {
        // With from and count both 0 the wait ends at once, so this gives the current line count.
        return reports(0, 0).size();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private void run(int method) {
        // commit makes sure the service, run next on this same thread, reads the chosen method.
        device.DeviceUtils.getPreferences(context).edit().putInt("method", method).commit();
        // Calling onHandleIntent directly runs the whole recommendation on the test thread, so its
        // results are in preferences as soon as this returns.
        Robolectric.setupService(RecomService.class).onHandleIntent(new Intent(context, RecomService.class));
    }

    @Test
    public void matchingRunSavesTheTopAppsInRankOrderAndReportsThem() throws Exception {
        install("org.example.notes", "org.example.music", "org.example.photo", "org.example.chat", "org.example.maps");
        // The line count is taken before the run so that reports(before, 1) reads only this run's
        // report.
        int before = reportCount();
        run(9);

        assertEquals(885, RecomDatabase.getMaxAppId(context));
        // todo (1.0) ranks above radio (0.8) and camera (0.4); the sampled apps themselves are left out
        assertEquals("6;7;8;", device.DeviceUtils.getPreferences(context).getString("APPSFORYOULIST", null));
        assertEquals(9, device.DeviceUtils.getPreferences(context).getInt("APPSFORYOUMETHOD", -1));
        JSONObject report = new JSONObject(reports(before, 1).get(0)).getJSONObject("report");
        assertEquals(9, report.getInt("Method"));
        assertEquals(3, report.getInt("Matching"));
        assertEquals(0.4, report.getDouble("MinRelev"), 1e-6);
        assertEquals(1.0, report.getDouble("MaxRelev"), 1e-6);
        // The average is taken over the three saved apps: (1.0 + 0.8 + 0.4) / 3 ≈ 0.733.
        assertEquals(2.2 / 3, report.getDouble("AvgRelev"), 1e-6);
        assertEquals(3, report.getJSONArray("AppsRanks").length());
    }

    @Test
    public void aRunWithNoAppLeftBesideTheSampleReportsAZeroAverage() throws Exception {
        // every app these five share a phrase with is one of the five
        install("org.example.notes", "org.example.todo", "org.example.music", "org.example.radio", "org.example.weather");
        int before = reportCount();
        run(9);

        JSONObject report = new JSONObject(reports(before, 1).get(0)).getJSONObject("report");
        assertEquals(0, report.getInt("Matching"));
        // With no matching apps, the average must come out as 0.0 rather than as a division by
        // zero.
        assertEquals(0.0, report.getDouble("AvgRelev"), 1e-6);
    }

    @Test
    public void randomRunSavesTenDistinctCatalogueAppsAndReportsThem() throws Exception {
        int before = reportCount();
        // No packages are installed in this test; method 0 must still fill the list from the
        // catalogue.
        run(0);

        String[] ids = device.DeviceUtils.getPreferences(context).getString("APPSFORYOULIST", "").split(";");
        // split drops the trailing empty string, so ten ids ending in ';' give a length of 10.
        assertEquals(10, ids.length);
        assertEquals(10, new HashSet<String>(Arrays.asList(ids)).size());
        for (String id : ids)
            assertNotNull(RecomDatabase.getAppPackage(context, Integer.parseInt(id)));
        assertEquals(0, new JSONObject(reports(before, 1).get(0)).getJSONObject("report").getInt("Method"));
    }

    @Test
    public void packageTheServerDoesNotKnowLeavesTheEarlierList() {
        install("org.unknown.app", "org.example.music", "org.example.photo", "org.example.chat", "org.example.maps");
        // An earlier list is planted so the test can see that it survives the run.
        device.DeviceUtils.getPreferences(context).edit().putString("APPSFORYOULIST", "1;2;").commit();
        run(9);

        assertEquals("1;2;", device.DeviceUtils.getPreferences(context).getString("APPSFORYOULIST", null));
    }

    @Test
    public void actionsStayWhenTheReportFails() throws Exception {
        ActionLog.add(context, new UserAction(3, "click", "org.example.todo"));
        SSLSocketFactory secure = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A TLS context with an empty trust manager array accepts no server certificate, so any
        // HTTPS report fails its handshake.
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
        try {
            ActionReportTask task = new ActionReportTask(context);
            task.sendReport();
            // get waits up to 10 s for the background task to finish before the log is checked.
            task.get(10, TimeUnit.SECONDS);
        } finally {
            // The default factory is restored in finally so that later tests can reach the server
            // again.
            HttpsURLConnection.setDefaultSSLSocketFactory(secure);
        }

        // The failed report must leave the logged action in place.
        assertEquals("org.example.todo", ActionLog.getActions(context)[0].packageName);
    }
}

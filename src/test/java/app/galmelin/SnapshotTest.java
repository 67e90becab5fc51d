/*
 * Drives the snapshot updater through cold starts. A snapshot directory is made under the root the
 * plugin reports and staged with stageSnapshot. Each cold start builds a new bridge that reads the
 * staged path from preferences and serves it. The boot guard counts starts that end without
 * bootOk: an unarmed snapshot is served for two such starts, an armed one for one, and one without
 * index.html for none.
 */
package app.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;

/** The updater's snapshot calls and MainActivity's boot guard, over cold starts. */
public class SnapshotTest extends ShellTestCase {

    /** A snapshot directory under snapshotRoot, with an index.html or without. */
    File snapshot(String name, boolean withIndex) throws Exception {
        String root = data(call("snapshotRoot", "{}")).getString("root");
        // The root must be NoCloud/ionic_built_snapshots under the app's files directory.
        assertEquals(new File(context().getFilesDir(), "NoCloud/ionic_built_snapshots").getAbsolutePath(), root);
        File dir = new File(root, name);
        dir.mkdirs();
        // The index holds snapshot plus the name, so page() can tell which copy was served.
        if (withIndex) Files.writeString(new File(dir, "index.html").toPath(), "snapshot " + name);
        return dir;
    }

    JSONObject stage(File dir, boolean armed) throws Exception {
        return call("stageSnapshot", "{\"path\":\"" + dir + "\",\"armed\":" + armed + "}");
    }

    /** The app is closed and the launcher starts it again. */
    void coldStart() {
        // The bridge reads the staged path only in its constructor, so a staged or cleared
        // snapshot takes effect only through a new activity.
        controller.pause().stop().destroy();
        start();
    }

    String page() throws Exception {
        return body(request(LOCAL_URL + "/"));
    }

    @Test
    public void stagedSnapshotIsServedUntilThirdStartWithoutBootOk() throws Exception {
        offline();
        start();
        // stageSnapshot without a path fails.
        assertFalse(call("stageSnapshot", "{}").getBoolean("success"));
        assertTrue(stage(snapshot("v2", true), false).getBoolean("success"));
        coldStart();
        assertEquals("snapshot v2", page());
        coldStart();
        assertEquals("snapshot v2", page());
        // This is the third start with no bootOk in between, so the guard has gone back to the
        // bundled copy.
        coldStart();
        assertTrue(page().contains("Bundled copy"));
    }

    @Test
    public void armedSnapshotRevertsOnSecondStartWithoutBootOk() throws Exception {
        offline();
        start();
        stage(snapshot("v3", true), true);
        coldStart();
        assertEquals("snapshot v3", page());
        // An armed snapshot gets only one start without bootOk.
        coldStart();
        assertTrue(page().contains("Bundled copy"));
    }

    @Test
    public void bootOkResetsStrikes() throws Exception {
        offline();
        start();
        stage(snapshot("v4", true), true);
        coldStart();
        // bootOk after the first start clears the count, so two more starts still serve v4.
        assertTrue(call("bootOk", "{}").getBoolean("success"));
        coldStart();
        coldStart();
        assertEquals("snapshot v4", page());
    }

    @Test
    public void snapshotWithoutIndexIsRevertedAtOnce() throws Exception {
        offline();
        start();
        stage(snapshot("broken", false), false);
        coldStart();
        // A staged directory without index.html is dropped on the very next start.
        assertTrue(page().contains("Bundled copy"));
    }

    @Test
    public void clearSnapshotRevertsToBundledCopy() throws Exception {
        offline();
        start();
        stage(snapshot("v5", true), false);
        coldStart();
        assertEquals("snapshot v5", page());
        assertTrue(call("clearSnapshot", "{}").getBoolean("success"));
        coldStart();
        assertTrue(page().contains("Bundled copy"));
    }
}

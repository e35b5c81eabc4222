/*
 * Runs RemoteTools.main with a command and a comma-separated package list against Device, then
 * checks Device.state() for which packages still run and how many cache files each keeps.
 */
package com.ucweb.master.remotetools;

import static org.junit.Assert.assertEquals;

import device.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RemoteToolsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    // Three installed packages, each with two cache files.
    @Before
    public void startDevice() throws IOException {
        for (String pkg : new String[]{ "a", "b", "c" }) {
            data.newFolder(pkg, "cache");
            data.newFile(pkg + "/cache/1");
            data.newFile(pkg + "/cache/2");
        }
        // Device.start marks every sub-folder as running, so each test begins with a, b and c
        // running and two cache files apiece.
        Device.start(data.getRoot());
    }

    @Test
    public void forceStopPackageStopsEachListedPackage() {
        RemoteTools.main(new String[]{ "forceStopPackage", "a,b" });
        // Force-stopping only removes names from the running set, so every cache count stays at 2.
        assertEquals("running [c]; cache files a=2 b=2 c=2", Device.state());
    }

    @Test
    public void cleanAppCacheGoesOnPastAnEmptyEntry() {
        // Device reports the empty name as not deleted, since no folder is named "", yet b is
        // still cleared after it.
        RemoteTools.main(new String[]{ "cleanAppCache", "a,,b" });
        assertEquals("running [a, b, c]; cache files a=0 b=0 c=2", Device.state());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void oneArgumentThrows() {
        // The package list is missing here.
        RemoteTools.main(new String[]{ "forceStopPackage" });
    }

    @Test
    public void unknownCommandChangesNothing() {
        RemoteTools.main(new String[]{ "stopAll", "a,b,c" });
        assertEquals("running [a, b, c]; cache files a=2 b=2 c=2", Device.state());
    }
}

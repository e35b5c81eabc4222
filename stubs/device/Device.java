/*
 * A stand-in for the Android device that RemoteTools runs on, not a device: it serves only the
 * "activity" and "package" system services under Robolectric, and of those only the two members
 * that RemoteTools calls, forceStopPackage and deleteApplicationCacheFiles.
 *
 * Its state is a data folder: each sub-folder is an installed package, with its cache files in
 * <package>/cache, and every installed package runs when the device starts. Run as a test, it is
 * the README's run command:
 *   mvn -q test -Dtest=Device -Ddevice.data=DIR -Ddevice.args="COMMAND PACKAGES"
 */
package device;

import android.app.IActivityManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageManager;

import com.ucweb.master.remotetools.RemoteTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class Device {
    // Static, since RemoteTools keeps the service objects for the life of the sandbox.
    private static File sData;
    private static final Set<String> sRunning = new TreeSet<>();

    private static final InvocationHandler sServices = (proxy, method, args) -> {
        switch (method.getName()) {
            case "forceStopPackage": {
                // The user id that Android passes after the package name is ignored here.
                sRunning.remove(args[0]);
                break;
            }
            case "deleteApplicationCacheFiles": {
                String pkg = (String) args[0];
                boolean deleted = packages().contains(pkg);
                if (deleted) {
                    for (File file : cacheFiles(pkg)) {
                        deleted &= file.delete();
                    }
                }
                ((IPackageDataObserver) args[1]).onRemoveCompleted(pkg, deleted);
                break;
            }
        }
        return null;
    };

    // Starts the device on a data folder and serves its two services.
    public static void start(File data) {
        sData = data;
        sRunning.clear();
        sRunning.addAll(packages());
        ShadowServiceManager.addBinderService("activity", IActivityManager.class,
                (IActivityManager) service(IActivityManager.class));
        ShadowServiceManager.addBinderService("package", IPackageManager.class,
                (IPackageManager) service(IPackageManager.class));
    }

    // Running packages in name order, then each installed package with its count of cache files.
    public static String state() {
        StringBuilder state = new StringBuilder("running " + sRunning + "; cache files");
        for (String pkg : packages()) {
            state.append(' ').append(pkg).append('=').append(cacheFiles(pkg).length);
        }
        return state.toString();
    }

    private static Object service(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{ type }, sServices);
    }

    private static Set<String> packages() {
        Set<String> packages = new TreeSet<>();
        for (File dir : sData.listFiles(File::isDirectory)) {
            packages.add(dir.getName());
        }
        return packages;
    }

    private static File[] cacheFiles(String pkg) {
        File[] files = new File(sData, pkg + "/cache").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void run() {
        start(new File(System.getProperty("device.data")));
        System.out.println("before: " + state());
        RemoteTools.main(System.getProperty("device.args").split(" "));
        System.out.println("after: " + state());
    }
}

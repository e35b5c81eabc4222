/*
 * Runs as a command-line entry point that force-stops apps or deletes their cache files by calling
 * hidden Android system service interfaces through reflection. The first argument selects the
 * command and the second is a comma-separated package list handed to the nested executor. The
 * executor lazily looks up each reflective method and service proxy into static fields, checks
 * that they were found, then invokes the method once per package. Every reflective failure is
 * swallowed, so a command that cannot be carried out simply does nothing.
 */
package com.ucweb.master.remotetools;

import android.content.pm.IPackageDataObserver;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Method;

public class RemoteTools {
    final static String FORCE_STOP_PACKAGE = "forceStopPackage";
    final static String CLEAN_APP_CACHE = "cleanAppCache";

    /**
     * An empty argument array throws at args[0], and a known command without a second argument
     * throws at args[1]; an unrecognised command matches no case and exits without action.
     */
    public static void main(String[] args) {
        switch (args[0]) {
            case FORCE_STOP_PACKAGE: {
                CommandExecutor.forceStopPackages(args[1]);
                break;
            }
            case CLEAN_APP_CACHE: {
                CommandExecutor.cleanAppCache(args[1]);
                break;
            }
        }
    }

    /**
     * Static fields are filled on first use and reused; a lookup that fails leaves its field null,
     * so a later call tries again.
     */
    private static class CommandExecutor {
        private static Method sForceStopPackageMethod;
        private static Object sActivityManagerObject;

        private static Method sDeleteAppCacheFileMethod;
        private static Object sPackageManagerObject;
        /**
         * The callback ignores the outcome, so cache-deletion results are not reported back to
         * this tool.
         */
        private static IPackageDataObserver.Stub sPackageDataObserver = new IPackageDataObserver.Stub() {

            @Override
            public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };

        // Force-stops each package in a comma-separated list.
        public static void forceStopPackages(String packageSlice) {
            if (packageSlice != null) {
                // From API 17 on, forceStopPackage takes an extra int argument, the user id.
                final boolean hasUserIdArgument = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
                ensureForceStopMethod();
                ensureActivityManagerObject();
                if (null == sForceStopPackageMethod || null == sActivityManagerObject) {
                    return;
                }
                // split drops trailing empty strings but keeps inner ones: "a,,b" yields "a", "",
                // "b", and the empty name is still invoked, with its failure swallowed.
                String[] packages = packageSlice.split(",");
                for (String pkg : packages) {
                    try {
                        // The argument count must match the signature chosen in
                        // ensureForceStopMethod, which uses the same SDK test; a mismatch would
                        // make every invoke throw.
                        if (hasUserIdArgument) {
                            // Passes 0 as the user id for every package.
                            sForceStopPackageMethod.invoke(sActivityManagerObject, pkg, 0);
                        } else {
                            sForceStopPackageMethod.invoke(sActivityManagerObject, pkg);
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        }

        private static void ensureForceStopMethod() {
            if (null == sForceStopPackageMethod) {
                try {
                    // Chooses between the one- and two-parameter overloads because
                    // getDeclaredMethod needs exact parameter types.
                    final boolean hasUserIdArgument = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
                    Class<?> activityManagerClass = Class.forName("android.app.IActivityManager");
                    if (hasUserIdArgument) {
                        sForceStopPackageMethod = activityManagerClass
                                .getDeclaredMethod("forceStopPackage",
                                        new Class<?>[]{ String.class, Integer.TYPE });
                    } else {
                        sForceStopPackageMethod = activityManagerClass
                                .getDeclaredMethod("forceStopPackage",
                                        new Class<?>[]{ String.class });
                    }
                    sForceStopPackageMethod.setAccessible(true);
                } catch (Throwable t) {
                }
            }
        }

        // Obtains the activity manager interface from the "activity" system service binder.
        private static void ensureActivityManagerObject() {
            if (null == sActivityManagerObject) {
                try {
                    Class<?> activityManagerClass = Class.forName("android.app.ActivityManagerNative");
                    Method asInterfaceMethod = activityManagerClass.getDeclaredMethod("asInterface", new Class<?>[]{ IBinder.class });
                    asInterfaceMethod.setAccessible(true);
                    Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                    Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", new Class<?>[]{ String.class });
                    getServiceMethod.setAccessible(true);
                    // getService is static, so the receiver passed to invoke is ignored; the call
                    // returns the raw binder registered under "activity".
                    Object activityBinder = getServiceMethod.invoke(serviceManagerClass, "activity");
                    // asInterface wraps that binder in a proxy implementing IActivityManager, the
                    // object forceStopPackage is invoked on.
                    sActivityManagerObject = asInterfaceMethod.invoke(activityManagerClass, activityBinder);
                } catch (Throwable t) {
                }
            }
        }

        // Deletes the cache files of each package in a comma-separated list.
        public static void cleanAppCache(String packageSlice) {
            if (packageSlice != null) {
                ensureDeleteAppCacheFileMethod();
                // The observer is created at class load, so in practice only the two reflective
                // lookups decide whether the command can run.
                if (null == sDeleteAppCacheFileMethod || null == sPackageManagerObject || null == sPackageDataObserver) {
                    return;
                }
                String[] packages = packageSlice.split(",");
                for (String pkg : packages) {
                    try {
                        // The observer is passed as the second argument to match the String and
                        // IPackageDataObserver signature resolved earlier.
                        sDeleteAppCacheFileMethod.invoke(sPackageManagerObject, pkg, sPackageDataObserver);
                    } catch (Throwable t) {
                    }
                }
            }
        }

        private static void ensureDeleteAppCacheFileMethod() {
            if (null == sDeleteAppCacheFileMethod) {
                try {
                    Class<?> packageManagerClass = Class.forName("android.content.pm.IPackageManager");
                    sDeleteAppCacheFileMethod = packageManagerClass
                            .getDeclaredMethod("deleteApplicationCacheFiles",
                                    new Class<?>[]{ String.class, IPackageDataObserver.class });
                    sDeleteAppCacheFileMethod.setAccessible(true);
                } catch (Throwable t) {
                }
            }
            // Kept in its own try block so that a failed method lookup does not prevent the
            // package manager proxy from being obtained, and vice versa.
            if (null == sPackageManagerObject) {
                try {
                    Class<?> packageManagerClass = Class.forName("android.content.pm.IPackageManager$Stub");
                    Method asInterfaceMethod = packageManagerClass.getDeclaredMethod("asInterface", new Class<?>[]{ IBinder.class });
                    asInterfaceMethod.setAccessible(true);
                    Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                    Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", new Class<?>[]{ String.class });
                    getServiceMethod.setAccessible(true);
                    // Fetches the binder registered under "package", which the Stub's asInterface
                    // turns into an IPackageManager proxy.
                    Object packageBinder = getServiceMethod.invoke(serviceManagerClass, "package");
                    sPackageManagerObject = asInterfaceMethod.invoke(packageManagerClass, packageBinder);
                } catch (Throwable t) {
                }
            }
        }
    }
}

/*
 * Installs, updates and uninstalls guest packages, keeps their per-user install and hidden state,
 * and tells observers and a change listener about each change. installPackage reads the archive
 * through the host PackageManager and creates or reuses one progress object per package name. It
 * then runs the install steps on an InstallSession in a fixed order: existing-package check,
 * parse, dex and library planning, native library copy, file copy, dex optimization, then saving
 * settings. Each step records failure on the session, and runInstallSteps returns after any step
 * that finished the session. Uninstall and per-user changes go through the PackageRegistry lookups
 * and PackageStore saves, then fire the same observer callbacks and package broadcasts.
 */
package com.seltatra.gaia.install;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.seltatra.gaia.AppInfoConverter;
import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.PerformanceTracker;
import com.seltatra.gaia.client.core.GaiaClientCore;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.exception.DiskNoSpaceException;
import com.seltatra.gaia.helper.DexOptimizer;
import com.seltatra.gaia.helper.collection.IntArray;
import com.seltatra.gaia.helper.compat.BuildCompat;
import com.seltatra.gaia.helper.compat.NativeLibraryHelper;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.utils.ArrayUtils;
import com.seltatra.gaia.helper.utils.DexFileUtils;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.helper.utils.OdexPathUtils;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.GuestPathManager;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.remote.InstallResult;
import com.seltatra.gaia.server.IGuestPackageInstaller;
import com.seltatra.gaia.server.accounts.GuestAccountManager;
import com.seltatra.gaia.server.am.AppIdResolver;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.callback.IPackageChangeListener;
import com.seltatra.gaia.server.callback.IPackageObserver;
import com.seltatra.gaia.server.pm.GuestUserManager;
import com.seltatra.gaia.server.pm.LibraryManager;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageParserG;
import com.seltatra.gaia.server.pm.PackageRegistry;
import com.seltatra.gaia.server.pm.PackageSettingG;
import com.seltatra.gaia.server.pm.PackageStore;
import com.seltatra.util.graphics.BitmapUtils;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class GuestPackageInstaller extends IGuestPackageInstaller.Stub {
    /**
     * Log tag shared by the service and by InstallSession, whose logging methods use it too.
     */
    private static final String TAG = LogTags.of(GuestPackageInstaller.class);

    /**
     * Holds the single service set by init; getInstance returns null until init has run.
     */
    private static final AtomicReference<GuestPackageInstaller> INSTANCE = new AtomicReference<GuestPackageInstaller>();
    /**
     * Guards creation of per-package progress objects in installPackage, so two concurrent
     * installs of one package get the same GInstallProgress.
     */
    private static final Object LOCK = new Object();

    /**
     * Hands out app ids for new packages in savePackageSettings; init loads its saved state before
     * publishing the instance.
     */
    private final AppIdResolver appIdResolver = new AppIdResolver();

    private final PackageStore packageStore;

    private final PackageRegistry packageRegistry;

    /**
     * Set only while packageStore.scanApps runs inside scanApps, and read without locking by
     * isScanning and by the early return in scanApps.
     */
    private boolean scanning;

    /**
     * One progress object per package name, created on first install and returned by
     * getInstallProgress; its package name string also serves as the per-package install lock.
     */
    private ConcurrentMap<String, GInstallProgress> installProgresses = new ConcurrentHashMap<String, GInstallProgress>();

    /**
     * Observers registered over binder; notifyPackageAdded and notifyPackageRemoved iterate it
     * inside a beginBroadcast/finishBroadcast pair.
     */
    private RemoteCallbackList<IPackageObserver> callbacks = new RemoteCallbackList<IPackageObserver>();

    /**
     * Optional single listener for install start, install finish and uninstall events; cleared by
     * the death recipient set in setPackageChangeListener.
     */
    private IPackageChangeListener packageChangeListener = null;

    /**
     * State of one install carried between the step methods: inputs, the computed file plan, sizes
     * used for progress, and the result. A step reports failure by calling fail, failWithException
     * or markFinished, and runInstallSteps checks isFinished after each step.
     */
    private static class InstallSession {

        public final ApkInfo apkInfo;
        /**
         * Bit set tested by hasFlag; the bits checked here are 2, 4, 8, 16 and 32.
         */
        public final int flags;
        public final GInstallProgress progress;

        /**
         * Set by begin; runInstallSteps always passes 0.
         */
        public int userId;

        /**
         * True once any step has ended the install, with or without success; later steps must not
         * run after this.
         */
        private boolean finished;

        public PackageG oldPackage;
        public PackageG newPackage;

        public File apkFile;
        public Map<String, String> pathMap;
        public List<String> splitFiles;
        /**
         * Sum of the source lengths of every file in pathMap, used to split the copy progress
         * range by size.
         */
        public long totalSize;
        public File packageFile;
        public File libDir;
        public File dataDir;

        public NativeLibraryHelper.AbiInfo abiInfo;
        public boolean dependSystem;

        /**
         * Sum of the lengths of dex-bearing files, doubled when there is a secondary ABI; it sets
         * the optimization timeout.
         */
        public long totalBytes;
        public boolean hasExtDex;
        public List<String> dexFiles;

        private long startTime;
        private PerformanceTracker progressTracker;

        /**
         * Created fresh in begin, so it is null until begin runs and every helper that writes to
         * it relies on begin having been called first.
         */
        private InstallResult result;

        public InstallSession(ApkInfo info, int flags, GInstallProgress progress) {
            this.apkInfo = info;
            this.flags = flags;
            this.progress = progress;
        }

        /**
         * Resets the result and finished flag and starts timing; startTime later becomes the
         * install and update times in savePackageSettings.
         */
        private void begin(String tag, int userId) {
            this.result = new InstallResult();
            this.result.packageName = apkInfo.packageName;

            finished = false;
            this.userId = userId;

            this.progressTracker = new PerformanceTracker(tag);
            this.startTime = System.currentTimeMillis();
            this.progressTracker.start();
        }

        public void markFinished() {
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * The only path that sets success, so a session ended by markFinished alone, such as the
         * flag-16 early exit, returns success false.
         */
        public void markSuccess() {
            result.success = true;
            markFinished();
        }

        /**
         * Logs at verbose only; callers that need an error report send it to ErrorReporter
         * themselves.
         */
        public void fail(String msg) {
            result.error = msg;
            markFinished();

            Logger.verbose(TAG, "install package(%s) failed: %s", result.packageName, result.error);
        }

        public void failWithException(String msg, Throwable tx) {
            result.error = msg;
            markFinished();

            Logger.error(TAG, msg, tx);
        }

        /**
         * True when any bit of flag is set in the session flags; for example flags 36 (32 + 4)
         * makes hasFlag(4) and hasFlag(32) true and hasFlag(2) false.
         */
        public boolean hasFlag(int flag) {
            return (flag & flags) != 0;
        }

        public void logProgress(String msg) {
            // Checkpoint returns a summary that includes the time since the previous checkpoint,
            // which each step appends to its own message.
            msg = progressTracker.checkpoint(msg).summary();
            Logger.debug(TAG, msg);
        }
    }

    public static GuestPackageInstaller getInstance() {
        return INSTANCE.get();
    }

    /**
     * Makes sure guest paths are set up before the constructor reaches PackageStore and
     * PackageRegistry, and loads app ids before the instance becomes visible through getInstance.
     */
    public static void init() {
        GuestPathManager.init();

        GuestPackageInstaller service = new GuestPackageInstaller();
        service.appIdResolver.load();
        INSTANCE.set(service);
    }

    public GuestPackageInstaller() {
        packageStore = PackageStore.getInstance();
        packageRegistry = PackageRegistry.getInstance();
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * A call made while a scan is running returns at once without waiting; a call that gets past
     * the check waits on the monitor, so scans never overlap.
     */
    public void scanApps() {
        Logger.debug(TAG, "scanApps start ");
        if (scanning) {
            return;
        }
        synchronized (this) {
            scanning = true;
            packageStore.scanApps();
            scanning = false;
        }
        Logger.debug(TAG, "scanApps over ");
    }

    @Override
    public InstallResult installPackage(String path, int flags) {
        PackageManager pm = GaiaClientCore.get().getHostPackageManager();
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, 0);
        Logger.verbose(TAG, "installPackageAsFirstUser pkgInfo: ", pkgInfo);
        if (pkgInfo == null) {
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
            return InstallResult.makeFailure("not a valid apk " + path);
        }

        final ApplicationInfo info = pkgInfo.applicationInfo;
        // Points the ApplicationInfo at the archive so getApplicationLabel and getApplicationIcon
        // load resources from this file rather than from an installed copy.
        info.sourceDir = path;
        info.publicSourceDir = path;

        String applicationName = pm.getApplicationLabel(info).toString();
        if (TextUtils.isEmpty(applicationName)) {
            // An empty label falls back to the package name, so ApkInfo always has a display name.
            applicationName = info.packageName;
        }

        String pkgName = info.packageName;
        Drawable icon = pm.getApplicationIcon(info);

        Bitmap iconBmp = BitmapUtils.fromDrawable(icon);
        final ApkInfo apkInfo = new ApkInfo(applicationName, pkgName, path);
        apkInfo.icon = iconBmp;
        // Checks the host's installed package of the same name, not the archive, so an archive
        // whose package is not installed on the host counts as having no splits.
        apkInfo.splitApk = hasSplitApks(pm, pkgName);

        Logger.trace(TAG, "install apkInfo: %s", apkInfo);
        GInstallProgress progress;
        synchronized (LOCK) {
            progress = installProgresses.get(apkInfo.packageName);
            if (progress == null) {
                progress = new GInstallProgress();
                progress.setPkgName(apkInfo.packageName);
                installProgresses.put(apkInfo.packageName, progress);
            }
        }

        // Locks on the package name string held by the shared progress object, so two installs of
        // the same package run one after the other while different packages run in parallel.
        synchronized (progress.getPkgName()) {

            InstallSession session = new InstallSession(apkInfo, flags, progress);
            try {
                runInstallSteps(session, true);
            } catch (Throwable tx) {
                Logger.error(TAG, "install ", tx);
                ErrorReporter.getInstance().report(tx, apkInfo.packageName, GaiaClientCore.get().getProcessName(), "INSTALL_FAILED", null);
                throw tx;
            }

            // Sent for success and for every recorded failure, since both return normally from
            // runInstallSteps.
            notifyInstallFinished(session.result);
            return session.result;
        }
    }

    /**
     * Before Lollipop, or when the host lookup throws (for example when the package is not
     * installed on the host), this returns false.
     */
    private boolean hasSplitApks(PackageManager pm, String pkgName) {
        if (BuildCompat.isLollipopOrLater()) {
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                if (pkgInfo.applicationInfo.splitSourceDirs != null && pkgInfo.applicationInfo.splitSourceDirs.length > 0) {
                    return true;
                }
            } catch (Throwable tx) {
            }
        }
        return false;
    }

    /**
     * Each notify method calls the listener on a new thread so a slow or dead listener cannot
     * block the caller; the thread reads the field again because the death recipient may have
     * cleared it in the meantime.
     */
    private void notifyStartInstall(final ApkInfo apkInfo, final int userId, final int flags) {
        if (packageChangeListener != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    IPackageChangeListener notifier = packageChangeListener;
                    if (notifier != null) {
                        try {
                            notifier.onStartInstall(apkInfo, userId, flags);
                        } catch (Exception e) {
                            Logger.error(TAG, "notifyStartInstall", e);
                        }
                    }
                }
            };
            thread.start();
        }
    }

    private void notifyInstallFinished(final InstallResult result) {
        if (packageChangeListener != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    IPackageChangeListener notifier = packageChangeListener;
                    if (notifier != null) {
                        try {
                            notifier.onFinishInstall(result);
                        } catch (Exception e) {
                            Logger.error(TAG, "notifyInstallFinished", e);
                        }
                    }
                }
            };
            thread.start();
        }
    }

    private void notifyFinishUninstall(final String pkgName, final int userId) {
        if (packageChangeListener != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    IPackageChangeListener notifier = packageChangeListener;
                    if (notifier != null) {
                        try {
                            notifier.onFinishUninstall(pkgName, userId);
                        } catch (Exception e) {
                            Logger.error(TAG, "notifyFinishUninstall", e);
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Steps run in order and each later step reads session fields filled by an earlier one, so the
     * order cannot change; after each step an isFinished check stops the run. Each setProgresses
     * call sets the range and timeout for the next step, ending at 1.0.
     */
    private void runInstallSteps(InstallSession session, boolean sendAdded) {
        final int userId = 0;
        session.begin("installPackageAsFirstUser performance", userId);

        GInstallProgress progress = session.progress;
        progress.setProgresses(0f, 0.05f, 10000);

        // With flag 16 and an existing package this finishes the session with update set and
        // success false, and nothing is parsed or copied.
        checkExistingPackage(session);
        if (session.isFinished()) {
            return;
        }

        Logger.verbose(TAG, "installPackageAsFirstUser path: ", session.apkInfo.apkPath, " dependsSystem:", session.hasFlag(32));
        reportInstallStart(session);

        parsePackage(session);
        if (session.isFinished()) {
            return;
        }

        Logger.info(TAG, "pkg:%s versionName:%s versionCode:%s", session.newPackage.packageName, session.newPackage.mVersionName, session.newPackage.mVersionCode);
        session.logProgress("install(" + session.apkInfo.packageName + ") parse package OK using: ");

        checkDexAndLibraries(session);
        if (session.isFinished()) {
            return;
        }

        session.logProgress("install(" + session.apkInfo.packageName + ") calc needed files OK using: ");
        float p1;
        // When the app depends on the system copy, no files are copied, so the library step gets
        // the larger range up to 0.15 instead of 0.40.
        if (session.dependSystem) {
            p1 = 0.15f;
        } else {
            p1 = 0.40f;
        }
        progress.setProgresses(0.05f, p1, 20000);

        copyNativeLibrary(session);
        if (session.isFinished()) {
            return;
        }
        session.logProgress("install(" + session.apkInfo.packageName + ") copy libraries OK using: ");

        progress.setProgresses(p1, 0.40f, 0);
        // The copy step spreads its own progress over 0.15 to p1; with dependSystem the path map
        // is empty and the loop does not run.
        copyPackageFiles(session, 0.15f, p1);
        if (session.isFinished()) {
            return;
        }
        session.logProgress("install(" + session.apkInfo.packageName + ") copy files OK using: ");

        // Allows one time unit per 600 dex bytes with a floor of 60000; for example 94371840 bytes
        // gives 157286, while 10 MB gives 17476 and is raised to 60000.
        long timeout = session.totalBytes / 600;
        if (timeout < 60 * 1000) {
            timeout = 60 * 1000;
        }
        progress.setProgresses(0.4f, 0.9f, timeout);
        generateOptimizedFiles(session);

        if (session.isFinished()) {
            return;
        }
        session.logProgress("install(" + session.apkInfo.packageName + ") generate oat-files OK using: ");

        progress.setProgresses(0.9f, 0.95f, 10000);
        savePackageSettings(session);
        if (session.isFinished()) {
            return;
        }
        session.logProgress("install(" + session.apkInfo.packageName + ") save package OK using: ");

        progress.setProgresses(1.0f, 1.0f, 0);

        // sendAdded is true when called from installPackage. VUSER_ALL makes observers hear both
        // the plain callback and the user-0 one.
        if (sendAdded) {
            notifyPackageAdded(session.newPackage.mPackageSettingG, GaiaUserHandle.VUSER_ALL);
        }
        session.markSuccess();
    }

    /**
     * Only acts when the package is already registered. Flag 16 ends the install early as an
     * update, flag 2 refuses, and without flag 4 the update is refused; with flag 4 the install
     * continues as an update. A new package leaves update false.
     */
    private void checkExistingPackage(InstallSession session) {
        session.oldPackage = packageRegistry.getPackage(session.apkInfo.packageName);

        if (null != session.oldPackage) {
            if (session.hasFlag(16)) {
                session.result.update = true;
                session.markFinished();
                return;
            }

            if (session.hasFlag(2)) {
                session.fail("Not allowed to update the package due to flag TERMINATE_IF_EXIST.");
                return;
            }

            if (!session.hasFlag(4)) {
                session.fail("Not allowed to update the package due to no flag UPDATE_IF_EXIST.");
                return;
            }

            session.result.update = true;
        }
    }

    /**
     * Checks the path and file, parses the package, enforces version and name rules, then prepares
     * the data and lib directories; any failure ends the session before directories are made.
     */
    private void parsePackage(InstallSession session) {
        String path = session.apkInfo.apkPath;
        if (path == null) {
            session.fail("path = NULL");
            return;
        }

        session.apkFile = new File(path);
        if (!session.apkFile.exists() || !session.apkFile.isFile()) {
            session.fail("Package File is not exist.");
            return;
        }

        try {
            session.newPackage = PackageParserG.parse(session.apkInfo);
        } catch (Throwable tx) {
            Logger.verbose(TAG, tx);
        }
        // A parser exception is only logged; a null package or null name is what turns it into a
        // failure.
        if (session.newPackage == null || null == session.newPackage.packageName) {
            session.fail("Unable to parse the package(" + session.apkInfo.apkPath + ").");
            return;
        }

        // Flag 8 refuses an equal version as well: old versionCode 5 and new versionCode 5 fails
        // because 5 >= 5.
        if (session.oldPackage != null && session.hasFlag(8)) {
            if (session.oldPackage.mVersionCode >= session.newPackage.mVersionCode) {
                session.fail("Not allowed to update the package due to lower versionCode newVersion: " + session.newPackage.mVersionCode + " oldVersion:" + session.oldPackage.mVersionCode);
                return;
            }
        }

        // The name from the host's archive reader must match the name from PackageParserG,
        // otherwise the paths built from either name would differ.
        if (!session.apkInfo.packageName.equals(session.newPackage.packageName)) {
            session.fail("Weird inconsistent packageName('" + session.apkInfo.packageName + "' vs '" + session.newPackage.packageName + "') for package: " + session.apkInfo.apkPath);
            return;
        }

        // For an update, the running app is killed and its package directory removed only now,
        // after the new APK has parsed and passed its checks, so a refused update keeps the old one.
        if (session.result.update) {
            GuestActivityManager.getInstance().killAppByPkg(session.apkInfo.packageName, GaiaUserHandle.VUSER_ALL);
            FileUtils.deleteRecursively(GuestPathManager.getPackageDir(session.apkInfo.packageName));
        }

        // Resolved after the update cleanup and before libDir, because from Lollipop on the lib
        // directory name comes from the primary instruction set.
        session.abiInfo = NativeLibraryHelper.resolveAbi(session.newPackage.packageName, session.apkInfo);

        session.dataDir = GuestPathManager.getPackageDir(session.newPackage.packageName);
        session.libDir = new File(session.dataDir, "lib");

        if (BuildCompat.isLollipopOrLater()) {
            // For example a primary instruction set of arm64 gives <package dir>/lib/arm64; before
            // Lollipop libraries sit directly in <package dir>/lib.
            session.libDir = new File(session.libDir, session.abiInfo.getPrimaryInstructionSet());
        }

        try {
            FileUtils.mkdirs(session.dataDir, 0755);
            FileUtils.mkdirs(session.libDir, 0755);
        } catch (IOException e) {
            Logger.error(TAG, "mkdirs failed", e);
            session.fail("mkdirs failed");

            ErrorReporter.getInstance().report(new RuntimeException("mkdirs failed", e), session.newPackage.packageName, "supervisor", "INSTALL_FAIL", null);
        }
    }

    /**
     * Decides whether the app runs from the host's installed copy (dependSystem) or from copied
     * files, then builds the copy map, the list of dex files to optimize and their sizes, and
     * installs used libraries.
     */
    private void checkDexAndLibraries(InstallSession session) {

        final boolean supportOat = BuildCompat.isLollipopOrLater();
        boolean dexExists = DexFileUtils.hasDexFile(session.apkInfo);
        boolean depSys = GaiaClientCore.get().isInstalledOnHost(session.newPackage.packageName);

        session.hasExtDex = false;
        // Depending on the system needs both flag 32 and the package being installed on the host;
        // the class check below can still turn it off.
        session.dependSystem = session.hasFlag(32) && depSys;

        Logger.info(TAG, "chkDexExist: %s", dexExists);
        DexClassChecker classChecker = null;

        if (session.dependSystem) {
            classChecker = DexClassChecker.load(session.apkFile);
            // The host copy is used only when optimized classes exist for the primary instruction
            // set and, if present, the secondary one.
            if (!hasOptimizedClasses(classChecker, session.abiInfo)) {
                session.dependSystem = false;
            }
        }

        // Handles an APK without its own dex: optimized classes found elsewhere switch to the host
        // copy, and on Lollipop and later the classes are written to an extra dex file instead.
        if (!dexExists && !session.dependSystem) {
            if (null == classChecker) {
                classChecker = DexClassChecker.load(session.apkFile);
            }

            // With no classes in any readable file there is nothing to run, so the install fails
            // and is reported.
            if (!classChecker.hasClasses()) {
                String errorMessage = "No classes found in any readable file for pre-optimized app(" + session.apkInfo.name + ").";
                session.fail(errorMessage);
                ErrorReporter.getInstance().report(new RuntimeException(errorMessage), session.newPackage.packageName, "supervisor", "INSTALL", null);
                return;
            }

            if (hasOptimizedClasses(classChecker, session.abiInfo)) {

                session.dependSystem = true;
            } else if (!supportOat) {
                String errorMessage = "Can not get classes from any readable file for pre-optimized app(" + session.apkInfo.name + ").";
                session.fail(errorMessage);
                ErrorReporter.getInstance().report(new RuntimeException(errorMessage), session.newPackage.packageName, "supervisor", "INSTALL", null);
                return;
            } else {
                File outFile = GuestPathManager.getExtDexFile(session.newPackage.packageName);
                // Deletes any extra dex file left from an earlier install before writing, so stale
                // classes are not kept.
                FileUtils.deleteRecursively(outFile);

                try {
                    FileUtils.prepareFile(outFile);
                    // hasExtDex takes the result of writeClasses, and only when it is true is the
                    // extra file added to the dex list below.
                    session.hasExtDex = OdexPathUtils.writeClasses(outFile.getAbsolutePath(), classChecker.getClassFiles());

                    FileUtils.chmod(outFile.getAbsolutePath(), 0755);
                } catch (DiskNoSpaceException dx) {
                    Logger.error(TAG, "No enough space left on disk.", dx);
                    session.fail("No enough space left on disk.");
                    return;
                } catch (Throwable tx) {
                    String errorMessage = "Failed to get classes from any readable file for pre-optimized app(" + session.apkInfo.name + ").";
                    Logger.error(TAG, errorMessage, tx);
                    session.fail(errorMessage);
                    ErrorReporter.getInstance().report(new RuntimeException(errorMessage, tx), session.newPackage.packageName, "supervisor", "INSTALL", null);
                    return;
                }
            }
        }

        session.packageFile = null;
        session.splitFiles = null;
        session.pathMap = new HashMap<String, String>();
        session.totalSize = 0;
        session.dexFiles = new LinkedList<String>();
        session.totalBytes = 0;
        // Copy plan: the base APK goes to the package APK file and each existing split file to its
        // own split file; for example a 40 MB base with dex and a 10 MB split without dex give
        // totalSize 50 MB and totalBytes 40 MB.
        if (!session.dependSystem) {
            session.packageFile = GuestPathManager.getPackageApkFile(session.newPackage.packageName);
            session.splitFiles = new LinkedList<String>();

            session.pathMap.put(session.apkFile.getAbsolutePath(), session.packageFile.getAbsolutePath());
            session.totalSize += session.apkFile.length();

            // dexFiles holds destination paths, because optimization runs after the copy step and
            // reads the copies.
            if (DexFileUtils.containsDex(session.apkFile)) {
                session.dexFiles.add(session.packageFile.getAbsolutePath());
                session.totalBytes += session.apkFile.length();
            }

            if (session.newPackage.splitCodePaths != null) {
                for (String split : session.newPackage.splitCodePaths) {
                    File spf = new File(split);
                    // Split paths that do not exist or are directories are skipped and are not
                    // listed in splitFiles.
                    if (spf.exists() && !spf.isDirectory()) {
                        File dstSpf = GuestPathManager.getSplitApkFile(session.newPackage.packageName, spf.getName());
                        session.splitFiles.add(dstSpf.getAbsolutePath());
                        session.pathMap.put(split, dstSpf.getAbsolutePath());
                        session.totalSize += spf.length();
                        if (DexFileUtils.containsDex(spf)) {
                            session.dexFiles.add(dstSpf.getAbsolutePath());
                            session.totalBytes += spf.length();
                        }
                    }
                }
            }

            if (session.hasExtDex) {
                File dexFile = GuestPathManager.getExtDexFile(session.newPackage.packageName);
                session.dexFiles.add(dexFile.getAbsolutePath());
                session.totalBytes += dexFile.length();
            }
        } else {
            // Uses the source APK and split paths in place; pathMap and dexFiles stay empty, so
            // the copy and optimize steps do nothing.
            session.packageFile = session.apkFile;
            if (session.newPackage.splitCodePaths != null) {
                session.splitFiles = Arrays.asList(session.newPackage.splitCodePaths);
            } else {
                session.splitFiles = new LinkedList<String>();
            }
        }

        // Any library failure stops the install; a lack of disk space is only logged, while other
        // errors are also reported.
        if (session.newPackage.usesLibraries != null) {
            for (String lib : session.newPackage.usesLibraries) {
                try {
                    LibraryManager.installLibrary(lib);
                } catch (DiskNoSpaceException e) {
                    Logger.error(TAG, "No enough space left on disk.", e);
                    session.fail("No enough space left on disk.");
                    return;
                } catch (Throwable tx) {
                    String errorMessage = "install used library(" + lib + ") failed";
                    Logger.error(TAG, errorMessage, tx);
                    session.fail(errorMessage);
                    ErrorReporter.getInstance().report(new RuntimeException(errorMessage, tx), session.newPackage.packageName, "supervisor", "INSTALL", null);
                    return;
                }
            }
        }

        // A secondary ABI means every dex file is optimized twice
        if (session.abiInfo.getSecondaryAbi() != null) {
            session.totalBytes *= 2;
        }

        // Logs the final plan once all checks have passed.
        Logger.trace(TAG, "package(%s) dependSystem=%s hasExtDex=%s, dexFiles: %s", session.newPackage.packageName, session.dependSystem, session.hasExtDex, session.dexFiles);
    }

    private void copyNativeLibrary(InstallSession session) {
        // A negative return from copyNativeBinaries is treated as failure; zero or more continues.
        if (session.abiInfo.copyNativeBinaries(session.libDir) < 0) {
            session.fail("copy native library failed");
            ErrorReporter.getInstance().report(new RuntimeException("copy native library failed"), session.newPackage.packageName, "supervisor", "INSTALL_FAIL", null);
            return;
        }

        try {
            // Sets mode 0755 on the parents of libDir and on everything under it.
            FileUtils.chmodParents(session.libDir.getParent(), 0755);
            FileUtils.chmodRecursive(session.libDir.getAbsolutePath(), 0755, true);
        } catch (IOException e) {
            session.failWithException("fix mode of library failed", e);
            ErrorReporter.getInstance().report(e, session.newPackage.packageName, "supervisor", "INSTALL", null);
        }
    }

    /**
     * Copies each pathMap entry to its destination and sets mode 0755, giving each file a share of
     * the start..end range in proportion to its size. Files are copied in the map's iteration
     * order, and the first IOException ends the session.
     */
    private void copyPackageFiles(InstallSession session, float start, float end) {
        float delta = end - start;
        long processed = 0;
        for (Map.Entry<String, String> entry : session.pathMap.entrySet()) {
            File fromFile = new File(entry.getKey());
            String toPath = entry.getValue();
            long fileBytes = fromFile.length();
            // With start 0.15, end 0.40 and totalSize 100 MB, an 80 MB file copied first runs from
            // 0.15 to 0.35 and a 20 MB file after it from 0.35 to 0.40.
            float startProgress = start + processed * delta / session.totalSize;
            float endProgress = startProgress + fileBytes * delta / session.totalSize;

            try {
                copyFileWithProgress(fromFile, new File(toPath), session.progress, startProgress, endProgress);
                FileUtils.chmod(toPath, 0755);
                processed += fileBytes;
            } catch (IOException e) {
                if (e instanceof DiskNoSpaceException) {
                    Logger.error(TAG, "No enough space left on disk.", e);
                    session.fail("No enough space left on disk.");
                } else {
                    Logger.error(TAG, "Unable to copy the package file.", e);
                    session.fail("Unable to copy the package file.");
                }
                return;
            }
        }
    }

    /**
     * Produces one optimized file per dex file and per ABI, in ABI order primary then secondary;
     * two dex files with two ABIs give four outputs. The first failure ends the session and skips
     * the rest.
     */
    private void generateOptimizedFiles(InstallSession session) {
        LinkedList<String> abis = new LinkedList<String>();
        if (session.abiInfo.getPrimaryAbi() != null) {
            abis.add(session.abiInfo.getPrimaryAbi());
        }

        if (session.abiInfo.getSecondaryAbi() != null) {
            abis.add(session.abiInfo.getSecondaryAbi());
        }

        for (String path : session.dexFiles) {
            File dexFile = new File(path);
            for (String abi : abis) {
                // The output path depends on the dex file, package and ABI, so each ABI gets its
                // own file.
                String optimizedPath = OdexPathUtils.getOdexPath(dexFile, session.newPackage.packageName, abi);
                File optimizedFile = new File(optimizedPath);
                try {
                    // Prepares the output path before the optimizer writes to it.
                    FileUtils.prepareFile(optimizedFile);
                    optimizeDexFile(dexFile, optimizedPath, abi);
                    Logger.info(TAG, "optimized file '%s' for '%s' generated success", optimizedPath, dexFile.getAbsolutePath());
                } catch (Throwable e) {
                    Logger.error(TAG, "generate optimized file(" + optimizedPath + ") failed", e);
                    session.fail("Generate optimized apk failed.");

                    Bundle params = new Bundle();
                    params.putString("odex-path", optimizedPath);
                    ErrorReporter.getInstance().report(e, session.newPackage.packageName, "supervisor", "INSTALL", params);
                    return;
                }
            }
        }
    }

    /**
     * Builds or reuses the package settings, fills in paths, ABIs, app id and dex paths, and saves
     * the package. For an update the old settings object is reused, so first-install time and
     * per-user state stay and only lastUpdateTime changes.
     */
    private void savePackageSettings(InstallSession session) {

        // The package and the settings each get their own array built from splitFiles.
        session.newPackage.splitCodePaths = session.splitFiles.toArray(new String[session.splitFiles.size()]);

        PackageSettingG settings;
        if (session.oldPackage != null) {
            settings = session.oldPackage.mPackageSettingG;
            // Unloads the old package before the new one is saved under the same name.
            packageStore.unloadPackage(session.oldPackage.packageName);
            settings.lastUpdateTime = session.startTime;
        } else {
            settings = new PackageSettingG();
            settings.firstInstallTime = session.startTime;
            settings.lastUpdateTime = session.startTime;
            // A new package is set up only for the session user, which is 0 from runInstallSteps.
            settings.setUserState(session.userId, false, false, true);
        }
        session.newPackage.mPackageSettingG = settings;

        settings.splitCodePaths = session.splitFiles.toArray(new String[session.splitFiles.size()]);

        settings.packageName = session.newPackage.packageName;
        settings.apkPath = session.packageFile.getAbsolutePath();
        settings.libPath = session.libDir.getAbsolutePath();
        settings.primaryAbi = session.abiInfo.getPrimaryAbi();
        settings.supportedAbis = session.abiInfo.getSupportedAbis();
        settings.secondaryAbi = session.abiInfo.getSecondaryAbi();
        // The running ABI starts as the primary ABI.
        settings.runningAbi = settings.primaryAbi;

        settings.dependSystem = session.dependSystem;
        settings.useSystemApk = session.dependSystem;
        settings.useSystemOat = session.dependSystem;
        settings.hasDexExt = session.hasExtDex;
        // The resolver returns the same app id for the same package, or creates one; getVappId
        // then converts it before it is stored.
        settings.appId = GaiaUserHandle.getVappId(appIdResolver.getOrCreateAppId(session.newPackage));
        settings.dexFilePaths = new String[session.dexFiles.size()];

        int idx = 0;
        for (String path : session.dexFiles) {
            try {
                // Canonical paths are stored so later lookups match the real file regardless of
                // links in the guest paths.
                settings.dexFilePaths[idx] = new File(path).getCanonicalPath();
                ++idx;
            } catch (IOException e) {
                String errorMessage = "NEVER HAPPEN: calc canonical path of file(" + path + ") failed";
                Logger.error(TAG, errorMessage, e);
                session.fail(errorMessage);
                ErrorReporter.getInstance().report(new RuntimeException(errorMessage, e), session.newPackage.packageName, "supervisor", "INSTALL", null);
                return;
            }
        }

        try {
            packageStore.savePackage(session.newPackage);
        } catch (IOException e) {
            if (e instanceof DiskNoSpaceException) {
                Logger.error(TAG, "No enough space left on disk.", e);
                session.fail("No enough space left on disk.");
                return;
            }

            Logger.error(TAG, "Unable to save installed package info.", e);
            session.fail("Unable to save installed package info.");
        }
    }

    /**
     * Reports start with user 0; the third argument is 2 for an update and 1 for a new install.
     */
    private void reportInstallStart(InstallSession session) {
        if (session.result.update) {
            notifyStartInstall(session.apkInfo, 0, 2);
        } else {
            notifyStartInstall(session.apkInfo, 0, 1);
        }
    }

    private void copyFileWithProgress(File src, File dst, final GInstallProgress progress, final float startProgress, final float endProgress) throws IOException {
        final float delta = endProgress - startProgress;
        FileUtils.copyFile(src, dst, new ProgressCallback() {
            @Override
            public void onProgress(float progressRate) {
                // Maps the copy's own 0..1 rate into this file's range; with range 0.15..0.35 a
                // rate of 0.5 sets 0.25.
                progress.setProgress(startProgress + delta * progressRate);
            }
        });
    }

    /**
     * Picks the optimizer by file name and platform: zip files go to optimizeZip, plain dex files
     * go to dex2oat on Lollipop and later, and earlier platforms use DexFile.loadDex, which writes
     * the optimized output to optimizedPath. checkOutput then runs on the result in every case.
     */
    private void optimizeDexFile(File dexFile, String optimizedPath, String abi) throws IOException {
        if (dexFile.getName().endsWith(".zip")) {
            DexOptimizer.optimizeZip(dexFile.getAbsolutePath(), optimizedPath, abi);
        } else {
            if (BuildCompat.isLollipopOrLater()) {
                DexOptimizer.dex2oat(dexFile.getAbsolutePath(), optimizedPath, abi);
            } else {
                DexFile dex = DexFile.loadDex(dexFile.getAbsolutePath(), optimizedPath, 0);
                dex.close();
            }
        }
        DexOptimizer.checkOutput(optimizedPath);
    }

    private boolean hasOptimizedClasses(DexClassChecker classChecker, NativeLibraryHelper.AbiInfo abiInfo) {
        // The secondary instruction set is checked only when a secondary ABI exists; without one,
        // the primary check alone decides.
        return classChecker.hasOptimizedClassesFor(abiInfo.getPrimaryInstructionSet()) && (abiInfo.getSecondaryAbi() == null || classChecker.hasOptimizedClassesFor(abiInfo.getSecondaryInstructionSet()));
    }

    @Override
    public synchronized boolean installExistingForUser(int userId, String pkgName) {
        if (GuestUserManager.getInstance().exists(userId) == false) {
            return false;
        }
        PackageSettingG ps = packageRegistry.getPackageSetting(pkgName);
        if (ps == null) {
            return false;
        }
        if (ps.isInstalled(userId)) {
            return false;
        }
        ps.setInstalled(userId, true);
        notifyPackageAdded(ps, userId);
        packageStore.saveSettings();
        return true;
    }

    @Override
    public synchronized boolean uninstallPackage(String pkgName) {
        PackageSettingG ps = packageRegistry.getPackageSetting(pkgName);
        if (null == ps) {
            return false;
        }
        uninstallPackageFully(ps);
        return true;
    }

    @Override
    public synchronized boolean uninstallPackageAsUser(String pkgName, int userId) {
        Logger.info(TAG, "uninstallPackageAsUser with pkg(%s) user(%d)", pkgName, userId);
        if (GuestUserManager.getInstance().exists(userId) == false) {
            return false;
        }
        PackageSettingG ps = packageRegistry.getPackageSetting(pkgName);
        if (null == ps) {
            return false;
        }
        int[] userIds = getPackageInstalledUsers(pkgName);
        Logger.debug(TAG, "installed userIds: " + Arrays.toString(userIds));
        if (!ArrayUtils.contains(userIds, userId)) {
            return false;
        }
        // For example with users [0] and userId 0 the package is removed fully; with users [0, 10]
        // and userId 10 only user 10's state and data go.
        if (userIds.length == 1) {
            uninstallPackageFully(ps);
        } else {
            GuestActivityManager.getInstance().killAppByPkg(pkgName, userId);
            ps.setInstalled(userId, false);
            notifyPackageRemoved(ps, userId);
            packageStore.saveSettings();
            FileUtils.deleteRecursively(GuestPathManager.getUserDataDir(userId, pkgName));
            FileUtils.deleteRecursively(GuestPathManager.getUserDeDataDir(userId, pkgName));
            FileUtils.deleteRecursively(GuestPathManager.getUserExternalDataDir(userId, pkgName));
        }
        return true;
    }

    /**
     * Observers and the listener are notified in finally, so they hear of the removal even when
     * removePackage throws; the exception is only logged.
     */
    private void uninstallPackageFully(PackageSettingG ps) {
        Logger.info(TAG, "uninstallPackageFully with pkg(%s)", ps.packageName);
        try {
            packageStore.removePackage(ps.packageName);
        } catch (Throwable tx) {
            Logger.verbose(TAG, tx);
        } finally {

            Logger.debug(TAG, "notify app uninstalled");

            notifyPackageRemoved(ps, GaiaUserHandle.VUSER_ALL);

            notifyFinishUninstall(ps.packageName, GaiaUserHandle.VUSER_ALL);
        }
    }

    @Override
    public int[] getPackageInstalledUsers(String pkgName) {
        Logger.verbose(TAG, "getPackageInstalledUsers pkg:", pkgName);
        PackageSettingG ps = packageRegistry.getPackageSetting(pkgName);
        Logger.verbose(TAG, "getPackageInstalledUsers setting:", ps);
        if (null == ps) {
            return new int[0];
        }

        // 5 is only the starting capacity; the array grows as needed.
        IntArray userIds = new IntArray(5);
        int[] candidates = GuestUserManager.getInstance().getUserIds();
        Logger.verbose(TAG, "getPackageInstalledUsers userIds:", candidates);

        for (int userId : candidates) {
            if (ps.readUserState(userId).installed) {
                userIds.add(userId);
            }
        }
        int[] ids = userIds.toArray();
        Logger.verbose(TAG, "getPackageInstalledUsers pkg:", pkgName, " result:", ids.length);
        return ids;
    }

    @Override
    public List<GuestAppInfo> getInstalledApps(int userId) {
        List<GuestAppInfo> installedApps = new ArrayList<GuestAppInfo>(getPackageCount());
        for (PackageG pkg : packageRegistry.getPackages()) {
            installedApps.add(pkg.mPackageSettingG.getAppInfo());
        }
        return installedApps;
    }

    @Override
    public List<GuestAppInfo> getInstalledAppsWithFlags(int userId, int flags) {
        List<GuestAppInfo> installedApps = new ArrayList<GuestAppInfo>(getPackageCount());

        for (PackageG pkg : packageRegistry.getPackages()) {
            PackageSettingG ps = pkg.mPackageSettingG;
            boolean appIncluded = ps.isInstalled(userId);
            if (0 == (flags & 0x00000001)) {
                if (ps.isHidden(userId)) {
                    appIncluded = false;
                }
            }

            if (appIncluded) {
                installedApps.add(ps.getAppInfo());
            }
        }

        return installedApps;
    }

    @Override
    public int getPackageCount() {
        return packageRegistry.size();
    }

    @Override
    public boolean hasPackage(String pkgName) {
        // A null name returns false without a registry lookup.
        return pkgName != null && packageRegistry.contains(pkgName);
    }

    @Override
    public boolean isPackageInstalledForUser(int userId, String pkgName) {
        // Unknown users and null names return false before the registry is read.
        if (pkgName == null || GuestUserManager.getInstance().exists(userId) == false) {
            return false;
        }
        PackageSettingG ps = packageRegistry.getPackageSetting(pkgName);
        if (ps == null) {
            return false;
        }
        return ps.isInstalled(userId);
    }

    /**
     * beginBroadcast and finishBroadcast must pair, since RemoteCallbackList allows one broadcast
     * at a time. A RemoteException from one observer is logged and the rest are still called.
     * VUSER_ALL means all users and sends both the plain callback and the user-0 one.
     */
    private void notifyPackageAdded(PackageSettingG setting, int userId) {
        final String packageName = setting.packageName;
        // Callbacks are called from the last index down; any order gives the same result.
        final int N = callbacks.beginBroadcast();
        for (int i = N - 1; i >= 0; i--) {
            try {
                if (userId == GaiaUserHandle.VUSER_ALL) {
                    callbacks.getBroadcastItem(i).onPackageInstalled(packageName);
                    callbacks.getBroadcastItem(i).onPackageInstalledAsUser(0, packageName);
                } else {
                    callbacks.getBroadcastItem(i).onPackageInstalledAsUser(userId, packageName);
                }
            } catch (RemoteException e) {
                Logger.verbose(TAG, e);
            }
        }
        callbacks.finishBroadcast();
        // Broadcasts the added intent to all users and refreshes authenticators after the
        // callbacks, whatever userId was passed.
        sendPackageAddedBroadcast(packageName);

        GuestAccountManager.getInstance().refreshAuthenticators(null);
    }

    private void notifyPackageRemoved(PackageSettingG setting, int userId) {
        String packageName = setting.packageName;
        // Same structure as notifyPackageAdded, with the uninstall callbacks and the removed
        // broadcast.
        final int N = callbacks.beginBroadcast();
        Logger.debug(TAG, "Hooked AMS: remote callback list num: " + N);
        for (int i = N - 1; i >= 0; i--) {
            try {
                if (userId == GaiaUserHandle.VUSER_ALL) {
                    callbacks.getBroadcastItem(i).onPackageUninstalled(packageName);
                    callbacks.getBroadcastItem(i).onPackageUninstalledAsUser(0, packageName);
                } else {
                    callbacks.getBroadcastItem(i).onPackageUninstalledAsUser(userId, packageName);
                }
            } catch (RemoteException e) {
                Logger.verbose(TAG, e);
            }
        }
        callbacks.finishBroadcast();
        sendPackageRemovedBroadcast(packageName);
        GuestAccountManager.getInstance().refreshAuthenticators(null);
    }

    private void sendPackageAddedBroadcast(String pkgName) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED);
        // The data URI has the form package:<name>, as receivers of the platform package intents
        // expect.
        intent.setData(Uri.parse("package:" + pkgName));
        GuestActivityManager.getInstance().sendBroadcastAsUser(intent, GaiaUserHandle.VUSER_ALL);
    }

    private void sendPackageRemovedBroadcast(String pkgName) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED);
        intent.setData(Uri.parse("package:" + pkgName));
        GuestActivityManager.getInstance().sendBroadcastAsUser(intent, GaiaUserHandle.VUSER_ALL);
    }

    @Override
    public void registerCallback(IPackageObserver callback) {
        try {
            callbacks.register(callback);
        } catch (Throwable tx) {
            Logger.verbose(TAG, tx);
        }
    }

    @Override
    public void unregisterCallback(IPackageObserver callback) {
        try {
            callbacks.unregister(callback);
        } catch (Throwable tx) {
            Logger.verbose(TAG, tx);
        }
    }

    @Override
    public GInstallProgress getInstallProgress(String pkgName) {
        // Returns null for a package that has never started an install in this process.
        GInstallProgress progress = installProgresses.get(pkgName);
        Logger.info(TAG, "install(%s) progress: %s", pkgName, progress);
        return progress;
    }

    @Override
    public void setPackageChangeListener(final IPackageChangeListener listener) {
        packageChangeListener = listener;
        if (listener == null) {
            return;
        }
        try {
            listener.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    listener.asBinder().unlinkToDeath(this, 0);
                    packageChangeListener = null;
                }
            }, 0);
        } catch (RemoteException e) {
            Logger.error(TAG, "setPackageChangeListener ", e);
        }
    }

    @Override
    public GuestAppInfo getAppInfo(String pkgName, int userId) {
        // Locks on the PackageRegistry class while reading the settings; a null name or unknown
        // package returns null.
        synchronized (PackageRegistry.class) {
            if (pkgName != null) {
                PackageSettingG ps = packageRegistry.getPackageSetting(pkgName);
                if (ps == null) {
                    return null;
                }
                return ps.getAppInfo();
            }
        }
        return null;
    }

    @Override
    public boolean isPackageLaunched(int userId, String pkgName) {
        PackageSettingG ps = packageRegistry.getPackageSetting(pkgName);
        // An unknown package counts as not launched.
        return ps != null && ps.isLaunched(userId);
    }

    @Override
    public void setPackageHidden(int userId, String packageName, boolean hidden) {
        PackageSettingG ps = packageRegistry.getPackageSetting(packageName);
        // Changes are ignored for an unknown package or user; valid changes are saved at once.
        if (ps != null && GuestUserManager.getInstance().exists(userId)) {
            ps.setHidden(userId, hidden);
            packageStore.saveSettings();
        }
    }

    public int getAppId(String pkgName) {
        PackageSettingG ps = packageRegistry.getPackageSetting(pkgName);
        // Returns -1 when no settings exist for the name.
        return ps != null ? ps.appId : -1;
    }

    /**
     * Deletes the app, data, external, device-encrypted data and settings roots, then calls
     * ensureDirs to recreate the base directories so later installs have somewhere to write.
     */
    public void restoreFactoryState() {
        Logger.error(TAG, "Restore the factory state...");

        FileUtils.deleteRecursively(GuestPathManager.getAppRootDir());
        FileUtils.deleteRecursively(GuestPathManager.getDataRootDir());
        FileUtils.deleteRecursively(GuestPathManager.getExternalRootDir());

        FileUtils.deleteRecursively(GuestPathManager.getDeDataRootDir());
        FileUtils.deleteRecursively(GuestPathManager.getSettingsDir());

        GuestPathManager.ensureDirs();
    }

    public void checkUpdateAllGuests() {

        Logger.verbose(TAG, "checkUpdateAllGuestAsync");
        // Runs on a new thread and copies the registry into a list first, so the check works on a
        // snapshot.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Logger.verbose(TAG, "checkUpdateAllGuestAsync in thread");
                List<PackageG> items = new ArrayList<PackageG>();
                for (PackageG item : packageRegistry.getPackages()) {
                    items.add(item);
                }
                checkUpdateGuests(items);
            }
        };
        thread.start();
    }

    /**
     * Compares each guest package's versionCode with the host copy and reinstalls from the host
     * APK path on any difference. Because flag 8 is not passed, a lower host version is installed
     * too, and packages missing from the host are skipped.
     */
    public void checkUpdateGuests(List<PackageG> packages) {
        PackageManager pm = GaiaClientCore.get().getHostPackageManager();
        for (PackageG pkg : packages) {
            try {
                PackageInfo pi = pm.getPackageInfo(pkg.packageName, PackageManager.GET_META_DATA);
                if (pi.versionCode != pkg.mVersionCode) {
                    Logger.verbose(TAG, "checkUpdateGuests pkg:", pkg.packageName, " UPDATE");
                    // 36: update if it exists (4) and depend on the system copy (32)
                    installPackage(AppInfoConverter.getApkPath(pi.applicationInfo), 36);
                } else {
                    Logger.verbose(TAG, "checkUpdateGuests pkg:", pkg.packageName, " NEWEST");
                }
            } catch (PackageManager.NameNotFoundException nfe) {
                Logger.verbose(TAG, "checkUpdateGuests pkg:", pkg.packageName, " NOT_FOUND");

            }
        }
    }
}

/*
 * Exercises the guest package installer end to end under Robolectric. Each test starts the server
 * service and binds to it, builds real APKs with the aapt tool against the framework resources,
 * and installs them. It then checks the files under GuestPathManager's dirs, the registry and
 * settings, broadcasts, killed processes and callbacks. Host-side state is faked through shadows:
 * installed host packages, running processes and supported ABIs. The tests need aapt on the PATH
 * and the framework-res apk at its fixed path.
 */
package com.seltatra.gaia.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.seltatra.gaia.os.GuestPathManager;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.remote.InstallResult;
import com.seltatra.gaia.server.GaiaServerService;
import com.seltatra.gaia.server.IGuestPackageInstaller;
import com.seltatra.gaia.server.accounts.GuestAccountManager;
import com.seltatra.gaia.server.callback.IPackageChangeListener;
import com.seltatra.gaia.server.callback.IPackageObserver;
import com.seltatra.gaia.server.pm.GuestUserManager;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageRegistry;
import com.seltatra.gaia.server.pm.PackageSettingG;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GuestPackageInstallerTest {
    /**
     * Passed to aapt with -I, so the android: attributes in the generated manifests resolve.
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    private static final String DEX = "classes.dex";
    private static final String AUTHENTICATOR = "<service android:name=\".Auth\"><meta-data"
            + " android:name=\"android.accounts.AccountAuthenticator\" android:resource=\"@xml/auth\"/></service>";

    /**
     * Every built APK gets its own fresh folder here, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IGuestPackageInstaller installer;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // A fresh server and binder for every test.
        installer = startServer();
    }

    private static IGuestPackageInstaller startServer() {
        GaiaServerService service = Robolectric.buildService(GaiaServerService.class).create().get();
        // The test at startPublishesTheInstallerAndItsDirs relies on this binding yielding the
        // same object as GuestPackageInstaller.getInstance().
        return IGuestPackageInstaller.Stub.asInterface(service.onBind(new Intent()));
    }

    /** A dex file: its magic, and file_size (at 0x20) naming the 0x70-byte header alone. */
    private static byte[] dex() {
        byte[] dex = new byte[0x70];
        System.arraycopy("dex\n035\0".getBytes(), 0, dex, 0, 8);
        dex[0x20] = 0x70;
        return dex;
    }

    /** Builds dir/base.apk with aapt; entries (classes.dex, lib/abi/libx.so) are added as files. */
    private File apk(String pkg, int versionCode, String application, String... entries) throws Exception {
        // A new folder for each build, so two builds of the same package never overwrite each
        // other's base.apk.
        File dir = tmp.newFolder();
        // res/xml/auth.xml is always written, so the authenticator meta-data resolves whenever a
        // manifest uses it; aapt compiles it in every case.
        File res = new File(dir, "res/xml/auth.xml");
        res.getParentFile().mkdirs();
        Files.write(res.toPath(), "<account-authenticator xmlns:android=\"http://schemas.android.com/apk/res/android\"/>".getBytes());
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"v" + versionCode + "\">"
                + "<application android:label=\"" + pkg + "\">" + application + "</application></manifest>").getBytes());
        File apk = new File(dir, "base.apk");
        // Runs in dir, so the relative "res" path and later entry names resolve against the build
        // folder.
        run(dir, "aapt", "package", "-f", "-M", manifest.getPath(), "-S", "res", "-I", FRAMEWORK_RES, "-F", apk.getPath());
        for (String entry : entries) {
            File file = new File(dir, entry);
            file.getParentFile().mkdirs();
            // Dex entries get the minimal dex bytes; any other entry gets its own name as content,
            // so a .so file is never empty.
            Files.write(file.toPath(), entry.endsWith(".dex") ? dex() : entry.getBytes());
            // aapt add stores the path relative to the working dir, so the zip entry name equals
            // the given entry.
            run(dir, "aapt", "add", apk.getPath(), entry);
        }
        return apk;
    }

    private static void run(File dir, String... command) throws Exception {
        // Errors are merged into the output, which is read fully before waitFor, so a chatty tool
        // cannot block on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A nonzero exit fails the test with the tool's output as the message.
        assertEquals(output, 0, process.waitFor());
    }

    private InstallResult install(String pkg, int versionCode, int flags, String... entries) throws Exception {
        // Installs with an empty application element.
        return installer.installPackage(apk(pkg, versionCode, "", entries).getPath(), flags);
    }

    private static PackageSettingG setting(String pkg) {
        return PackageRegistry.getInstance().getPackageSetting(pkg);
    }

    /**
     * Registers the package with the shadow PackageManager; sourceDir is the host APK path that
     * guests are compared against or depend on.
     */
    private void hostInstall(String pkg, int versionCode, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void runProcessOf(String pkg, int pid) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
        // Replaces the whole running-process list with one process whose pkgList holds the
        // package, so killAppByPkg matches it by membership.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Each broadcast becomes "action data", for example ACTION_PACKAGE_ADDED followed by "
     * package:com.a".
     */
    private List<String> broadcasts() {
        List<String> seen = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            seen.add(intent.getAction() + " " + intent.getData());
        }
        return seen;
    }

    /**
     * Creating a numeric folder under the data root is all it takes for GuestUserManager to report
     * that user.
     */
    private static File userDir(int userId) {
        File dir = new File(GuestPathManager.getDataRootDir(), String.valueOf(userId));
        dir.mkdirs();
        return dir;
    }

    @Test
    public void startPublishesTheInstallerAndItsDirs() throws Exception {
        assertSame(GuestPackageInstaller.getInstance(), installer);
        assertTrue(GuestPathManager.getSettingsDir().isDirectory());
        assertEquals(0, installer.getPackageCount());
    }

    @Test
    public void installCopiesLibrariesApkAndOptimizedCode() throws Exception {
        // The armeabi-v7a library is expected under lib/arm, and the optimized code under
        // oat/arm/base.odex.
        InstallResult result = install("com.a", 1, 0, DEX, "lib/armeabi-v7a/libx.so");

        assertTrue(result.error, result.success);
        assertEquals("com.a", result.packageName);
        File pkgDir = GuestPathManager.getPackageDir("com.a");
        assertTrue(new File(pkgDir, "base.apk").isFile());
        assertTrue(new File(pkgDir, "lib/arm/libx.so").isFile());
        assertTrue(new File(pkgDir, "oat/arm/base.odex").length() > 0);
        // The guest's apkPath points at its own copy inside the package dir, not at the temporary
        // build.
        assertEquals(new File(pkgDir, "base.apk").getPath(), installer.getAppInfo("com.a", 0).apkPath);
        assertTrue(broadcasts().contains(Intent.ACTION_PACKAGE_ADDED + " package:com.a"));
    }

    @Test
    public void progressIsCompleteAfterInstall() throws Exception {
        install("com.a", 1, 0, DEX);
        // Progress must be exactly 1.0 once the install returns.
        assertEquals(1.0f, installer.getInstallProgress("com.a").getProgress(), 0f);
    }

    @Test
    public void installExistingForUserAddsOnlyRealUsersOnce() throws Exception {
        userDir(1);
        install("com.a", 1, 0, DEX);

        // User 1 exists because its folder does. A repeat for user 1 fails because the package is
        // already installed there. User 7 fails because it has no folder, and a missing package
        // fails too.
        assertTrue(installer.installExistingForUser(1, "com.a"));
        assertTrue(installer.isPackageInstalledForUser(1, "com.a"));
        assertFalse(installer.installExistingForUser(1, "com.a"));
        assertFalse(installer.installExistingForUser(7, "com.a"));
        assertFalse(installer.installExistingForUser(1, "com.missing"));
        assertFalse(installer.isPackageInstalledForUser(7, "com.a"));
    }

    @Test
    public void installedUsersListsEveryUserOfThePackage() throws Exception {
        userDir(1);
        userDir(2);
        install("com.a", 1, 0, DEX);
        installer.installExistingForUser(2, "com.a");

        // User 1 exists but never got the package, so only 0 and 2 are listed, in ascending order;
        // an unknown package yields an empty array, not null.
        assertArrayEquals(new int[]{0, 2}, installer.getPackageInstalledUsers("com.a"));
        assertArrayEquals(new int[0], installer.getPackageInstalledUsers("com.missing"));
    }

    @Test
    public void uninstallRemovesThePackageAndBroadcasts() throws Exception {
        install("com.a", 1, 0, DEX);

        assertTrue(installer.uninstallPackage("com.a"));
        assertFalse(installer.hasPackage("com.a"));
        assertFalse(GuestPathManager.getPackageDir("com.a").exists());
        assertTrue(broadcasts().contains(Intent.ACTION_PACKAGE_REMOVED + " package:com.a"));
        // A second uninstall of the same package reports false.
        assertFalse(installer.uninstallPackage("com.a"));
    }

    @Test
    public void uninstallAsUserKeepsThePackageUntilItsLastUser() throws Exception {
        // The folder the test expects a per-user uninstall to delete; it is created only after the
        // install for user 1.
        File data = new File(userDir(1), "com.a");
        install("com.a", 1, 0, DEX);
        installer.installExistingForUser(1, "com.a");
        data.mkdirs();
        runProcessOf("com.a", 4242);

        // User 7 does not exist, so nothing happens.
        assertFalse(installer.uninstallPackageAsUser("com.a", 7));
        assertTrue(installer.uninstallPackageAsUser("com.a", 1));
        // The host process is killed even though the package stays installed for user 0, in line
        // with killAppByPkg ignoring the user.
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(data.exists());
        assertArrayEquals(new int[]{0}, installer.getPackageInstalledUsers("com.a"));
        // Once user 1 is removed, repeating the call fails.
        assertFalse(installer.uninstallPackageAsUser("com.a", 1));

        // Removing the last user removes the package itself.
        assertTrue(installer.uninstallPackageAsUser("com.a", 0));
        assertFalse(installer.hasPackage("com.a"));
    }

    @Test
    public void hiddenAppsAreListedOnlyWhenAsked() throws Exception {
        install("com.a", 1, 0, DEX);
        install("com.b", 1, 0, DEX);
        installer.setPackageHidden(0, "com.a", true);

        // getInstalledApps lists hidden apps; with flags 1 hidden apps are listed as well, and
        // with flags 0 they are left out.
        assertEquals(2, installer.getInstalledApps(0).size());
        assertEquals(2, installer.getInstalledAppsWithFlags(0, 1).size());
        List<GuestAppInfo> visible = installer.getInstalledAppsWithFlags(0, 0);
        assertEquals(1, visible.size());
        assertEquals("com.b", visible.get(0).packageName);
        // User 3 has no folder, so even with flags 1 the list is empty.
        assertTrue(installer.getInstalledAppsWithFlags(3, 1).isEmpty());
    }

    @Test
    public void queriesAnswerForKnownAndUnknownPackages() throws Exception {
        install("com.a", 1, 0, DEX);
        GuestPackageInstaller service = GuestPackageInstaller.getInstance();

        assertEquals(1, installer.getPackageCount());
        assertTrue(installer.hasPackage("com.a"));
        assertFalse(installer.hasPackage(null));
        assertTrue(installer.isPackageInstalledForUser(0, "com.a"));
        assertFalse(installer.isPackageLaunched(0, "com.a"));
        // The first guest package gets appId 10000, reported the same by the binder and by the
        // service object.
        assertEquals(10000, installer.getAppInfo("com.a", 0).appId);
        assertEquals(10000, service.getAppId("com.a"));
        assertNull(installer.getAppInfo("com.missing", 0));
        // An unknown package gets null app info and appId -1.
        assertEquals(-1, service.getAppId("com.missing"));
    }

    @Test
    public void observersHearInstallsAndUninstallsUntilUnregistered() throws Exception {
        final List<String> heard = new ArrayList<String>();
        IPackageObserver observer = new IPackageObserver.Stub() {
            public void onPackageInstalled(String pkg) {
                heard.add("installed " + pkg);
            }

            public void onPackageInstalledAsUser(int userId, String pkg) {
                heard.add("installed " + userId + " " + pkg);
            }

            public void onPackageUninstalled(String pkg) {
                heard.add("uninstalled " + pkg);
            }

            public void onPackageUninstalledAsUser(int userId, String pkg) {
                heard.add("uninstalled " + userId + " " + pkg);
            }
        };
        installer.registerCallback(observer);
        install("com.a", 1, 0, DEX);
        installer.uninstallPackage("com.a");
        installer.unregisterCallback(observer);
        install("com.b", 1, 0, DEX);

        // Each change is heard twice, first package-wide and then for user 0; nothing is heard for
        // com.b after unregistering.
        assertEquals(Arrays.asList("installed com.a", "installed 0 com.a", "uninstalled com.a", "uninstalled 0 com.a"), heard);
    }

    @Test
    public void changeListenerHearsInstallStartFinishAndUninstall() throws Exception {
        // A blocking queue with a timed poll, since the listener may be called on another thread
        // after installPackage returns.
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        installer.setPackageChangeListener(new IPackageChangeListener.Stub() {
            public void onStartInstall(ApkInfo apkInfo, int userId, int flags) {
                heard.add("start " + apkInfo.packageName + " " + userId + " " + flags);
            }

            public void onFinishInstall(InstallResult result) {
                heard.add("finish " + result.packageName + " " + result.success);
            }

            public void onFinishUninstall(String pkg, int userId) {
                heard.add("uninstall " + pkg + " " + userId);
            }
        });
        install("com.a", 1, 0, DEX);
        // The start event names user 0 and reports flags 1, although the install was called with
        // 0.
        assertEquals("start com.a 0 1", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("finish com.a true", heard.poll(5, TimeUnit.SECONDS));
        installer.uninstallPackage("com.a");
        // A package-wide uninstall is reported with user -1.
        assertEquals("uninstall com.a -1", heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void savedPackagesSurviveARestart() throws Exception {
        install("com.a", 1, 0, DEX);

        // The restart reloads the saved packages; appIds continue from the saved ones, so the next
        // install gets 10001.
        installer = startServer();
        assertFalse(GuestPackageInstaller.getInstance().isScanning());
        assertEquals("com.a", installer.getInstalledApps(0).get(0).packageName);
        assertEquals(10000, installer.getAppInfo("com.a", 0).appId);
        install("com.b", 1, 0, DEX);
        assertEquals(10001, installer.getAppInfo("com.b", 0).appId);
    }

    @Test
    public void factoryResetLeavesNoPackageAndOnlyUserZero() throws Exception {
        userDir(1);
        install("com.a", 1, 0, DEX);

        // After the reset and a restart, no package is left and the folder of user 1 is gone.
        GuestPackageInstaller.getInstance().restoreFactoryState();
        installer = startServer();
        assertEquals(0, installer.getPackageCount());
        assertArrayEquals(new int[]{0}, GuestUserManager.getInstance().getUserIds());
    }

    @Test
    public void guestsFollowTheirHostCopyOnlyWhenItsVersionChanged() throws Exception {
        install("com.a", 1, 0, DEX);
        install("com.b", 1, 0, DEX);
        // The host copy of com.a has a newer versionCode; com.b's host copy has the same one.
        hostInstall("com.a", 2, apk("com.a", 2, "", DEX));
        hostInstall("com.b", 1, apk("com.b", 1, "", DEX));
        PackageG before = PackageRegistry.getInstance().getPackage("com.b");

        // Passes a snapshot list rather than the registry's live view.
        GuestPackageInstaller.getInstance().checkUpdateGuests(new ArrayList<PackageG>(PackageRegistry.getInstance().getPackages()));
        assertEquals(2, PackageRegistry.getInstance().getPackage("com.a").mVersionCode);
        // The very same object means com.b was neither parsed again nor replaced.
        assertSame(before, PackageRegistry.getInstance().getPackage("com.b"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void accountMapHoldsThePackagesThatDeclareAnAuthenticator() throws Exception {
        // The authenticator map is private, so it is read through reflection.
        Field field = GuestAccountManager.class.getDeclaredField("authenticators");
        field.setAccessible(true);
        Map<String, ?> authenticators = (Map<String, ?>) field.get(GuestAccountManager.getInstance());
        installer.installPackage(apk("com.auth", 1, AUTHENTICATOR, DEX).getPath(), 0);
        installer.installPackage(apk("com.b", 1, "<service android:name=\".Plain\"/>", DEX).getPath(), 0);
        // Only the package that declares the authenticator meta-data is a key; the plain service
        // adds nothing.
        assertEquals(Collections.singleton("com.auth"), authenticators.keySet());

        installer.uninstallPackage("com.auth");
        assertTrue(authenticators.isEmpty());
    }

    @Test
    public void flagsDecideWhatHappensToAnExistingPackage() throws Exception {
        install("com.a", 5, 0, DEX);
        runProcessOf("com.a", 77);

        // With flags 0, a second install of an existing package fails with an error naming
        // UPDATE_IF_EXIST; flags 2 | 4 fail with TERMINATE_IF_EXIST instead.
        assertTrue(install("com.a", 6, 0, DEX).error.contains("UPDATE_IF_EXIST"));
        assertTrue(install("com.a", 6, 2 | 4, DEX).error.contains("TERMINATE_IF_EXIST"));
        // With flags 16, the result is marked as an update but not a success, carries no error,
        // and leaves process 77 alive.
        InstallResult stopped = install("com.a", 6, 16, DEX);
        assertTrue(stopped.update);
        assertFalse(stopped.success);
        assertNull(stopped.error);
        assertFalse(ShadowProcess.wasKilled(77));

        // Under flags 4 | 8, reinstalling the same versionCode 5 is rejected as a lower
        // versionCode, and the installed apk stays in place.
        assertTrue(install("com.a", 5, 4 | 8, DEX).error.contains("lower versionCode"));
        assertTrue(GuestPathManager.getPackageApkFile("com.a").isFile());
        // A higher versionCode under flags 4 | 8 succeeds as an update, kills the running process
        // and replaces the registry entry.
        InstallResult updated = install("com.a", 6, 4 | 8, DEX);
        assertTrue(updated.error, updated.success);
        assertTrue(updated.update);
        assertTrue(ShadowProcess.wasKilled(77));
        assertEquals(6, PackageRegistry.getInstance().getPackage("com.a").mVersionCode);
    }

    @Test
    public void dependingOnTheHostUsesItsApkWhenItsCodeIsOptimized() throws Exception {
        // The host copy gets an odex beside it under oat/arm, which the test treats as the host's
        // code already being optimized.
        File hostApk = apk("com.a", 1, "", DEX);
        hostInstall("com.a", 1, hostApk);
        File odex = new File(hostApk.getParentFile(), "oat/arm/base.odex");
        odex.getParentFile().mkdirs();
        Files.write(odex.toPath(), dex());

        // With flags 32 the guest depends on the host: its apkPath is the host's file, and nothing
        // is copied or optimized into the package dir.
        assertTrue(installer.installPackage(hostApk.getPath(), 32).success);
        GuestAppInfo info = installer.getAppInfo("com.a", 0);
        assertTrue(info.dependSystem);
        assertEquals(hostApk.getPath(), info.apkPath);
        assertFalse(GuestPathManager.getPackageApkFile("com.a").exists());
        assertFalse(new File(GuestPathManager.getPackageDir("com.a"), "oat").exists());
    }

    @Test
    public void apkWithoutDexTakesItsClassesFromTheHostVdex() throws Exception {
        // An APK with no dex entry and no vdex beside it fails with "No classes found".
        assertTrue(install("com.none", 1, 0).error.startsWith("No classes found"));

        File apk = apk("com.a", 1, "");
        File vdex = new File(apk.getParentFile(), "oat/arm/base.vdex");
        vdex.getParentFile().mkdirs();
        // The vdex is a 0x90-byte buffer holding the 0x70-byte dex from dex() at offset 0x20, so
        // 0x20 + 0x70 fills it exactly.
        byte[] data = new byte[0x90];
        System.arraycopy(dex(), 0, data, 0x20, 0x70);
        Files.write(vdex.toPath(), data);

        InstallResult result = installer.installPackage(apk.getPath(), 0);
        assertTrue(result.error, result.success);
        // Classes taken from the vdex set hasDexExt and produce oat/arm/ext.odex.
        assertTrue(setting("com.a").hasDexExt);
        assertTrue(new File(GuestPathManager.getPackageDir("com.a"), "oat/arm/ext.odex").length() > 0);
    }

    @Test
    public void invalidFilesAndMissingLibrariesFail() throws Exception {
        // Both a missing path and a file that is not a zip fail with "not a valid apk".
        assertTrue(installer.installPackage("/no/such.apk", 0).error.startsWith("not a valid apk"));
        File text = tmp.newFile("text.apk");
        Files.write(text.toPath(), "not a zip".getBytes());
        assertTrue(installer.installPackage(text.getPath(), 0).error.startsWith("not a valid apk"));

        File apk = apk("com.a", 1, "<uses-library android:name=\"com.gaia.nolib\"/>", DEX);
        // The used library has no jar under /system/framework, so the install fails with this
        // exact text and leaves no package behind.
        assertEquals("install used library(com.gaia.nolib) failed", installer.installPackage(apk.getPath(), 0).error);
        assertFalse(installer.hasPackage("com.a"));
    }

    @Test
    public void abisFollowTheDeviceOrderAndTheOtherBitness() throws Exception {
        // The device ABI order decides the primary ABI; the secondary is the first ABI of the
        // other bitness that the APK also ships.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "x86_64", "armeabi-v7a"});
        install("com.a", 1, 0, DEX, "lib/armeabi-v7a/libx.so", "lib/arm64-v8a/libx.so", "lib/x86_64/libx.so");
        PackageSettingG both = setting("com.a");
        assertEquals("arm64-v8a", both.primaryAbi);
        assertEquals("armeabi-v7a", both.secondaryAbi);
        assertArrayEquals(new String[]{"arm64-v8a", "x86_64", "armeabi-v7a"}, both.supportedAbis);
        assertTrue(new File(GuestPathManager.getPackageDir("com.a"), "oat/arm/base.odex").isFile());
        // Libraries come from the primary ABI, so libPath ends in lib/arm64, while the code is
        // still optimized under oat/arm.
        assertTrue(new File(both.libPath, "libx.so").isFile());
        assertTrue(both.libPath.endsWith("lib/arm64"));

        install("com.b", 1, 0, DEX, "lib/mips/libx.so");
        PackageSettingG none = setting("com.b");
        // An APK shipping only mips still gets the device's first ABI as primary, no secondary and
        // an empty supportedAbis list.
        assertEquals("arm64-v8a", none.primaryAbi);
        assertNull(none.secondaryAbi);
        assertEquals(0, none.supportedAbis.length);
    }
}

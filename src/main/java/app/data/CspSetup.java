/*
 * Prepares the library's on-device storage and startup state. init first runs handleDbUpgrade,
 * which migrates older database layouts when the stored SDK version code is lower than the one
 * parsed from VersionInfo, and then probes each registered database. After that it checks the
 * environment, initializes SdkManager, records database setup, schedules the periodic job and
 * registers a lifecycle observer. The static cspReady flag holds SdkManager's initialization
 * result, is read by isUpgradePending and can be cleared by InstruConfig.refreshInstru. The
 * security token helpers build name-value pairs through TokenRequest from a fixed app key entry.
 */
package app.data;

import app.core.AppKeyEntry;
import app.core.LifecycleObserver;
import app.core.SdkManager;
import app.core.TelemetryFacade;
import app.cache.db.DatabaseFile;
import app.cache.db.DbFactory;
import app.cache.db.DbHandle;
import app.cache.db.DbTableRegistry;
import app.cache.db.DbUtils;
import app.security.request.TokenRequest;
import csp.enrollment2.EnrollmentPrefs;
import sdk.version.VersionInfo;
import app.sdk.core.internal.net.NameValuePair;
import app.logging.Logger;
import d.d.a.a.a.task.scheduler.SchedulerManager;
import job.scheduler.CspJobService;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;

public class CspSetup {
    public static final String TAG = "a";
    /**
     * Set only through setVersion; recordDbSetup stores it as the initial dbsetup_time value via
     * getVersion.
     */
    public static String version = "";

    /**
     * Written by init from SdkManager.initialize and cleared by InstruConfig.refreshInstru when
     * the instrumentation setting changes; isUpgradePending requires it to be true.
     */
    public static boolean cspReady = false;

    /**
     * Used when the split database files already exist: each registered file is moved aside under
     * its previous name, merged back into its database through DbUtils.mergeDatabase, and the
     * moved copy is deleted.
     */
    public static void mergeDatabases(Context context, TelemetryFacade telemetryFacade) {
        for (DatabaseFile dbFile : DbTableRegistry.getAllTypes()) {
            String currentDbPath = context.getDatabasePath(dbFile.getFileName()).getAbsolutePath();
            String prevDbName = DbTableRegistry.getPrevDbPath(dbFile.getFileName());
            // The temp file stays in the same directory as the current one, because only the file
            // name inside the path is swapped for the previous name.
            String tempPath = currentDbPath.replace(dbFile.getFileName(), prevDbName);

            // Renaming must come first so the merge reads from the moved copy; a failed rename is
            // only logged by FileUtils, so the merge still runs.
            FileUtils.renameFile(currentDbPath, tempPath);
            DbUtils.mergeDatabase(context, tempPath, dbFile);
            telemetryFacade.trackLog("Data has been merged from" + tempPath + "to" + dbFile, null);

            // Deleting the moved copy leaves only the merged database under its current name.
            FileUtils.deleteFile(tempPath);
            Logger.debug(TAG, prevDbName + " deleted successfully.");
            telemetryFacade.trackLog(prevDbName + " deleted successfully.", null);
        }
    }

    /**
     * Migrates a single legacy csp.db: it is renamed to the previous name the registry gives for
     * csp.db, merged into every registered database by DbUtils.mergeAllDatabases, then deleted.
     */
    public static void upgradeCspDb(Context context, String currentDbPath, TelemetryFacade telemetryFacade) {
        String prevDbName = DbTableRegistry.getPrevDbPath("csp.db");
        // With no previous name registered there is nothing to rename to, so the legacy file is
        // left as it is.
        if (prevDbName == null) {
            return;
        }
        String tempPath = currentDbPath.replace("csp.db", prevDbName);
        FileUtils.renameFile(currentDbPath, tempPath);
        telemetryFacade.trackLog("Source db has been renamed from csp.db to " + prevDbName, null);

        DbUtils.mergeAllDatabases(context, tempPath, telemetryFacade);
        telemetryFacade.trackLog("MergeToAllDBs successful. Deleting temp db", null);
        Logger.info(TAG, "DB Upgrade Over. Deleting temp db");

        FileUtils.deleteFile(tempPath);
    }

    /**
     * Runs startup in a fixed order: migration and integrity check, environment check, SdkManager
     * initialization whose result becomes both cspReady and the return value, then opening every
     * database in recordDbSetup. getApplicationContext must return an Application for the cast
     * before the return.
     */
    public static boolean init(Context context) {
        handleDbUpgrade(context);

        //Initialize environment
        checkEnvironment(context);

        //Call SdkManager to kick off initialization
        cspReady = SdkManager.getInstance(context).initialize();

        //Record setup of all DBs
        recordDbSetup(context);

        // CspJobService scheduling is only attempted on API 21 (Lollipop) and above; older devices
        // get no periodic job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.debug(TAG, "Scheduling periodic job");
            CspJobService.scheduleNextJob(context, false);
        } else {
            Logger.debug(TAG, "Build version is less than 21. Not initializing periodic job scheduler");
        }

        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new LifecycleObserver(context));

        return cspReady;
    }

    /**
     * Reads the environment name from EnvUtils.getEnv, which is null only for a null context, and
     * returns SdkManager.checkPermission's answer for it.
     */
    public static boolean checkEnvironment(Context context) {
        String env = EnvUtils.getEnv(context);
        Logger.debug(TAG, "Setting environment to :" + env);
        return SdkManager.getInstance(context).checkPermission(env);
    }

    /**
     * Opens each registered database with the false flag; the first one that fails to open ends
     * the method at once, so later databases are not opened and dbsetup_time is not written.
     */
    public static void recordDbSetup(Context context) {
        for (DatabaseFile dbFile : DbTableRegistry.getAllTypes()) {
            DbHandle dbHandle = DbFactory.getInstance().getHandle(dbFile);

            boolean open = false;

            try {
                open = dbHandle.open(context, false);
                if (!open) {
                    return;
                }
            } finally {
                // Runs after every open attempt, including the failed one that triggers the early
                // return.
                dbHandle.isValid();
            }
        }

        EnrollmentPrefs enrollmentPrefs = new EnrollmentPrefs(context);

        String dbSetUpTime = enrollmentPrefs.getValue("dbsetup_time");
        // Only a missing or empty value is replaced, so the first recorded value survives later
        // calls.
        if (dbSetUpTime == null || dbSetUpTime.isEmpty()) {
            enrollmentPrefs.setValue("dbsetup_time", getVersion());
        }
    }

    public static String getVersion() {
        return version;
    }

    /**
     * Returns the value of the first pair named ac, or an empty string when token building
     * returned null or no pair has that name.
     */
    public static String getSecurityToken(Context context, String orgId, String userId, String sdkVersion) {

        NameValuePair[] nvps = getSecurityTokens(context, orgId, userId, sdkVersion);

        if (nvps == null) {
            return "";
        }

        //find ac value
        for (NameValuePair nvp : nvps) {
            if ("ac".equals(nvp.getName())) {
                return nvp.getValue();
            }
        }

        return "";
    }

    /**
     * Returns null when the app key entry is not found or any exception is thrown while building;
     * the exception is logged with its message only.
     */
    public static NameValuePair[] getSecurityTokens(Context context,
                                                     String orgId, String ownerId, String sdkVersion) {

        NameValuePair[] nvps;

        try {
            nvps = null;
            String appId = "APP_ID_PLACEHOLDER_1";

            AppKeyEntry appEntry = AppKeyEntry.getInstance(context, appId);

            // A null SDK version is turned into an empty string before it reaches TokenRequest.
            if (sdkVersion == null) {
                sdkVersion = "";
            }

            if (appEntry != null) {
                TokenRequest request = new TokenRequest(appEntry.getKey(), appEntry.getToken(), sdkVersion, "", "", appEntry.getTimeout(), 0);
                request.setOmitVolatile(true);
                nvps = request.buildTokens(orgId, ownerId, "", "", "", false);
            }

        } catch (Exception e) {
            Logger.error(TAG, "Exception in getSecurityTokens() : " + e.getMessage());
            return null;
        }
        return nvps;
    }

    /**
     * True for strings of 1 to 64 characters; null, empty and longer strings are rejected.
     */
    public static boolean isValidString(String str) {
        return !(str == null || str.isEmpty() || str.length() > 64);
    }

    public static String getLibraryVersion() {
        return VersionInfo.version;
    }

    public static void runUpgrade(Context context) {
        performDbUpgrade(context);
        cancelOldScheduler(context);
        // The version code is stored last, so if performDbUpgrade throws, isNewVersion stays true
        // and the upgrade is tried again on the next init.
        PrefsUtils.setSdkVersion(context, CspSetup.getVersionCode(context));
    }

    public static int getVersionCode(Context context) {
        try {
            String[] versionComponents = getLibraryVersion().split("\\.");
            return Integer.valueOf(versionComponents[0] + versionComponents[1] + versionComponents[2] + versionComponents[3]);
        } catch (Exception e) {
            Logger.error("Constants", "Exception while forming version code for version name " + getLibraryVersion() + ":" + e.getMessage());
        }
        return -1;
    }

    public static void cancelOldScheduler(Context context) {
        Logger.debug(TAG, "Cancelling old scheduler during CSP upgrade.");
        SchedulerManager.cancel(context);
    }

    /**
     * True only when cspReady is set, every registered database file exists and the stored version
     * code is not older than the current one; with an empty registry the file condition holds.
     */
    public static boolean isUpgradePending(Context context) {
        boolean pending = false;
        boolean csp = true;
        for (DatabaseFile dbFile : DbTableRegistry.getAllTypes()) {
            csp = csp && FileUtils.isFileExist(context, context.getDatabasePath(dbFile.getFileName()));
        }

        if (cspReady && csp && !PrefsUtils.isNewVersion(context)) {
            pending = true;
        }

        return pending;
    }

    public static void setVersion(String version) {
        CspSetup.version = version;
    }

    /**
     * The upgrade runs only when isNewVersion reports a newer library, while the integrity check
     * runs on every call.
     */
    public static void handleDbUpgrade(Context context) {
        Logger.debug(TAG, "Inside handling csp db upgrade");

        if (PrefsUtils.isNewVersion(context)) {
            Logger.debug(TAG, "It is new version. Performing upgrade");

            //upgrade is needed
            runUpgrade(context);
        }

        performDbIntegrityCheck(context);
    }

    /**
     * For each registered database whose file exists, opens it with the true flag and releases it;
     * a failure is logged per file so the remaining databases are still checked.
     */
    public static void performDbIntegrityCheck(Context context) {
        Logger.debug(TAG, "performDBIntegrityCheck() called");
        for (DatabaseFile dbFile : DbTableRegistry.getAllTypes()) {
            DbHandle dbHandle = DbFactory.getInstance().getHandle(dbFile);
            File file = context.getDatabasePath(dbHandle.getName());

            if (FileUtils.isFileExist(context, file)) {
                try {
                    dbHandle.open(context, true);
                    // Release is done under the CspSetup class lock, so two threads running this
                    // check do not release at the same time.
                    synchronized (CspSetup.class) {
                        dbHandle.release(context);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Exception during DB integrity check of database : " + dbFile.getFileName() + ". Exception details :" + e.getMessage());
                } finally {
                    // isValid is called whether or not the open or release threw.
                    dbHandle.isValid();
                }
            }
        }
    }

    /**
     * Picks one migration path by precedence: an existing split PP database means merge in place,
     * otherwise a csp.db in the databases folder, otherwise a csp.db in the app files folder.
     * Exceptions are not caught here and reach runUpgrade, but telemetry is always flushed.
     */
    public static void performDbUpgrade(Context context) {
        TelemetryFacade telemetryFacade = new TelemetryFacade();

        try {
            telemetryFacade.setAppInfo("YOUR_APP_ID", "telemetry", "coreapi", "CoreUtils.performDBUpgrade");

            File file = context.getDatabasePath(DatabaseFile.PP.getFileName());

            boolean pp = FileUtils.isFileExist(context, file);

            if (pp) {
                Logger.info(TAG, "New version detected with already split DB");
                telemetryFacade.trackLog("New version detected with already split DB", null);
                mergeDatabases(context, telemetryFacade);
            } else if (FileUtils.isFileExist(context, context.getDatabasePath("csp.db"))) {
                Logger.info(TAG, "DB upgrade needed from csp.db in database folder");
                telemetryFacade.trackLog("DB upgrade needed from csp.db in database folder", null);
                String pathCsp = context.getDatabasePath("csp.db").getAbsolutePath();
                if (pathCsp != null) {
                    upgradeCspDb(context, pathCsp, telemetryFacade);
                }
            } else if (FileUtils.isFileExist(context, context.getFileStreamPath("csp.db"))) {
                Logger.info(TAG, "DB upgrade needed from csp.db in files folder");
                telemetryFacade.trackLog("DB upgrade needed from csp.db in files folder", null);
                // The path returned by DbUtils.deleteCspDatabase is the source for the upgrade; a
                // null result skips it.
                String path = DbUtils.deleteCspDatabase(context);
                if (path != null) {
                    upgradeCspDb(context, path, telemetryFacade);
                }
            }

            Logger.info(TAG, "DB upgrade successful");
            telemetryFacade.trackLog("DB upgrade successful", null);

            // Reached even when none of the three files exists, so dbupgrade_time is recorded in
            // seconds on every run that does not throw.
            EnrollmentPrefs enrollmentPrefs = new EnrollmentPrefs(context);
            enrollmentPrefs.setValue("dbupgrade_time", String.valueOf(DeviceUtils2.getCurrentTimeSeconds()));
        } finally {
            telemetryFacade.flush();
        }
    }
}

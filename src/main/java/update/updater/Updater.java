/*
 * Runs a standalone update of an installed application, driven by main and then run. downloadFiles
 * asks UpdateInformations which files are needed beyond the local version and sums their sizes. It
 * then downloads each file into a temporary file beside its destination, which must lie inside the
 * install folder, and records temp-to-final pairs in downloadedFilesMap. Only after every download
 * succeeds and the lock check passes does installFiles rename existing destinations to timestamped
 * backups and move the temporary files into place; the new version number is written afterwards.
 * The process exits with 0 on success, 1 if aborted before installing and 2 if installing fails.
 */
package update.updater;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import update.DownloadException;
import update.Downloader;
import update.UpdateAvailableFile;
import update.UpdateCommon;
import update.UpdateException;
import update.UpdateInformations;

/**
 * getLocalCurrentVersion, setLocalCurrentVersion, getUpdateInformations and UPDATER_START_MESSAGE
 * are not declared here and come from UpdateCommon.
 */
public class Updater extends UpdateCommon {
    /**
     * Set only by displayProgressHandler and then the same object as progressFrame, so
     * downloadFiles, getFileSize and installFiles all require displayProgressHandler to have run
     * first.
     */
    private UpdateProgressHandler progressHandler;

    private UpdateProgressFrame progressFrame;
    
    /**
     * Non-null only while downloadFiles is fetching files, which is the only window in which
     * interrupt has an effect.
     */
    private Downloader runningDownloader;
    
    /** Mapping downloaded tmp file to final destination file */
    private final Map<File, File> downloadedFilesMap = new HashMap<File, File>();
    
    /**
     * Maps each backup file to the destination it was renamed from, filled by installFiles as each
     * backup rename succeeds.
     */
    private final Map<File, File> renamedFilesMap = new HashMap<File, File>();
    
    public Updater() {
        this.runningDownloader = null;
    }
    
    /**
     * Fields are not zero-padded, so day 5, Calendar month 2, hour 14, minute 7 and second 9 give
     * "5_3_<year>_14h7m9"; downloadFiles and installFiles each call this separately, so their
     * suffixes may differ.
     */
    private String buildTimestamp() {
        Calendar current = Calendar.getInstance();
        int second = current.get (Calendar.SECOND);
        int minute = current.get (Calendar.MINUTE);
        int hour   = current.get (Calendar.HOUR_OF_DAY);
        int day    = current.get (Calendar.DAY_OF_MONTH);
        int month  = current.get (Calendar.MONTH);
        int year   = current.get (Calendar.YEAR);
        
        StringBuilder sb = new StringBuilder();
        // Calendar.MONTH is zero-based, hence the +1.
        sb.append(day).append('_').append(month+1).append('_').append(year);
        sb.append('_');
        sb.append(hour).append('h').append(minute).append('m').append(second);
        return sb.toString();
    }
    
    /**
     * Checks if a lock is hold.
     * 
     * @param lockFileName The lock file name
     * @throws UpdateException If interrupted by user
     */
    private void checkLock(String lockFileName) throws UpdateException {
        File lockFile = new File(lockFileName);
        // Only the presence of the file is tested, not its contents or age.
        if (lockFile.exists()) {
            String message = 
                "Warning : Update has detected a lock file :\n" +
                "  " + lockFileName + "\n\n" +
                "To update you MUST close the running application !!\n" +
                "If you are sure the application is closed you can continue update process.\n" +
                "Trying to update a running application may result in corruption of\n" +
                "installed version !\n\n" +
                "Do you want to ABORT update process ?";
            
            // Yes means abort and No means continue; closing the dialog returns CLOSED_OPTION,
            // which falls to the default branch and also aborts.
            int choice = JOptionPane.showConfirmDialog(progressFrame, message, "Update error", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            switch (choice) {
            case JOptionPane.NO_OPTION:
                // ok, continue
                break;
                
            case JOptionPane.YES_OPTION:
            default:
                // abort
                throw new UpdateException("Interrupted");
            }
        }
    }
    
    /**
     * The frame serves both as the parent for every dialog and as the message sink, so this must
     * run before anything calls progressHandler.
     */
    private void displayProgressHandler() {
        progressFrame = new UpdateProgressFrame();
        progressFrame.setUpdater(this);
        progressHandler = progressFrame;
        progressFrame.setVisible(true);
    }
    
    /**
     * Download the update files
     * @param currentDir
     * @param appName
     * @param updateConfFileUrl
     * @return The new version
     * @throws UpdateException
     */
    private int downloadFiles(String currentDir, String appName, URL updateConfFileUrl) throws UpdateException {
        
        // get current local version
        progressHandler.message("Get local version :");
        // The version comes from UpdateCommon and decides, together with the update informations,
        // which files are listed below.
        int localVersion = getLocalCurrentVersion(currentDir, appName);
        progressHandler.message("  -> " + localVersion);
        
        // get update informations
        progressHandler.message("Get update informations :");
        UpdateInformations updateInfos = getUpdateInformations(updateConfFileUrl);
        int newVersion = updateInfos.getLastVersion();
        
        // determine files to download from local version
        UpdateAvailableFile[] filesToDownload = updateInfos.getFilesToDownload(updateConfFileUrl, localVersion);
        progressHandler.message(filesToDownload.length + " files to download");
        
        // get size of bytes to download
        progressHandler.message("Get length of download : ");
        // A size the server does not report comes back from getContentLength as -1 and is added to
        // the total as such.
        long bytesToDownload = 0;
        for (int i=0; i<filesToDownload.length; i++) {
            // Each URL is queried here and again when its download starts, so every file costs two
            // size requests.
            bytesToDownload += getFileSize(filesToDownload[i].getURL());
        }
        progressHandler.setBytesToDownload(bytesToDownload);
        
        String timestamp = buildTimestamp();
        progressHandler.message("Old files will be renamed by appending [." + timestamp + "]");
        
        // installation folder, resolved the same way as the destination files
        File baseDir;
        try {
            // Canonicalising the base folder resolves ".." and symbolic links the same way as the
            // destinations, so the containment test below compares like with like.
            baseDir = new File(currentDir, "").getCanonicalFile();
        } catch (IOException e) {
            throw new UpdateException("Can't determine canonical path of [" + currentDir + "] !");
        }
        
        // prepare downloader
        runningDownloader = new Downloader(progressFrame);
        
        // download files one by one
        for (int i=0; i<filesToDownload.length; i++) {
            // local file
            File finalFile = new File(currentDir, filesToDownload[i].getFilePath());
            try {
                finalFile = finalFile.getCanonicalFile();
            } catch (IOException e) {
                throw new UpdateException("Can't download [" + finalFile + "] : can't determine canonical path !");
            }
            // Path.startsWith compares whole name elements: with base /opt/app, a file path
            // "../etc/x" resolves to /opt/etc/x and is rejected, and /opt/app2/x is not taken as
            // inside /opt/app either.
            if (finalFile.equals(baseDir) || !finalFile.toPath().startsWith(baseDir.toPath())) {
                throw new UpdateException("Can't download [" + finalFile + "] : destination is outside of [" + baseDir + "] !");
            }

            File tmpFile;
            try {
                // The temporary file sits in the destination's own folder with ".dwl" plus the
                // timestamp appended, so installing it later is a rename within one folder.
                tmpFile = new File(finalFile.getCanonicalPath() + ".dwl" + timestamp);
            } catch (IOException e) {
                throw new UpdateException("Can't download [" + finalFile + "] : can't determine canonical path for temporary download file !");
            }
            // An existing file with that name is refused rather than overwritten.
            if (tmpFile.exists()) {
                throw new UpdateException("Can't download [" + finalFile + "] : file [" + tmpFile + "] already exist !");
            }
            
            progressHandler.message("Downloading [" + filesToDownload[i].getURL() + "]");
            try {
                // The size passed to the downloader comes from a fresh request, not from the
                // earlier total.
                runningDownloader.download(filesToDownload[i].getURL(), tmpFile, getFileSize(filesToDownload[i].getURL()));
            } catch (DownloadException e) {
                throw new UpdateException("Can't download [" + filesToDownload[i].getURL() + "] -> " + e.getMessage());
            }
            // A pair is recorded only once its download has completed without error.
            downloadedFilesMap.put(tmpFile, finalFile);
        }
        
        // end of downloader
        runningDownloader = null;
        
        // The version returned is the last version announced by the update informations, which run
        // later stores as the local version.
        return newVersion;
    }
    
    /**
     * Get size of url to download
     * @param fileURL the url for check size
     * @return the size in octets
     */
    private long getFileSize(URL fileURL) throws UpdateException {
        try {
            progressHandler.message("  " + fileURL);
            // For HTTP the HEAD method avoids transferring the body; other URL schemes use their
            // default request.
            URLConnection connection = fileURL.openConnection();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).setRequestMethod("HEAD");
            }
            progressHandler.message("  -> content length : " + connection.getContentLength());
            // getContentLength returns an int, and gives -1 for lengths above Integer.MAX_VALUE.
            int result = connection.getContentLength();
            // Opening and closing the stream makes request failures such as an HTTP error status
            // surface as an IOException here.
            connection.getInputStream().close();
            return result;
        } catch (IOException e) {
            throw new UpdateException("Can't get size of [" + fileURL + "] -> " + e.toString());
        }
    }
    
    /**
     * Every destination is checked before any is renamed, so an unwritable or locked file stops
     * the install with nothing moved yet.
     */
    private void installFiles() throws UpdateException {
        String timestamp = buildTimestamp();
        progressHandler.message("Prepare backup originals file names, check write permission");
        Map<File, File> filesToBackup = new HashMap<File, File>();
        for (File destFile: downloadedFilesMap.values()) {
            if (destFile.exists()) {
                // A backup is planned only for destinations that already exist; new files need
                // none.
                File backupFile = new File(destFile.toString() + ".bck" + timestamp);
                if (backupFile.exists()) {
                    throw new UpdateException("Can't backup [" + destFile + "] : " + backupFile.toString() + " exist");
                }
                filesToBackup.put(destFile, backupFile);
                if (!destFile.canWrite()) {
                    throw new UpdateException("Can't rename [" + destFile + "] (rights)");
                }
                // renaming a file onto itself fails if the file is locked
                if (!destFile.renameTo(destFile)) {
                    throw new UpdateException("Can't rename [" + destFile + "] (lock)");
                }
                
            }
        }
        // Backups are renamed in HashMap order; a failure part-way leaves the earlier ones renamed
        // and recorded in renamedFilesMap.
        for (Map.Entry<File, File> entry: filesToBackup.entrySet()) {
            File destFile = entry.getKey();
            File backupFile = entry.getValue();
            boolean success = destFile.renameTo(backupFile);
            if (!success) {
                throw new UpdateException("Can't rename [" + destFile + "] into [" + backupFile + "]");
            } else {
                progressHandler.message("Renamed [" + destFile + "] into [" + backupFile + "]");
                renamedFilesMap.put(backupFile, destFile);
            }
        }
        
        // Each destination has just been moved to its backup or never existed, so the rename
        // target is free.
        for (Map.Entry<File, File> entry: downloadedFilesMap.entrySet()) {
            File tmpFile = entry.getKey();
            File destFile = entry.getValue();
            boolean success = tmpFile.renameTo(destFile);
            if (!success) {
                throw new UpdateException("Can't rename [" + tmpFile + "] into [" + destFile + "]");
            } else {
                progressHandler.message("Renamed [" + tmpFile + "] into [" + destFile + "]");
            }
        }
    }
    
    /**
     * Public so code outside this class can stop a download in progress; outside downloadFiles it
     * does nothing.
     */
    public void interrupt() {
        if (runningDownloader != null) {
            runningDownloader.interrupt();
        }
    }
    
    private void launchNewVersion() {
    }
    
    /**
     * @param args Update informations :<br>
     * <ul>
     *   <li>The current dir </li>
     *   <li>The application name</li>
     *   <li>The version informations file URL</li>
     *   <li>The lock file name</li>
     * </ul>
     */
    public static void main(String[] args) {
        Updater updater = new Updater();
        
        // get args
        if (args.length<4) {
            // With fewer than four arguments the process exits with status 1 before any window is
            // shown.
            System.out.println("Missing arguments for Updater !");
            System.exit(1);
        }
        
        String currentDir = args[0];
        String appName = args[1];
        String updateConfFileUrlStr = args[2];
        String lockFileName = args[3];
        
        // get application args
        String[] appArgs = new String[args.length-4];
        // Arguments after the fourth are copied into appArgs and passed on to run.
        for (int i=4; i<args.length; i++) {
            appArgs[i-4] = args[i];
        }
        
        // The start message goes to standard output before any Swing setup.
        System.out.println(UPDATER_START_MESSAGE);
        
        // LookAndFeel
        installLookAndFeel();
        
        // run
        int status = updater.run(currentDir, appName, updateConfFileUrlStr, lockFileName, appArgs);
        
        // exit
        System.exit(status);
    }
    
    /**
     * Sets LookAndFeel
     */
    private static void installLookAndFeel() {
        try {
        	// Any failure here, including an Error, is only logged, and Swing keeps its default
        	// look and feel.
        	String lnfClassName = UIManager.getSystemLookAndFeelClassName();
        	UIManager.setLookAndFeel(lnfClassName);
        } catch (Throwable t) {
            System.out.println("Cannot load System Look and Feel");
        }
    }
    
    /**
     * Downloading runs before the lock check, so the application may keep running while files
     * arrive; the lock is checked only just before files are replaced.
     */
    private int run(String currentDir, String appName, String updateConfFileUrlStr, String lockFileName, String[] appArgs) {
        
        int newVersion = -1;    // must be initialized here for compilation
        
        // display progress frame
        displayProgressHandler();
        
        try {
            // download update files
            URL updateConfFileUrl;
            try {
                // A malformed URL string ends the run with status 1.
                updateConfFileUrl = new URL(updateConfFileUrlStr);
            } catch (MalformedURLException e) {
                throw new UpdateException("Can't build update folder URL");
            }
            progressHandler.message("Download files");
            newVersion = downloadFiles(currentDir, appName, updateConfFileUrl);
            
            // check lock
            progressHandler.message("Check if application is running");
            // Aborting at the lock prompt also returns 1, with the downloaded temporary files left
            // in place.
            checkLock(lockFileName);
            
        } catch (UpdateException e) {
            JOptionPane.showMessageDialog(progressFrame, e.getMessage(), "Update aborted", JOptionPane.ERROR_MESSAGE);
            System.out.println(e.getMessage());
            return 1;
        }
        
        
        try {
            // install downloaded files
            progressHandler.message("Install downloaded files");
            installFiles();
            // The local version is written only after every file has been installed, so a failed
            // install keeps the old version number.
            setLocalCurrentVersion(currentDir, appName, newVersion);
        } catch (UpdateException e) {
            JOptionPane.showMessageDialog(progressFrame, e.getMessage(), "Update failed !!!", JOptionPane.ERROR_MESSAGE);
            System.out.println("!!!!" + e.getMessage());
            return 2;
        }
        
        // Shows completion on the progress handler before the modal success dialog, which blocks
        // until the user closes it.
        progressHandler.terminated(".");

        // proposal to launch the new installed version
        String message = "Update successfully achieved.\n\nYou can launch the new version now";
        JOptionPane.showMessageDialog(progressFrame, message, "Update", JOptionPane.INFORMATION_MESSAGE);
        launchNewVersion();

        return 0;
    }
}

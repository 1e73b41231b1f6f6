/*
 * Sets up a Unix-style tree under the app's files directory so that bundled native programs can
 * run from it. installNodejs starts a background task that, on every call, creates bin, sbin, usr,
 * etc and similar directories and relinks usr/lib to the native library directory. Only on first
 * run or when forced does it then link each bundled lib_<name>.so into bin, copy the CA bundle and
 * sshd config from assets, run ssh-keygen -A, unpack npm.tar and run npm config set prefix. unTar,
 * copy and copyAssets are the file helpers it calls, and results surface as toasts.
 */
package io.tempage.dorynode;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.tempage.dorypuppy.DoryProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

public class InstallNodejs {
    String TAG = "NODE";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Fixed home directory passed as HOME to the child processes and used as the parent of .ssh.
     * It is set in the static block, not derived from the context.
     */
    static String APP_HOME ;
    Context myContext;
    static
    {
        // Runs once, when the class is first loaded. A missing libcrypto therefore makes class
        // initialisation fail with UnsatisfiedLinkError before any instance exists.
        System.loadLibrary("crypto");
        APP_HOME = "/data/data/io.tempage.dorynode/app_HOME/";
    }


    /**
     * Keeps the context for assets, files and cache directories, preferences and toasts, and gets
     * the analytics instance used after each install request.
     */
    public InstallNodejs(Context context_) {
        myContext = context_;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(myContext);
    }

    /**
     * Extracts every entry of a tar stream under outputDir, resolving each entry name against it,
     * and returns directories and files in archive order. Directory entries are made with mkdirs
     * and throw IllegalStateException when that fails. File entries are written with a new
     * FileOutputStream, which replaces an existing file but needs its parent to exist, so the
     * archive must list a directory before the files in it.
     */
    private static List<File> unTar(final InputStream inputStream, final File outputDir)
            throws ArchiveException, IOException {

        final List<File> untaredFiles = new LinkedList<File>();
        final TarArchiveInputStream trin = (TarArchiveInputStream) new ArchiveStreamFactory()
                .createArchiveInputStream( "tar", inputStream );

        TarArchiveEntry entry = null;
        try {
            while ((entry = (TarArchiveEntry)trin.getNextEntry()) != null) {
                final File outputFile = new File(outputDir, entry.getName());

                if (entry.isDirectory()) {
                    if (!outputFile.exists()) {
                        if (!outputFile.mkdirs()) {
                            throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                        }
                    }
                }
                else {
                    final OutputStream outputFileStream = new FileOutputStream(outputFile);
                    try {
                        // Reads from the archive stream only up to the end of the current entry,
                        // so each file gets just its own bytes before getNextEntry moves on.
                        IOUtils.copy(trin, outputFileStream);
                    } finally {
                        outputFileStream.close();
                    }
                }
                // Directories are added too, including ones that already existed.
                untaredFiles.add(outputFile);
            }
        } finally {
            // Closing the tar stream also closes the caller's inputStream, also after a failure.
            trin.close();
        }

        return untaredFiles;
    }

    /**
     * Removes an existing destination before copying. The result of delete is not checked; if the
     * file is still there, the copy below truncates it.
     */
    public void copy(String src, String dst) throws IOException {
        File srcPath = new File(src);
        File dstPath = new File(dst);
        if(dstPath.exists()) {
            dstPath.delete();
        }
        copy(srcPath,dstPath);
    }

    /**
     * Copies the source from position 0 with one channel transfer. Try-with-resources closes both
     * streams even when opening the output or the transfer throws.
     */
    public void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Copies an asset to a file path and returns false instead of throwing on any IOException,
     * e.g. a missing asset or a missing parent directory of dst. The calls in installNodejs ignore
     * this result.
     */
    public boolean copyAssets(String src, String dst){
        AssetManager assets = myContext.getAssets();
        InputStream stream = null;
        OutputStream output = null;
        try {
            stream = assets.open(src);
            File fileOut = new File(dst);
            output =new FileOutputStream(fileOut);
            IOUtils.copy(stream,output);
            stream.close();

            output.flush();
            output.close();
        } catch (IOException e) {
            return false;
        } finally {
            // Closes what a failure in the try left open; closing twice does nothing.
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(output);
        }

        return true;
    }

	/**
	 * Starts the install task and returns at once. With force set to true, the installed-flag
	 * check is skipped and every step runs again.
	 */
	public void installNodejs(boolean force){

        new AsyncTask<Void, Integer, Integer>(){
            @Override
            protected void onPostExecute(Integer result) {
                // -1 means the files directory could not be read, 1 means the full install ran,
                // and 0 means it was skipped as already installed; 0 shows no toast.
                if(result == -1){
                    Toast.makeText(myContext, "unable to call getFilesDir(). please, re-install the app.", Toast.LENGTH_LONG).show();
                } else if(result == 1){
                    Toast.makeText(myContext, "installed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                //values[0].intValue() is the value as published from
                //background (doInBackground method)
                if(values[0].intValue() == 1) Toast.makeText(myContext, "node and npm are being installed.", Toast.LENGTH_LONG).show();
            }

            // Runs off the UI thread. Each step catches its own exceptions and only logs them, so
            // once the files-directory check passes the task returns 0 or 1 whatever else failed.
            @Override
            protected Integer doInBackground(Void... params) {

                // check to see if we can getFilesDir()
                try {
                    // Any exception from reading the files directory ends the task with -1 before
                    // anything is created.
                    myContext.getFilesDir().getPath() ;
                    myContext.getFilesDir().getPath() ;
                    myContext.getFilesDir().getPath() ;
                } catch ( Exception e) {
                    Dory.e(e.getMessage());
                    return -1;
                }

                // create necessary dirs
                String[] link_list = new String[]{
                        "/bin",
                        "/sbin",
                        "/usr",
                        "/home",
                        "/lib",
                        "/usr/bin",
                        "/etc",
                        "/etc/ssl",
                        "/etc/ssh",
                };

                // mkdirs also creates missing parents and just returns false when the directory
                // exists, so list order does not matter and repeat calls are harmless. usr/lib is
                // left out because it becomes a symlink below.
                for (String i: link_list){
                    try {
                        File path = new File(myContext.getFilesDir().getPath()+i);
                        path.mkdirs();
                    } catch ( Exception e) {
                        // do nothing.
                    }
                }

                // re-create the symlink files/usr/lib -> nativeLibraryDir
                String nativeLibPath = myContext.getApplicationInfo().nativeLibraryDir;
                String nativeLibPathLink = myContext.getFilesDir().getPath()+"/usr/lib";
                Dory.i("DORYNODE", "re-link nativeLib " + nativeLibPath + " -> " + nativeLibPathLink);
                try {
                    // Deleting removes the old link itself, not the native library directory it
                    // points to. On first run there is nothing to delete, so the delete error is
                    // logged and the symlink is still attempted.
                    if (!new File(nativeLibPathLink).delete()) {
                        Dory.i("DORYNODE", "re-link sym delete error. " + nativeLibPathLink);
                    }
                } catch (Exception e) {
                    Dory.i("DORYNODE", "re-link error");
                    e.printStackTrace();
                }

                try {
                    // Os.symlink fails if anything is still at the link path, which is why the
                    // delete above comes first; a failure here is only logged.
                    Os.symlink(nativeLibPath, nativeLibPathLink);
                } catch (Exception e) {
                    Dory.e("DORYNODE", nativeLibPath + " -> " + nativeLibPathLink);
                    e.printStackTrace();
                }

                String[] home_link_list = new String[]{
                        ".ssh",
                };

                // Creates APP_HOME/.ssh, and APP_HOME itself when missing, on every call.
                for (String i: home_link_list){
                    try {
                        File path = new File(APP_HOME + i);
                        path.mkdirs();
                    } catch ( Exception e) {
                        // do nothing.
                    }
                }

                // The directory and link steps above run on every call; from here on, steps run
                // only on first install or when forced.
                SharedPreferences settings = myContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
                if (settings.getBoolean("node.installed", false) && !force) {
                    return 0;
                }

				// Shows the being-installed toast through onProgressUpdate on the UI thread.
				publishProgress(1);

                // The flag is committed before any install step. A later call without force then
                // returns 0 even if a step below failed.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("node.installed", true);
                editor.commit();

                String PATH=null;
                String LD_LIBRARY_PATH=null;
                // Maps each bundled library name to the command names linked to it in bin: key k
                // is read from usr/lib/lib_k.so, e.g. node_v16 gives bin/node_v16 and bin/node.
                // The double-brace form builds an anonymous HashMap subclass, so iteration order
                // is not the order of the puts.
                Map<String,String[]> installSlMap = new HashMap<String, String[]>(){{
                    put("node_v16", new String[]{"node_v16", "node"});


                    put("npm-cli", new String[]{"npm"});

                    put("openssl", new String[]{"openssl"});
                    put("toybox", new String[]{"toybox"});
                    put("curl", new String[]{"curl"});

                    put("git", new String[]{"git"});
                    put("git-remote-http", new String[]{"git-remote-http"});

                    put("scp", new String[]{"scp"});
                    put("sftp", new String[]{"sftp"});
                    put("sftp-server", new String[]{"sftp-server"});
                    put("ssh", new String[]{"ssh"});
                    put("ssh-agent", new String[]{"ssh-agent"});
                    put("ssh-keygen", new String[]{"ssh-keygen"});
                    put("sshd", new String[]{"sshd"});

                    // This second put for toybox replaces the single-name entry above, so its
                    // links are exactly the applet names listed here.
                    put("toybox", new String[]{
                        "[","acpi","arch","ascii","base32","base64","basename","bash","blkdiscard",
                        "blkid","blockdev","bunzip2","bzcat","cal","cat","chattr","chgrp","chmod",
                        "chown","chroot","chrt","chvt","cksum","clear","cmp","comm","count","cp",
                        "cpio","crc32","cut","date","deallocvt","devmem","df","dirname","dmesg",
                        "dnsdomainname","dos2unix","du","echo","egrep","eject","env","expand",
                        "factor","fallocate","false","fgrep","file","find","flock","fmt","free",
                        "freeramdisk","fsfreeze","fstype","fsync","ftpget","ftpput","getconf",
                        "gpiodetect","gpiofind","gpioget","gpioinfo","gpioset","grep","groups",
                        "gunzip","halt","head","help","hexedit","host","hostname","httpd","hwclock",
                        "i2cdetect","i2cdump","i2cget","i2cset","iconv","id","ifconfig","inotifyd",
                        "insmod","install","ionice","iorenice","iotop","kill","killall","killall5",
                        "link","linux32","ln","logger","login","logname","losetup","ls","lsattr",
                        "lsmod","lspci","lsusb","makedevs","mcookie","md5sum","microcom","mix",
                        "mkdir","mkfifo","mknod","mkpasswd","mkswap","mktemp","modinfo","mount",
                        "mountpoint","mv","nc","netcat","netstat","nice","nl","nohup","nproc",
                        "nsenter","od","oneit","openvt","partprobe","passwd","paste","patch","pgrep",
                        "pidof","ping","ping6","pivot_root","pkill","pmap","poweroff","printenv",
                        "printf","prlimit","ps","pwd","pwdx","pwgen","readahead","readelf","readlink",
                        "realpath","reboot","renice","reset","rev","rfkill","rm","rmdir","rmmod",
                        "route","rtcwake","sed","seq","setfattr","setsid","sh","sha1sum","sha224sum",
                        "sha256sum","sha384sum","sha3sum","sha512sum","shred","sleep","sntp","sort",
                        "split","stat","strings","su","swapoff","swapon","switch_root","sync","sysctl",
                        "tac","tail","tar","taskset","tee","test","time","timeout","top","touch",
                        "toysh","true","truncate","tty","tunctl","uclampset","ulimit","umount",
                        "uname","unicode","uniq","unix2dos","unlink","unshare","uptime","usleep",
                        "uudecode","uuencode","uuidgen","vconfig","vmstat","w","watch","watchdog",
                        "wc","wget","which","who","whoami","xargs","xxd","yes","zcat"
                    });
                }};

                // Replaces the value put above, so git-remote-http gets only the links
                // git-remote-https and git-remote-ftp.
                installSlMap.put("git-remote-http", new String[]{
                        "git-remote-https", "git-remote-ftp"
                });

                for (String i: installSlMap.keySet()){
                    // Goes through the usr/lib symlink, so it resolves into the native library
                    // directory.
                    String realPath = myContext.getFilesDir().getPath()+"/usr/lib/lib_" + i + ".so";
                    String copyPath = myContext.getFilesDir().getPath() + "/bin/" + i;

                    // below Android 10, copy the library into bin and link to the copy
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                        try {
                            copy(realPath, copyPath);
                            new File(copyPath).setExecutable(true);
                            realPath = copyPath;
                        } catch (Exception e){
                            Dory.e("DORYNODE", "copy : " + realPath + " -> " + copyPath);
                            e.printStackTrace();
                        }
                    }

                    for (String j: installSlMap.get(i)){
                        String path = myContext.getFilesDir().getPath() + "/bin/"+j;
                        // Below Android 10 a name equal to the key, e.g. node_v16, would be a link
                        // to itself, so only the other names such as node are linked. From Android
                        // 10 on the target is in usr/lib, so every name is linked.
                        if(realPath.equals(path)) continue; // do not make symlink for itself.
                        try {
                            File file = new File(path);
                            // An existing file or link is removed first because symlink fails when
                            // the path is taken.
                            if (file.exists()) {
                                file.delete();
                            }
                            Os.symlink(realPath, path);
                        } catch (Exception e) {
                            Dory.e("DORYNODE", realPath + " -> " + path);
                            e.printStackTrace();
                        }
                    }
                }


                    //// apk_assets_untar
                    try {
                        System.getProperty("os.arch");

                        //// ssl ca
                        try {
                            // Goes into etc/ssl, created at the start of the task. copyAssets
                            // reports failure only through its unchecked return value, so this
                            // catch sees other exceptions only.
                            String dst = myContext.getFilesDir().getPath()+"/" + "etc/ssl/cacert.pem";
                            copyAssets("cacert.pem", dst);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }

                        //// sshd config
                        try {
                            String dst = myContext.getFilesDir().getPath()+"/" + "etc/ssh/sshd_config";
                            copyAssets("sshd_config", dst);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // ssh-keygen -A
                            List<String> sshkeygen_exe = new ArrayList<String>();
                            sshkeygen_exe.add(myContext.getFilesDir().getPath() + "/bin/ssh-keygen");
                            sshkeygen_exe.add("-A");

                            PATH = System.getenv("PATH");
                            LD_LIBRARY_PATH = System.getenv("LD_LIBRARY_PATH");

                            try {
                                // Puts the app's own bin directories ahead of the inherited PATH,
                                // e.g. a files dir F and PATH /system/bin give
                                // F/usr/sbin:F/usr/bin:F/sbin:F/bin:/system/bin.
                                String myPATH = myContext.getFilesDir().getPath()+"/usr/sbin";
                                myPATH += ":" + myContext.getFilesDir().getPath() + "/usr/bin";
                                myPATH += ":" + myContext.getFilesDir().getPath() + "/sbin";
                                myPATH += ":" + myContext.getFilesDir().getPath() + "/bin";
                                PATH = myPATH+":"+PATH;

                                // Appends the native library directory after any inherited
                                // LD_LIBRARY_PATH, with a colon only when one exists. Null or
                                // empty gives just the directory; /vendor/lib gives
                                // /vendor/lib:<dir>.
                                myPATH = LD_LIBRARY_PATH;
                                if(null==myPATH) myPATH = "";
                                if(!myPATH.isEmpty()){
                                    myPATH += ":";
                                }
                                myPATH += myContext.getApplicationInfo().nativeLibraryDir;
                                LD_LIBRARY_PATH = myPATH;
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            // Both child processes get the same environment: app PATH and
                            // LD_LIBRARY_PATH, HOME at APP_HOME and TMPDIR at the cache directory.
                            DoryProcess doryProcess = new DoryProcess(sshkeygen_exe);
                            doryProcess.environment().put("PATH", PATH);
                            doryProcess.environment().put("HOME", APP_HOME);
                            doryProcess.environment().put("TMPDIR", myContext.getCacheDir().getPath());
                            doryProcess.environment().put("LD_LIBRARY_PATH",LD_LIBRARY_PATH);

                            try {
                                // Only an IOException from start is caught here; other exceptions
                                // reach the outer catch and are logged.
                                doryProcess.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // npm
                        try {
                            // Unpacks npm.tar at the files directory root, so its paths land
                            // beside bin and usr; unTar closes the asset stream.
                            String npm_targetPath = myContext.getFilesDir().getPath()+"/";
                            File targetLocation = new File(npm_targetPath);

                            unTar(myContext.getAssets().open("npm.tar"), targetLocation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // npm config set prefix <filesDir>
                            List<String> npinit_exe = new ArrayList<String>();
                            // Started through the bin/npm link made above from the npm-cli
                            // library.
                            npinit_exe.add(myContext.getFilesDir().getPath() + "/bin/npm");
                            npinit_exe.add("config");
                            npinit_exe.add("set");
                            npinit_exe.add("prefix");
                            npinit_exe.add("" + myContext.getFilesDir().getPath());

                            // Re-read from the environment so the app directories are prepended
                            // once, not on top of the ssh-keygen block's result.
                            PATH = System.getenv("PATH");
                            LD_LIBRARY_PATH = System.getenv("LD_LIBRARY_PATH");

                            try {
                                String myPATH = myContext.getFilesDir().getPath()+"/usr/sbin";
                                myPATH += ":" + myContext.getFilesDir().getPath() + "/usr/bin";
                                myPATH += ":" + myContext.getFilesDir().getPath() + "/sbin";
                                myPATH += ":" + myContext.getFilesDir().getPath() + "/bin";
                                PATH = myPATH+":"+PATH;

                                myPATH = LD_LIBRARY_PATH;
                                if(null==myPATH) myPATH = "";
                                if(!myPATH.isEmpty()){
                                    myPATH += ":";
                                }
                                myPATH += myContext.getApplicationInfo().nativeLibraryDir;
                                LD_LIBRARY_PATH = myPATH;
                            } catch (Exception e){ e.printStackTrace(); }

                            DoryProcess doryProcess = new DoryProcess(npinit_exe);
                            doryProcess.environment().put("PATH", PATH);
                            doryProcess.environment().put("HOME", APP_HOME);
                            doryProcess.environment().put("TMPDIR", myContext.getCacheDir().getPath());
                            doryProcess.environment().put("LD_LIBRARY_PATH",LD_LIBRARY_PATH);

                            try {
                                doryProcess.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returned even when steps above failed, since each failure was caught and logged.
                return 1;
            }

        }.execute();

        // Logged on the calling thread right after execute, before the background work finishes,
        // and also for calls that later return 0.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "installNode");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "install node.js and npm");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "installNode");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}

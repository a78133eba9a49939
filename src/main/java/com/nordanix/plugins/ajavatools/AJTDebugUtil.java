/*
 * Debug helper that logs a hash of every installed package's signatures and copies the app's
 * private data directory to and from a folder beside the given external files directory.
 * pullInternalData copies the parent of getFilesDir into externalFilesDir/../internal, and
 * pushInternalData copies that folder back. Both use the recursive copyFolder, which creates
 * missing directories and overwrites existing files. Push does nothing until a pull has created
 * the folder.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.nordanix.plugins.ajavatools.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AJTDebugUtil implements IDebugUtil {

    private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTDebugUtil");
    private final Context mContext;
    private final File mExternalDstFilesDir;

    public AJTDebugUtil(final Context context, final File externalFilesDir) {
        Common.require(context != null, "context == null");
        Common.require(externalFilesDir != null, "externalFilesDir == null");

        mContext = context.getApplicationContext();
        // The path resolves to a sibling named "internal", e.g. .../files/../internal is
        // .../internal.
        mExternalDstFilesDir = new File(externalFilesDir, "../internal");
    }

    @Override
    public void listAllSignatures() {
        mLog.trace("listAllSignatures()");

        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> pl = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for (PackageInfo p : pl) {
                PackageInfo info;
            try {
                // Signatures need a second lookup per package. A package that vanishes between the
                // two calls is skipped silently.
                info = pm.getPackageInfo(p.packageName, PackageManager.GET_SIGNATURES);
                Signature[] sigs = info.signatures;
                for (Signature sig : sigs) {
                    // Only the Signature's hashCode is logged, not its bytes.
                    mLog.debug("Signature: {} -> {}", p.packageName, sig.hashCode());
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }
    }

    @Override
    public void pullInternalData() {
        mLog.trace("pullInternalData()");

        // The parent of the files directory is the app's data root, so every subfolder beside
        // "files" is copied too.
        File src = new File(mContext.getFilesDir().getParent());
        File dst = mExternalDstFilesDir;
        mLog.debug("Pulling: {} to {}", src, dst);

        if (src.exists()) {
            if (!dst.exists()) {
                dst.mkdirs();
            }
            copyFolder(src, dst);
        }
    }

    @Override
    public void pushInternalData() {
        mLog.trace("pushInternalData()");

        File src = mExternalDstFilesDir;
        File dst = new File(mContext.getFilesDir().getParent());
        mLog.debug("Pushing: {} to {}", src, dst);
        // Unlike pull, the destination is not created here, because copyFolder creates it as the
        // app's existing data root.
        if (src.exists()) {
            copyFolder(src, dst);
        }
    }

    private void copyFolder(File src, File dst) {
        try {
            if (src.isDirectory()) {
                if (!dst.exists()) {
                    dst.mkdir();
                }

                String[] files = src.list();

                for (String file : files) {
                    File srcFile = new File(src, file);
                    File dstFile = new File(dst, file);
                    copyFolder(srcFile, dstFile);
                }
            } else {
                InputStream in = new FileInputStream(src);
                try {
                    OutputStream out = new FileOutputStream(dst);
                    try {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1 KB chunks; read returns -1 at end of file, which ends the
                        // loop.
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    } finally {
                        // The nested finally blocks close both streams even when a read or write
                        // throws.
                        out.close();
                    }
                } finally {
                    in.close();
                }

                mLog.debug("Copied: {} to {}", src, dst);
            }
        } catch (IOException e) {
            // The IOException is rethrown through Common.propagate. Files already copied stay in
            // place, so a failed copy can leave a partial tree.
            throw Common.propagate(e);
        }
    }

}

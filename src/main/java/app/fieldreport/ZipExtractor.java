/*
 * Unpacks every entry of the zip at zipPath into destDir, streaming each file entry through a
 * 1024-byte buffer. Each entry's target is resolved to a canonical path and must lie inside
 * destDir; otherwise extraction stops and extract returns false. Directory entries are created
 * directly, and file entries also get their parent folders created.
 */
package app.fieldreport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压zip文件.
 */
public class ZipExtractor {


    private String destDir;
    private String zipPath;

    public ZipExtractor(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
    }

    private void ensureDirectory(String dir) {
        File d = new File(destDir, dir);

        if (!d.isDirectory()) {
            d.mkdirs();
        }
    }

    private boolean isInsideDestDir(File target) throws IOException {
        // Both paths end with a separator before the prefix test. Example: with destDir /data/out,
        // target /data/outside becomes "/data/outside/", which does not start with "/data/out/".
        // destDir itself still counts as inside.
        String base = new File(destDir, "").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return (target.getCanonicalPath() + File.separator).startsWith(base);
    }

    /** Returns false when extraction failed; files already written stay. */
    public boolean extract() {
        try {

            FileInputStream fis = new FileInputStream(zipPath);
            BufferedInputStream bufi = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bufi);
            ZipEntry ze;

            // A file entry may come without an entry for its folder.
            while ((ze = zis.getNextEntry() ) != null) {

                if (ze.isDirectory()) {
                    // The same containment check guards directory entries, so a name containing
                    // ".." that resolves outside destDir stops extraction.
                    if (!isInsideDestDir(new File(destDir, ze.getName()))) {
                        throw new Exception("Zip file path traversal check failure");
                    }
                    ensureDirectory(ze.getName());
                    continue;
                }

                File outputFile = new File(destDir, ze.getName());

                if (!isInsideDestDir(outputFile)) {
                    throw new Exception("Zip file path traversal check failure");
                }

                // Creates missing parent folders, because a file entry may arrive before any entry
                // for its folder, or without one.
                outputFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(outputFile);
                BufferedOutputStream buff = new BufferedOutputStream(fos);

                int len;
                byte[] buffer = new byte[1024];

                // read returns -1 at the end of the current entry, which ends the copy for that
                // entry only.
                while ((len = zis.read(buffer, 0, 1024)) >= 0) {
                    buff.write(buffer, 0, len);
                }

                zis.closeEntry();
                buff.close();
                fos.close();
            }

            zis.close();
            bufi.close();
            fis.close();
            // True only after the stream reached its last entry with no exception.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

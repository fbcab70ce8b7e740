/*
 * Extracts every entry of a zip file into the directory that holds the file, replacing existing
 * files of the same name, and rejects any entry whose resolved path leaves that directory.
 */
package com.solrelia.smartmedic;

import com.solrelia.smartmedic.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded zip archive into its own folder.
 */
public class CompressionUtil {
	public void decompress(File file) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		String base = dir.getCanonicalPath();
		ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
		try {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				File out = new File(dir, e.getName());
				String path = out.getCanonicalPath();
				// Example: with base /data/files, entry ../x resolves to /data/x and throws; the
				// added separator stops /data/files2 from passing as a prefix. Entries written
				// before the rejected one stay on disk.
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Zip entry outside target folder: " + e.getName());
				}
				if (e.isDirectory()) {
					out.mkdirs();
				} else {
					// A file entry can come before its directory entry, or have none, so its
					// parents are made here.
					out.getParentFile().mkdirs();
					Files.copy(zin, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			zin.close();
		}
	}

	public static void closeQuietly(FileInputStream in) {
		Util.closeQuietly(in);
	}

	public static void closeQuietly(FileOutputStream out) {
		Util.closeQuietly(out);
	}
}

/*
 * Builds a small cache for one server in a fresh temporary folder and prints what it holds. The
 * steps run in order: register the server, add its root row, merge a two-entry listing under that
 * root, and record a sync position. It then prints the root's children, the folder and file
 * counts, and the stored position.
 */
package com.pelvorix.android.pop.netfs;

import com.pelvorix.android.pop.netfs.VDiskFileSystemCache.VDiskFileCacheEntry;

import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: Android's SQLite runs here only inside Robolectric, so this runs as a
 * Robolectric test that the default test run leaves out. Run it with
 * mvn -q test -Dtest=VDiskFileSystemCacheExample
 */
@RunWith(RobolectricTestRunner.class)
public class VDiskFileSystemCacheExample {
	@Test
	public void run() throws Exception {
		// The path is set before instance() so that the database is created inside the new
		// temporary folder.
		VDiskFileSystemCache.setPath(Files.createTempDirectory("vdisk").toString());
		VDiskFileSystemCache cache = VDiskFileSystemCache.instance();

		cache.addServer("disk.example");
		int server = cache.getServerId("disk.example");
		// Constructor order is server, parent, path, isDir, hash, mtime, size, vdisk_id, url; the
		// root has parent 0, and getPathId returns its generated row id.
		cache.addFile(new VDiskFileCacheEntry(server, 0, "/", 1, null, 0, 0, 1, null));
		int root = cache.getPathId(server, "/");

		HashMap<String, VDiskFileCacheEntry> listing = new HashMap<String, VDiskFileCacheEntry>();
		// Listing entries carry server 0 and parent 0 because updateFiles places them under the
		// server and folder passed to it.
		listing.put("/photos", new VDiskFileCacheEntry(0, 0, "/photos", 1, null, 1700000000, 0, 2, null));
		listing.put("/notes.txt", new VDiskFileCacheEntry(0, 0, "/notes.txt", 0, "ab12", 1700000100, 512, 3, "https://disk.example/3"));
		// false treats the listing as complete, so children of root that are absent from it would
		// be removed.
		cache.updateFiles(server, root, listing, false);
		cache.saveDologId("disk.example", 17);

		// listFile returns a map keyed by path, so only its values are walked.
		for (VDiskFileCacheEntry e : cache.listFile(server, root).values()) {
			System.out.println((e.isDir == 1 ? "folder " : "file   ") + e.path + " size=" + e.size + " vdisk_id=" + e.vdisk_id);
		}
		System.out.println("folders under /: " + cache.countSubFolders(server, root));
		System.out.println("files in /: " + cache.countSubFiles(server, root));
		System.out.println("dologid: " + cache.getDologId("disk.example"));
	}
}

/*
 * Robolectric tests of the SQLite-backed cache, covering server ids, per-server sync positions,
 * trailing-slash handling, lookups, renames, subtree deletes, listing merges and counts. Every
 * test shares one cache instance and one database, so each test separates its rows by giving its
 * servers unique names. The helpers server() and add() return generated ids, which later calls
 * take as parent ids. forgetInstance resets the singleton so that reopening an existing database
 * can be checked.
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvorix.android.pop.netfs.VDiskFileSystemCache.VDiskFileCacheEntry;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cache keeps one instance and a static id map for the whole run, so each test gives its
 * servers names of their own, and the run starts in a folder of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class VDiskFileSystemCacheTest {
	/**
	 * The nanoTime suffix gives every run a new folder under target, so rows from earlier runs
	 * cannot clash with the fixed server names.
	 */
	private static final File DIR = new File("target/vdisk-test-" + System.nanoTime());

	private static VDiskFileSystemCache cache() {
		VDiskFileSystemCache.setPath(DIR.getPath());
		return VDiskFileSystemCache.instance();
	}

	// Drops the shared instance, as a new process starts without one.
	private static void forgetInstance() throws Exception {
		// Clears the private static field by reflection; the next instance() call then opens the
		// database again.
		Field inst = VDiskFileSystemCache.class.getDeclaredField("inst");
		inst.setAccessible(true);
		inst.set(null, null);
	}

	/**
	 * The tests expect a repeated addServer to keep the same id, and an unknown name to give 0.
	 */
	private static int server(VDiskFileSystemCache c, String name) {
		c.addServer(name);
		return c.getServerId(name);
	}

	private static VDiskFileCacheEntry entry(int serverId, int parentId, String path, int isDir) {
		return new VDiskFileCacheEntry(serverId, parentId, path, isDir, null, 0, 0, 0, null);
	}

	/**
	 * Returns the generated row id, or 0 if the path is not found; callers use it as the parentId
	 * of children.
	 */
	private static int add(VDiskFileSystemCache c, int serverId, int parentId, String path, int isDir) {
		c.addFile(entry(serverId, parentId, path, isDir));
		return c.getPathId(serverId, path);
	}

	/**
	 * Reads the version table directly and writes one "n;" per row, so a duplicated row would show
	 * as "1;1;".
	 */
	private static String versions(File db) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cur = d.rawQuery("SELECT dbver FROM cachedb_version", null);
		String rows = "";
		while (cur.moveToNext()) {
			rows += cur.getInt(0) + ";";
		}
		cur.close();
		d.close();
		return rows;
	}

	@Test
	public void instanceOpensTheDatabaseOnceAndRecordsItsVersion() throws Exception {
		forgetInstance();
		File dir = new File(DIR, "open");
		VDiskFileSystemCache.setPath(dir.getPath());
		VDiskFileSystemCache c = VDiskFileSystemCache.instance();
		assertSame(c, VDiskFileSystemCache.instance());
		File db = new File(dir, "vdisk_cachedb");
		assertTrue(db.isFile());
		// A first open records exactly one version row, with value 1.
		assertEquals("1;", versions(db));
		assertTrue(server(c, "open") > 0);

		forgetInstance();
		assertNotNull(VDiskFileSystemCache.instance());
		// Reopening an existing database must not add a second version row.
		assertEquals("1;", versions(db));
	}

	@Test
	public void delServerForgetsTheServerItsFilesAndItsSyncPosition() {
		VDiskFileSystemCache c = cache();
		assertEquals(0, c.getServerId("srv-never"));
		int id = server(c, "srv-a");
		assertTrue(id > 0);
		c.addServer("srv-a");
		assertEquals(id, c.getServerId("srv-a"));
		add(c, id, 0, "/f", 0);
		c.saveDologId("srv-a", 42);

		c.delServer("srv-a");
		assertEquals(0, c.getServerId("srv-a"));
		assertEquals(0, c.getDologId("srv-a"));
		assertNull(c.getFile(id, "/f"));
		// SQLite hands the freed top id to the next server, which must start with no position.
		assertEquals(id, server(c, "srv-b"));
		assertEquals(0, c.getDologId("srv-b"));
	}

	@Test
	public void eachServerKeepsItsOwnSyncPosition() {
		VDiskFileSystemCache c = cache();
		server(c, "log-a");
		server(c, "log-b");
		assertEquals(0, c.getDologId("log-a"));
		c.saveDologId("log-a", 5);
		c.saveDologId("log-b", 5);
		assertEquals(5, c.getDologId("log-a"));
		assertEquals(5, c.getDologId("log-b"));
		// Changing log-a to 7 leaves log-b at 5, which shows that positions are stored per server.
		c.saveDologId("log-a", 7);
		assertEquals(7, c.getDologId("log-a"));
		assertEquals(5, c.getDologId("log-b"));
	}

	@Test
	public void addFileDropsOneTrailingSlashButKeepsTheRoot() {
		VDiskFileSystemCache c = cache();
		int sid = server(c, "add");
		// addFile rewrites the caller's entry, turning "/docs/" into "/docs", while the root "/"
		// keeps its slash.
		VDiskFileCacheEntry docs = entry(sid, 0, "/docs/", 1);
		c.addFile(docs);
		assertEquals("/docs", docs.path);
		assertNotNull(c.getFile(sid, "/docs"));
		assertTrue(add(c, sid, 0, "/", 1) > 0);
		assertEquals("/", c.getFile(sid, "/").path);
	}

	@Test
	public void lookupsFindTheSameRowByPathIdAndVDiskId() {
		VDiskFileSystemCache c = cache();
		int sid = server(c, "look");
		c.addFile(new VDiskFileCacheEntry(sid, 0, "/pics", 1, "h", 10, 20, 101, "u"));
		// The query with a trailing slash still finds "/pics", so lookups trim the slash in the
		// same way.
		int id = c.getPathId(sid, "/pics/");
		assertTrue(id > 0);
		assertEquals(id, c.getFile(sid, "/pics/").id);
		VDiskFileCacheEntry byId = c.getFile(sid, id);
		assertEquals("/pics", byId.path);
		assertEquals(101, byId.vdisk_id);
		// getVDiskDir searches by the remote id 101, not the row id; an unknown remote id gives
		// null.
		VDiskFileCacheEntry dir = c.getVDiskDir(sid, 101);
		assertEquals(id, dir.id);
		assertEquals(101, dir.vdisk_id);
		assertEquals("u", dir.url);
		assertNull(c.getVDiskDir(sid, 102));
		assertEquals(0, c.getPathId(sid, "/none"));
	}

	@Test
	public void listFileGivesTheChildrenByPathOrNull() {
		VDiskFileSystemCache c = cache();
		int sid = server(c, "list");
		int root = add(c, sid, 0, "/", 1);
		add(c, sid, root, "/a", 1);
		int file = add(c, sid, root, "/b", 0);
		HashMap<String, VDiskFileCacheEntry> v = c.listFile(sid, root);
		assertEquals(2, v.size());
		assertEquals(file, v.get("/b").id);
		assertEquals(1, v.get("/a").isDir);
		// A file with no children gives null rather than an empty map.
		assertNull(c.listFile(sid, file));
	}

	@Test
	public void udpateFileWritesTheRowWithThatId() {
		VDiskFileSystemCache c = cache();
		int sid = server(c, "upd");
		add(c, sid, 0, "/x", 0);
		VDiskFileCacheEntry e = c.getFile(sid, "/x");
		e.mtime = 30;
		e.size = 40;
		e.hash = "h2";
		e.path = "/y/";
		// The row is located by e.id, so changing the path renames it: "/x" disappears and "/y/"
		// is stored as "/y".
		c.udpateFile(e);
		assertNull(c.getFile(sid, "/x"));
		VDiskFileCacheEntry got = c.getFile(sid, e.id);
		assertEquals("/y", got.path);
		assertEquals(30, got.mtime);
		assertEquals(40, got.size);
		assertEquals("h2", got.hash);
	}

	@Test
	public void deleteFileRemovesAFolderWithItsWholeSubtree() {
		VDiskFileSystemCache c = cache();
		int sid = server(c, "del");
		int a = add(c, sid, 0, "/a", 1);
		int b = add(c, sid, a, "/a/b", 1);
		add(c, sid, b, "/a/b/f", 0);
		add(c, sid, 0, "/z", 0);
		// The trailing slash is accepted, and descendants two levels down are removed along with
		// the folder.
		c.deleteFile(sid, "/a/");
		assertNull(c.getFile(sid, "/a"));
		assertNull(c.getFile(sid, "/a/b"));
		assertNull(c.getFile(sid, "/a/b/f"));
		c.deleteFile(sid, "/z");
		assertNull(c.getFile(sid, "/z"));
	}

	@Test
	public void updateFilesMergesAFreshListing() {
		VDiskFileSystemCache c = cache();
		int sid = server(c, "merge");
		int root = add(c, sid, 0, "/", 1);
		int keep = add(c, sid, root, "/keep", 0);
		add(c, sid, root, "/same", 0);
		int flip = add(c, sid, root, "/flip", 0);
		int gone = add(c, sid, root, "/gone", 1);
		add(c, sid, gone, "/gone/x", 0);

		HashMap<String, VDiskFileCacheEntry> v = new HashMap<String, VDiskFileCacheEntry>();
		// Expected outcome: /keep keeps its id and takes size 2, /flip turns from file to folder
		// and gets a new id, /new goes under root, and /gone, being absent, is removed with its
		// child.
		v.put("/keep", new VDiskFileCacheEntry(0, 0, "/keep", 0, null, 0, 2, 0, null));
		v.put("/same", new VDiskFileCacheEntry(0, 0, "/same", 0, "hash only", 0, 0, 0, null));
		v.put("/flip", entry(0, 0, "/flip", 1));
		v.put("/new", entry(0, 0, "/new", 0));
		c.updateFiles(sid, root, v, false);

		assertEquals(keep, c.getPathId(sid, "/keep"));
		assertEquals(2, c.getFile(sid, "/keep").size);
		assertEquals("", c.getFile(sid, "/same").hash);
		assertEquals(1, c.getFile(sid, "/flip").isDir);
		assertTrue(c.getPathId(sid, "/flip") != flip);
		assertEquals(root, c.getFile(sid, "/new").parentId);
		assertNull(c.getFile(sid, "/gone"));
		assertNull(c.getFile(sid, "/gone/x"));

		HashMap<String, VDiskFileCacheEntry> part = new HashMap<String, VDiskFileCacheEntry>();
		part.put("/more", entry(0, 0, "/more", 0));
		// true merges without removing, so root then holds /keep, /same, /flip, /new and /more,
		// which makes 5 entries.
		c.updateFiles(sid, root, part, true);
		assertEquals(5, c.listFile(sid, root).size());
	}

	@Test
	public void countsCoverTheFolderTreeButOnlyDirectFiles() {
		VDiskFileSystemCache c = cache();
		int sid = server(c, "count");
		int top = add(c, sid, 0, "/t", 1);
		for (String s : new String[] { "/t/a", "/t/b" }) {
			int sub = add(c, sid, top, s, 1);
			int inner = add(c, sid, sub, s + "/in", 1);
			add(c, sid, inner, s + "/in/f", 0);
		}
		add(c, sid, top, "/t/f1", 0);
		add(c, sid, top, "/t/f2", 0);
		// The folder count spans the whole tree (/t/a, /t/b, /t/a/in, /t/b/in, so 4), while the
		// file count includes only f1 and f2 directly under /t, not the nested files.
		assertEquals(4, c.countSubFolders(sid, top));
		assertEquals(2, c.countSubFiles(sid, top));
	}
}

/*
 * Keeps a SQLite cache of remote file listings, one subtree per server, plus a stored log id per
 * server. setPath names the directory, then instance() opens or creates the database, creates the
 * tables and records the schema version. Servers are registered with addServer and mapped to
 * integer row ids by getServerId. File rows and dologid rows are keyed on that id. File rows form
 * a tree: each row's parent_id is the id of its folder's row. updateFiles reconciles a folder's
 * stored children against a fresh map keyed by path, and deleteEntry removes whole subtrees.
 */
package com.pelvorix.android.pop.netfs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Objects come only from instance(). Only the one stored in inst holds an open database. Any other
 * has db null, so most of its methods return 0, null or do nothing.
 */
public class VDiskFileSystemCache {
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_SERVER_ID = "server_id";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_ISDIR = "isdir";
	private static final String COLUMN_HASH = "hash";	
	private static final String COLUMN_MTIME = "mtime";	
	private static final String COLUMN_SIZE = "size";
	private static final String COLUMN_SERVER = "server";
	private static final String COLUMN_PID = "parent_id";
	private static final String COLUMN_CTIME = "checktime";
	private static final String COLUMN_DB_VERSION = "dbver";
	private static final String COLUMN_VDISK_URL = "vdisk_url";
	private static final String COLUMN_VDISK_ID = "vdisk_id";
	private static final String COLUMN_DOLOG_ID = "dologid";
	
	private static final String dbname="vdisk_cachedb";
	private static final String server_table="server_id";
	private static final String filecache_table="file_cache";
	private static final String version_table="cachedb_version";
	private static final String dologid_table="dologid_table";
	private static final int DB_VERSION = 1;
	
	/**
	 * Database directory with a trailing slash. It stays null until setPath is called, and while
	 * it is null instance() opens nothing.
	 */
	private static String dbpath = null;

	private SQLiteDatabase db = null;
	private static VDiskFileSystemCache inst = null;
	
	/**
	 * Static map from server string to its server_id row id, shared by every object. Puts and
	 * removes are done while holding its lock.
	 */
	private static HashMap<String, Integer> server_ids = new HashMap<String, Integer>();
	
	private VDiskFileSystemCache() {
	}
	
	/**
	 * One row of file_cache. isDir is 1 for a folder and 0 for a file, the values that the delete
	 * and count code test. id is the row's primary key, and parentId is the id of the folder row
	 * it sits in.
	 */
	public static class VDiskFileCacheEntry {
		public int id = 0;
		public int serverId = 0;
		public int parentId = 0;
		public String path = null;
		public int isDir = 0;
		public String hash = null;
		public int mtime = 0;
		public int size = 0;
		public int checktime = 0;
		public String url = null;
		public int vdisk_id = 0;
		
		public VDiskFileCacheEntry() {
			
		}
		
		/**
		 * Leaves id and checktime at 0. addFile never writes id, so the database assigns it on
		 * insert.
		 */
		public VDiskFileCacheEntry(int serverId, int parentId, String path,
				int isDir, String hash, int mtime, int size, int vdisk_id, String url) {
			this.serverId = serverId;
			this.parentId = parentId;
			this.path = path;
			this.isDir = isDir;
			this.hash = hash;
			this.mtime = mtime;
			this.size = size;
			this.vdisk_id = vdisk_id;
			this.url = url;
		}
	}


	public static void setPath(String path) {
		// Adds the separator so that dbpath + dbname is the file path; for example "/data/x" gives
		// "/data/x/vdisk_cachedb".
		dbpath = path + "/";
	}

	/**
	 * Returns 0 when the version table has no row or the query throws, which updateDatabase treats
	 * as older than DB_VERSION. It reaches the database through inst, so inst.db must already be
	 * open.
	 */
	private static int getDBVersion() {
		int ver = 0;

		Cursor cur = null;
		try {
			cur = inst.db.query(version_table,
					new String[] { COLUMN_DB_VERSION }, null, null, null, null,
					null);
			if (cur == null || cur.getCount() == 0) {
				return ver;
			}
			cur.moveToFirst();
			ver = cur.getInt(0);
		} catch (Exception ex) {
			ex.printStackTrace();	
		}finally{
			if(cur != null)
				cur.close();
		}

		return ver;
	}

	/**
	 * Version 1 is the schema that createFileCacheTables makes, so an older version only needs
	 * DB_VERSION recorded as the table's one row.
	 */
	private static void updateDatabase(int nowVer) {
		// With DB_VERSION at 1, only a database with no recorded version (0) gets here.
		if (nowVer < DB_VERSION) {
			inst.db.delete(version_table, null, null);
			inst.db.execSQL("INSERT INTO "+version_table+" ("+COLUMN_DB_VERSION+") values(?)", new Object[] { DB_VERSION });
		}
	}
	
	/**
	 * Every statement uses IF NOT EXISTS, so this runs on each open and leaves existing tables and
	 * rows untouched.
	 */
	private static void createFileCacheTables() {
		String sql = "CREATE TABLE IF NOT EXISTS "+server_table+" ("+COLUMN_ID+" INTEGER PRIMARY KEY,"+COLUMN_SERVER+" TEXT UNIQUE)";
    	inst.db.execSQL(sql);
    	
    	// Nothing makes path unique, so two rows can share a path. The lookups by path read the
    	// first row they get.
    	sql ="CREATE TABLE IF NOT EXISTS "+filecache_table+" ("+COLUMN_ID+" INTEGER PRIMARY KEY," 
    		+COLUMN_SERVER_ID+" INTEGER,"+COLUMN_PATH+" TEXT,"+COLUMN_ISDIR+" INTEGER,"+COLUMN_HASH+"  TEXT,"+COLUMN_MTIME+"  INTEGER,"
    		+COLUMN_PID+"  INTEGER,"+COLUMN_CTIME+" INTEGER,"+COLUMN_SIZE+" INTEGER,"+COLUMN_VDISK_URL+" TEXT,"+COLUMN_VDISK_ID+"  INTEGER)";
    	inst.db.execSQL(sql);
    	
    	sql = "CREATE TABLE IF NOT EXISTS "+version_table+" ("+COLUMN_DB_VERSION+" INTEGER UNIQUE)";
    	inst.db.execSQL(sql);
    	
    	// server_id is UNIQUE here, so a server has at most one dologid row; saveDologId deletes
    	// before inserting to keep that.
    	sql = "CREATE TABLE IF NOT EXISTS "+dologid_table+" ("+COLUMN_SERVER_ID+" INTEGER UNIQUE,"+COLUMN_DOLOG_ID+" INTEGER)";
    	inst.db.execSQL(sql);
    	
    	
    	// The version table was created just above, so this query has a table to read even on a
    	// fresh database.
    	int curVer = getDBVersion(); 
    	updateDatabase(curVer);
	}
	
	
	public static synchronized VDiskFileSystemCache instance() {
		if (inst == null) {
			// Without a path no database is opened. The returned object is not stored in inst, so
			// a later call made after setPath still opens the database.
			if (dbpath == null) {
				return new VDiskFileSystemCache();
			}
			File f = new File(dbpath);		
			try {
				if(!f.exists()){
					f.mkdirs();
				}
				// inst is assigned before the database opens because createFileCacheTables and
				// getDBVersion reach the database through inst.
				inst = new VDiskFileSystemCache();
				inst.db = SQLiteDatabase.openOrCreateDatabase(dbpath
						+ dbname, null);
				// If the open gives null, the file is deleted and opened once more. If that also
				// fails, inst is cleared and null is returned.
				if (inst.db == null) {
					new File(dbpath+ dbname).delete();
					inst.db = SQLiteDatabase.openOrCreateDatabase(dbpath
							+ dbname, null);
					
					
					if (inst.db == null) {
						inst = null;
						return null;
					}
				}
				
				createFileCacheTables();
				
			} catch (SQLiteDiskIOException ex) {
				// On a disk I/O error the half-opened instance is closed and dropped. A
				// database-less object is returned, so the next call tries to open again.
				if (inst.db != null) {
					inst.db.close();
					inst.db = null;
				}
				inst = null;
				f.delete();
				ex.printStackTrace();
				return new VDiskFileSystemCache();
			}
		}
		return inst;
	}
	
	/**
	 * Deleting first keeps one row per server, and saving again replaces the server's value. The
	 * server_id column is UNIQUE, so servers may hold the same dologid.
	 */
	public void saveDologId(String server, int dologid) {
		if (this.db == null) {
			return;
		}
		// The server must already be added. An unknown server maps to 0 and nothing is saved.
		int server_id = getServerId(server);
		if(server_id == 0) {
			return;
		}
		
		try {
			// Both values are ints, so they are concatenated into the SQL without quoting.
			String delsql = "DELETE FROM "+dologid_table+" WHERE "+COLUMN_SERVER_ID+"="+server_id;
			this.db.execSQL(delsql);
				
			String sql = "INSERT INTO "+dologid_table+" ("+COLUMN_SERVER_ID+","+COLUMN_DOLOG_ID+") values("
								+ server_id + "," + dologid + ")";
			this.db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when there is no database, the server is unknown, no value is stored or the query
	 * fails.
	 */
	public int getDologId(String server) {
		int dologid = 0;
		if (this.db == null) {
			return dologid;
		}
		int server_id = getServerId(server);
		if(server_id == 0) {
			return dologid;
		}
		
		Cursor cur = null;
		try {
			cur = this.db.query(dologid_table,
					new String[] { COLUMN_DOLOG_ID }, COLUMN_SERVER_ID+"="+server_id, null, null, null, null);
			if (cur == null || cur.getCount() == 0) {
				return 0;
			}
			cur.moveToFirst();
			dologid = cur.getInt(0);
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		
		return dologid;
	}
	
	// Quotes a value as an SQL string literal, escaping embedded quotes
	private String qstring(String str) {
		// A null becomes the empty literal, so a null hash or url is stored as '' rather than
		// NULL. For example, it's becomes 'it''s'.
		if (str == null) {
			return "''";
		}
		return "'"+str.replace("'", "''")+"'";
	}
	
	/**
	 * Removes the server row, all its cached file rows and its dologid row, and forgets its id.
	 */
	public void delServer(String server) {
		if (this.db == null) {
			return;
		}
		
		// The id is read before anything is deleted, because all three deletes key on it.
		int server_id = getServerId(server);
		if(server_id == 0) {
			return;
		}
		
		try {
			String delsql = "DELETE FROM "+server_table+" WHERE "+COLUMN_ID+"="+server_id;
			this.db.execSQL(delsql);
		
			delsql = "DELETE FROM "+filecache_table+" WHERE "+COLUMN_SERVER_ID+"="+server_id;
			this.db.execSQL(delsql);

			this.db.execSQL("DELETE FROM "+dologid_table+" WHERE "+COLUMN_SERVER_ID+"=?", new Object[] { server_id });
			// Dropping the map entry makes a later lookup of the same server read the table again,
			// so a re-added server gets its new id.
			synchronized (server_ids) {
				server_ids.remove(server);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * The server column is UNIQUE. Adding an existing server makes execSQL throw, the exception is
	 * caught and printed, and the existing row and id stay.
	 */
	public void addServer(String server) {
		if (this.db == null) {
			return;
		}
		String scstr = qstring(server);
		try {
			String sql = "INSERT INTO "+server_table+" ("+COLUMN_SERVER+") values("+scstr+")";
			this.db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Finds a row by server and vdisk_id rather than by row id. vdisk_id is not unique in the
	 * schema, so the first matching row is returned. The result is null when there is no row or
	 * the query fails.
	 */
	public VDiskFileCacheEntry getVDiskDir(int serverId, int vk_dir) {
		if (this.db == null) {
			return null;
		}
		Cursor cur = null;
		try {
			cur = this.db.query(filecache_table,
					new String[] { COLUMN_PATH, COLUMN_PID, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, COLUMN_ID, COLUMN_VDISK_URL},
					COLUMN_SERVER_ID+"="+serverId +" AND "+COLUMN_VDISK_ID+"="+vk_dir, null, null, null, null);
			if (cur == null || cur.getCount() == 0) {
				return null;
			}
			boolean first = cur.moveToFirst();
			if(!first){
				return null;
			}			
			VDiskFileCacheEntry ent = new VDiskFileCacheEntry();
			ent.serverId = serverId;
			ent.path = cur.getString(0);
			ent.parentId = cur.getInt(1);
			ent.isDir = cur.getInt(2);
			ent.hash = cur.getString(3);
			ent.mtime = cur.getInt(4);
			ent.size = cur.getInt(5);
			ent.checktime = cur.getInt(6);
			ent.id = cur.getInt(7);
			ent.url = cur.getString(8);
			ent.vdisk_id = vk_dir;
			
			return ent;
		} catch (Exception ex) {
			ex.printStackTrace();	
		} finally{
			if(cur != null)
				cur.close();
		}
		return null;
	}
	
	/**
	 * Returns 0 when there is no database, the server is unknown or the query fails, and callers
	 * take 0 as not found. Only successful lookups go into the static map, which all instances
	 * share; delServer removes the server's entry.
	 */
	public int getServerId(String server) {
		if (this.db == null) {
			return 0;
		}
		// A cache hit returns without touching the database.
		Integer inte = server_ids.get(server);
		if(inte == null) {
			String scstr = qstring(server);
			Cursor cur = null;
			try {
				cur = this.db.query(server_table,
						new String[] { COLUMN_ID }, COLUMN_SERVER+"="+scstr, null, null, null, null);
				if (cur == null || cur.getCount() == 0) {
					return 0;
				}
				cur.moveToFirst();
				inte = cur.getInt(0);
				synchronized (server_ids) {
					server_ids.put(server, inte);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return 0;
			} finally{
				if(cur != null)
					cur.close();
			}
		}

		return inte;
	}
	
	/**
	 * Returns the row id of a path, or 0 when there is none. SQLite row ids start at 1, so 0
	 * cannot be a real id.
	 */
	public int getPathId(int serverId, String path) {
		if (this.db == null) {
			return 0;
		}
		// Strips one trailing slash except from the root: "/a/b/" becomes "/a/b" and "/" stays.
		// addFile, udpateFile and getFile(String) do the same, so stored paths and looked-up paths
		// match.
		if(path.length() > 1 && path.endsWith("/")){
			path = path.substring(0, path.length()-1);
		}
		String pstr = qstring(path);
		Cursor cur = null;
		try {
			cur = this.db.query(filecache_table,
					new String[] { COLUMN_ID }, COLUMN_SERVER_ID+"="+serverId +" AND "+COLUMN_PATH+"="+pstr, null, null, null, null);
			if (cur == null || cur.getCount() == 0) {
				return 0;
			}
			cur.moveToFirst();

			return cur.getInt(0);
		} catch (Exception ex) {
			ex.printStackTrace();	
		} finally{
			if(cur != null)
				cur.close();
		}

		return 0;
	}

	/**
	 * ent.path is normalized in place, so the caller's object changes. Failures such as a closed
	 * database are printed, not thrown.
	 */
	public void addFile(VDiskFileCacheEntry ent){
		if (this.db == null) {
			return;
		}
		if (ent == null || ent.path == null) {
			return;
		}
		if(ent.path.length() > 1 && ent.path.endsWith("/")){
			ent.path = ent.path.substring(0, ent.path.length()-1);
		}
		String sql = "INSERT INTO "+filecache_table+" ("+COLUMN_SERVER_ID+","+COLUMN_PATH+","+
		COLUMN_ISDIR+","+
		COLUMN_HASH+","+
		COLUMN_MTIME+","+
		COLUMN_SIZE+","+
		COLUMN_PID+","+
		COLUMN_CTIME+","+
		COLUMN_VDISK_ID+","+
		COLUMN_VDISK_URL+") values("
		+ent.serverId+","
		+qstring(ent.path)+","
		+ent.isDir+","
		+qstring(ent.hash)+","
		+ent.mtime+","
		+ent.size+","
		+ent.parentId+","
		+ent.checktime+","
		+ent.vdisk_id+","
		+qstring(ent.url)+")";
		try{
			this.db.execSQL(sql);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	
	/**
	 * Returns the direct children of row pathid, keyed by path, or null when there are none or the
	 * query fails. Two rows with the same path keep only the last one read.
	 */
	public HashMap<String, VDiskFileCacheEntry> listFile(int serverId, int pathid){
		if (this.db == null) {
			return null;
		}
		HashMap<String, VDiskFileCacheEntry> v = null;
		Cursor cur = null;
		try {
			cur = this.db.query(filecache_table,
					new String[] { COLUMN_ID, COLUMN_PATH, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, COLUMN_VDISK_ID, COLUMN_VDISK_URL},
					COLUMN_SERVER_ID+"="+serverId +" AND "+COLUMN_PID+"="+pathid, null, null, null, null);
			if (cur == null || cur.getCount() == 0) {
				return null;
			}
			v = new HashMap<String, VDiskFileCacheEntry>();
			
			for(boolean first = cur.moveToFirst(); first; first = cur.moveToNext()){
				VDiskFileCacheEntry ent = new VDiskFileCacheEntry();
				ent.id = cur.getInt(0);
				ent.serverId = serverId;
				ent.parentId = pathid;
				ent.path = cur.getString(1);
				ent.isDir = cur.getInt(2);
				ent.hash = cur.getString(3);
				ent.mtime = cur.getInt(4);
				ent.size = cur.getInt(5);
				ent.checktime = cur.getInt(6);
				ent.vdisk_id = cur.getInt(7);
				ent.url = cur.getString(8);
				v.put(ent.path, ent);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally{
			if(cur != null)
				cur.close();
		}
		return v;
	}
	
	
	/**
	 * Matches the row by serverId and id, so ent.id must come from an existing row. isDir and
	 * serverId are not rewritten.
	 */
	public void udpateFile(VDiskFileCacheEntry ent) {
		if (this.db == null) {
			return;
		}
		if (ent == null || ent.path == null) {
			return;
		}
		if(ent.path.length() > 1 && ent.path.endsWith("/")){
			ent.path = ent.path.substring(0, ent.path.length()-1);
		}
		try {
			String sql = "UPDATE "+filecache_table+" SET "
			+COLUMN_MTIME+"="+ent.mtime
			+","+COLUMN_SIZE+"="+ent.size
			+","+COLUMN_HASH+"="+qstring(ent.hash)
			+","+COLUMN_CTIME+"="+ent.checktime
			+","+COLUMN_PID+"="+ent.parentId
			+","+COLUMN_PATH+"="+qstring(ent.path)
			+","+COLUMN_VDISK_ID+"="+ent.vdisk_id
			+","+COLUMN_VDISK_URL+"="+qstring(ent.url)
			+" WHERE "+COLUMN_SERVER_ID+"="+ent.serverId+" AND "+COLUMN_ID+"="+ent.id;
			this.db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Here pathid is a row id, not a path, and it is copied into the result's id.
	 */
	public VDiskFileCacheEntry getFile(int serverId, int pathid) {
		if (this.db == null) {
			return null;
		}
		Cursor cur = null;
		try {
			cur = this.db.query(filecache_table,
					new String[] { COLUMN_PATH, COLUMN_PID, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, COLUMN_VDISK_ID, COLUMN_VDISK_URL},
					COLUMN_SERVER_ID+"="+serverId +" AND "+COLUMN_ID+"="+pathid, null, null, null, null);
			if (cur == null || cur.getCount() == 0) {
				return null;
			}
			boolean first = cur.moveToFirst();
			if(!first){
				return null;
			}			
			VDiskFileCacheEntry ent = new VDiskFileCacheEntry();
			ent.id = pathid;
			ent.serverId = serverId;
			ent.path = cur.getString(0);
			ent.parentId = cur.getInt(1);
			ent.isDir = cur.getInt(2);
			ent.hash = cur.getString(3);
			ent.mtime = cur.getInt(4);
			ent.size = cur.getInt(5);
			ent.checktime = cur.getInt(6);
			ent.vdisk_id = cur.getInt(7);
			ent.url = cur.getString(8);
			return ent;
		} catch (Exception ex) {
			ex.printStackTrace();	
		} finally{
			if(cur != null)
				cur.close();
		}
		return null;
	}
	
	/**
	 * The path is normalized the same way as in addFile. The result carries the normalized path,
	 * not the column value.
	 */
	public VDiskFileCacheEntry getFile(int serverId, String path) {
		if (this.db == null) {
			return null;
		}
		if(path.length() > 1 && path.endsWith("/")){
			path = path.substring(0, path.length()-1);
		}
		String pstr = qstring(path);
		Cursor cur = null;
		try {
			cur = this.db.query(filecache_table,
					new String[] { COLUMN_ID, COLUMN_PID, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, COLUMN_VDISK_ID, COLUMN_VDISK_URL},
					COLUMN_SERVER_ID+"="+serverId +" AND "+COLUMN_PATH+"="+pstr, null, null, null, null);
			if (cur == null || cur.getCount() == 0) {
				return null;
			}
			boolean first = cur.moveToFirst();
			if(!first){
				return null;
			}			
			VDiskFileCacheEntry ent = new VDiskFileCacheEntry();
			ent.id = cur.getInt(0);
			ent.serverId = serverId;
			ent.path = path;
			ent.parentId = cur.getInt(1);
			ent.isDir = cur.getInt(2);
			ent.hash = cur.getString(3);
			ent.mtime = cur.getInt(4);
			ent.size = cur.getInt(5);
			ent.checktime = cur.getInt(6);
			ent.vdisk_id = cur.getInt(7);
			ent.url = cur.getString(8);
			return ent;
		} catch (Exception ex) {
			ex.printStackTrace();	
		} finally{
			if(cur != null)
				cur.close();
		}
		return null;
	}
	
	/**
	 * Removes the row when delentry is true. If the entry is a folder, it also removes its
	 * children and recurses into child folders. For example, folder 5 holds file 6 and folder 7,
	 * and folder 7 holds row 8. Row 5 goes first, then rows 6 and 7 through the parent delete,
	 * then the recursion on 7 removes row 8.
	 */
	public void deleteEntry(int serverId, VDiskFileCacheEntry ent, boolean delentry) {
		if(delentry) {
			String sql = "DELETE FROM "+filecache_table+" WHERE "+COLUMN_SERVER_ID+"="+serverId +" AND "+COLUMN_ID+"="+ent.id;
			this.db.execSQL(sql);
		}
		
		if(ent.isDir == 1){
			// The children are listed before they are deleted, because the recursion needs the ids
			// of the child folders.
			HashMap<String, VDiskFileCacheEntry> v = listFile(serverId, ent.id);				
			String sql = "DELETE FROM "+filecache_table+" WHERE "+COLUMN_SERVER_ID+"="+serverId +" AND "+COLUMN_PID+"="+ent.id;
			this.db.execSQL(sql);
			if(v != null){							
				for(Iterator<Map.Entry<String, VDiskFileCacheEntry>> iter = v.entrySet().iterator(); iter.hasNext();){
					Map.Entry<String, VDiskFileCacheEntry> e = iter.next();
					VDiskFileCacheEntry vf = e.getValue();
					if(vf.isDir == 1) {
						// The child row itself is already gone through the parent-id delete above,
						// so only its descendants remain to delete.
						deleteEntry(serverId, vf, false);
					}
				}
			}
		}
	}
	
	/**
	 * Looks the path up with getFile first, because deleteEntry works on the row's id and isDir.
	 */
	public void deleteFile(int serverId, String path) {
		VDiskFileCacheEntry ent = getFile(serverId, path);
		if(ent != null) {
			deleteEntry(serverId, ent, true);
		}
	}
	
	/**
	 * Reconciles the stored children of folderid (old, keyed by path) with a fresh listing (v).
	 * Matched paths are removed from old as they are handled. Whatever remains in old afterwards
	 * is absent from v and is deleted unless partial is set.
	 */
	public void updateFiles(int serverId, int folderid, HashMap<String, VDiskFileCacheEntry> old, 
			HashMap<String, VDiskFileCacheEntry> v, boolean partial) {		
		if(v != null){				
			for(Iterator<Map.Entry<String, VDiskFileCacheEntry>> iter = v.entrySet().iterator(); iter.hasNext();){
				Map.Entry<String, VDiskFileCacheEntry> e = iter.next();
				String path = e.getKey();
				VDiskFileCacheEntry ent = e.getValue();
				// Entries in v are changed in place: their serverId and parentId are overwritten
				// with this folder's values.
				ent.serverId = serverId;
				ent.parentId = folderid;
				
				VDiskFileCacheEntry oldent = null;
				if(old != null) {
					oldent = old.get(path);
				}
				if(oldent != null) {
					// Same kind of entry: the row is rewritten only if size, mtime or vdisk_id
					// differs, or a non-null url differs. A change in hash alone does not trigger
					// an update.
					if(oldent.isDir == ent.isDir) {
						if(ent.size != oldent.size || ent.mtime != oldent.mtime || ent.vdisk_id != oldent.vdisk_id
								|| (ent.url != null && !ent.url.equals(oldent.url))){
							// The old id is copied so that udpateFile targets the existing row.
							ent.id = oldent.id;
							udpateFile(ent);
						}
					}else {
						// A file became a folder or the reverse. The old row, and its subtree if
						// it was a folder, is deleted, then a new row is inserted with a new id.
						deleteEntry(oldent.serverId, oldent, true);
						addFile(ent);
					}
						
					old.remove(path);
				}else {
					addFile(ent);
				}
			}
		}
		// partial means v covers only part of the folder, so stored children missing from v are
		// kept.
		if(old != null && !partial ){						
			for(Iterator<Map.Entry<String, VDiskFileCacheEntry>> iter = old.entrySet().iterator(); iter.hasNext();){
				Map.Entry<String, VDiskFileCacheEntry> e = iter.next();
				VDiskFileCacheEntry oldent = e.getValue();
				deleteEntry(oldent.serverId, oldent, true);
			}
		}
	}
	
	/**
	 * Loads the folder's current children the way listFile does, but an empty folder gives an
	 * empty map rather than null, so every entry in v is then added. If the query fails, nothing
	 * is changed.
	 */
	public void updateFiles(int serverId, int folderid, HashMap<String, VDiskFileCacheEntry> v, boolean partial) {
		if (this.db == null) {
			return;
		}
		HashMap<String, VDiskFileCacheEntry> old = new HashMap<String, VDiskFileCacheEntry>();
		Cursor cur = null;
		try {
			cur = this.db.query(filecache_table,
					new String[] { COLUMN_ID, COLUMN_PATH, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, COLUMN_VDISK_ID, COLUMN_VDISK_URL},
					COLUMN_SERVER_ID+"="+serverId +" AND "+COLUMN_PID+"="+folderid, null, null, null, null);
			if (cur != null && cur.getCount() != 0) {
				for(boolean first = cur.moveToFirst(); first; first = cur.moveToNext()){
					VDiskFileCacheEntry ent = new VDiskFileCacheEntry();
					ent.id = cur.getInt(0);
					ent.serverId = serverId;
					ent.parentId = folderid;
					ent.path = cur.getString(1);
					ent.isDir = cur.getInt(2);
					ent.hash = cur.getString(3);
					ent.mtime = cur.getInt(4);
					ent.size = cur.getInt(5);
					ent.checktime = cur.getInt(6);
					ent.vdisk_id = cur.getInt(7);
					ent.url = cur.getString(8);
					old.put(ent.path, ent);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();	
			return;
		} finally{
			if(cur != null)
				cur.close();
		}
		updateFiles(serverId, folderid, old, v, partial);
	}
	
	/**
	 * cond is raw SQL placed into the WHERE clause. Each level counts its matching children and
	 * recurses only through those rows. With isdir=1 every folder in the subtree is reached. For
	 * example, folder 1 holds folders 2 and 3, and folder 3 holds folder 4: the count is 2 + 0 +
	 * (1 + 0) = 3. With isdir=0 the recursion goes into files, which have no children, so only the
	 * files directly under pathId are counted.
	 */
	public int countSubsNumber(int serverid, int pathId, String cond) {
		Cursor cur = null;
		try {
			int total = 0;
			cur = this.db.query(filecache_table,
					new String[] { COLUMN_ID }, COLUMN_SERVER_ID+"="+serverid+" AND "+ 
					cond+ " AND "+COLUMN_PID+"="+pathId, null, null, null, null);
			if (cur == null || cur.getCount() == 0) {
				return 0;
			}
			boolean first = cur.moveToFirst();
			while(first){
				total += countSubsNumber(serverid, cur.getInt(0), cond);
				first = cur.moveToNext();
			}
			// The direct matches at this level are added after the counts from the deeper levels.
			total += cur.getCount();
			
			return total;

		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}

		return 0;
	}
	
	/**
	 * Counts folders that match isdir=1, starting below pathId.
	 */
	public int countSubFolders(int serverid, int pathId) {
		return countSubsNumber(serverid, pathId, COLUMN_ISDIR+"=1");
	}
	
	/**
	 * Counts children with isdir=0. Because the recursion passes only through matching rows, this
	 * is the files directly under pathId.
	 */
	public int countSubFiles(int serverid, int pathId) {
		return countSubsNumber(serverid, pathId, COLUMN_ISDIR+"=0");
	}
}

/*
 * Installs a manifest of asset files under a root directory from a zip archive, and later checks
 * that the installation is still complete for a given build. Each entry names a relative path, a
 * byte size and a lowercase SHA-256. Install streams only absent files, and immutable ones whose
 * contents differ, into temporary files, verifies them and swaps them in. A journal written before
 * each swap lets recover, which ready and install both call first, roll an interrupted swap back.
 * A cache of sizes and modification times lets ready skip rehashing, and prune trims an index of
 * replaced files.
 */
package me.obtebex.zh;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class NexusGameDataStore {
 private static final String INDEX=".nexus-owned-backups";
 private static final String JOURNAL=".nexus-publish-journal";
 private static final String CACHE=".nexus-verified-assets";
 /**
  * Free space required beyond the pending bytes: 128 << 20 bytes, or 128 MiB.
  */
 private static final long RESERVE=128L<<20;
 private static final int MAX_ENTRIES=32_768;
 /**
  * A mutable entry only has to exist: it is never hashed after writing, and install leaves an
  * existing mutable file in place.
  */
 static final class Entry {final String path,sha;final long size;final boolean mutable;
 Entry(String p,long s,String h,boolean m){path=p;size=s;sha=h;mutable=m;}}
 interface Source{InputStream open() throws IOException;}
 interface Progress{default void spaceRequired(long required,long available) {} void update(long done,long total);}
 interface FileOps{boolean rename(File from,File to);}
 private static final FileOps FILE_OPS=File::renameTo;
 /**
  * Confines a relative path to root. Segments are slash-separated and may not be empty, . or ..;
  * the -1 split limit keeps trailing empty segments, so "a/" fails. The canonical check also
  * catches links that lead outside, and the appended separator rejects root itself.
  */
 static File safe(File root,String path) throws IOException {
  if(path.isEmpty()||path.length()>4096||path.startsWith("/")||path.contains("\\")||path.contains(":")) throw new IOException("Invalid data path");
  for(String part:path.split("/",-1)) if(part.isEmpty()||part.equals(".")||part.equals("..")) throw new IOException("Invalid data path");
  File out=new File(root,path).getCanonicalFile(); if(!out.getPath().startsWith(root.getCanonicalPath()+File.separator)) throw new IOException("Data path escapes destination"); return out;
 }
 /**
  * Paths starting with .nexus- are reserved for metadata files and the .nexus-installing suffix
  * for temporary downloads, so no asset may use them.
  */
 static void validate(File root,List<Entry> entries) throws IOException{
  if(entries.isEmpty()||entries.size()>MAX_ENTRIES) throw new IOException("Invalid data manifest size");
  Set<String> seen=new HashSet<>();long metadata=16;for(Entry e:entries){
   safe(root,e.path); if(e.path.startsWith(".nexus-")||e.path.endsWith(".nexus-installing")||!seen.add(e.path)||e.size<0||!e.sha.matches("[0-9a-f]{64}")) throw new IOException("Invalid data manifest");
   // Upper bound on the cache file. Under writeUTF a record takes at most 3 bytes per path
   // character, plus 84 bytes for two length prefixes, 64 hash characters and two longs. Staying
   // within 8 MiB keeps the cache under the size cache() will read.
   metadata=add(metadata,e.path.length()*3L+100);
  }
  if(metadata>8L<<20) throw new IOException("Data manifest metadata is too large");
 }
 static String hash(File file)throws IOException{
  try(InputStream in=new BufferedInputStream(new FileInputStream(file))){MessageDigest d=digest();byte[] b=new byte[1<<18];int n;while((n=in.read(b))!=-1)d.update(b,0,n);return hex(d.digest());}
 }
 static MessageDigest digest(){try{return MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException e){throw new AssertionError(e);}}
 /**
  * Masking with 255 makes a byte such as -1 print as ff; 32 digest bytes yield the 64 digits the
  * manifest check expects.
  */
 static String hex(byte[] raw){StringBuilder sb=new StringBuilder();for(byte b:raw)sb.append(String.format(Locale.ROOT,"%02x",b&255));return sb.toString();}
 /**
  * A negative amount, or a sum past Long.MAX_VALUE, throws instead of wrapping; Long.MAX_VALUE - 5
  * plus 10 fails.
  */
 private static long add(long total,long amount)throws IOException{if(amount<0||total>Long.MAX_VALUE-amount)throw new IOException("Data size overflow");return total+amount;}
 private static void remove(File file)throws IOException{if(file.exists()&&!file.delete())throw new IOException("Cannot remove installer file: "+file.getName());}
 private static void mkdir(File directory)throws IOException{if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Cannot create installer directory");}
 private static boolean exact(File file,long size,String sha)throws IOException{return file.isFile()&&file.length()==size&&hash(file).equals(sha);}
 private static final class Verified{String path,sha;long size,mtime;Verified(String p,String h,long s,long m){path=p;sha=h;size=s;mtime=m;}}
 private interface Writer{void write(DataOutputStream out)throws IOException;}
 /**
  * Any oversized, unknown, malformed, duplicated or trailing content, including an unsafe path,
  * yields an empty map, which only costs rehashing every file.
  */
 private static Map<String,Verified> cache(File root)throws IOException{
  Map<String,Verified> out=new LinkedHashMap<>();File file=new File(root,CACHE); if(!file.isFile()||file.length()>8<<20)return out;
  try(DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(file)))){
   if(!in.readUTF().equals("NXVC1"))return out;int count=in.readInt();if(count<0||count>MAX_ENTRIES)return out;
   for(int index=0;index<count;index++){String path=in.readUTF(),sha=in.readUTF();long size=in.readLong(),mtime=in.readLong();safe(root,path);if(size<0||!sha.matches("[0-9a-f]{64}")||out.containsKey(path))return new LinkedHashMap<>();out.put(path,new Verified(path,sha,size,mtime));}
   if(in.read()!=-1)return new LinkedHashMap<>();
  }catch(IOException error){out.clear();}
  return out;
 }
 /**
  * Replaces a metadata file through target.tmp, which is synced to disk before any rename, so the
  * target holds either the old or the new contents.
  */
 private static void smallFile(File target,Writer writer)throws IOException{
  File temp=new File(target.getPath()+".tmp"),old=new File(target.getPath()+".old");
  try(FileOutputStream raw=new FileOutputStream(temp);DataOutputStream out=new DataOutputStream(raw)){writer.write(out);out.flush();raw.getFD().sync();}
  // renameTo may refuse to replace an existing file on some platforms. The target is then moved to
  // target.old, after clearing a stale one, and is restored if placing the new file fails.
  if(temp.renameTo(target))return;remove(old);boolean existed=target.exists();if(existed&&!target.renameTo(old))throw new IOException("Cannot preserve installer metadata");
  if(!temp.renameTo(target)){if(existed&&!old.renameTo(target))throw new IOException("Installer metadata rollback failed");throw new IOException("Cannot commit installer metadata");}remove(old);
 }
 private static void writeCache(File root,Map<String,Verified> entries)throws IOException{
  smallFile(new File(root,CACHE),out->{out.writeUTF("NXVC1");out.writeInt(entries.size());for(Verified value:entries.values()){out.writeUTF(value.path);out.writeUTF(value.sha);out.writeLong(value.size);out.writeLong(value.mtime);}});
 }
 /**
  * Returns null unless the file has the entry's size and hash and its length and modification time
  * did not change while hashing. The time read beforehand is the one recorded, so a later write
  * shows up as a mismatch.
  */
 private static Verified verify(File file,Entry e)throws IOException{
  long size=file.length(),time=file.lastModified(); if(!file.isFile()||size!=e.size||!hash(file).equals(e.sha)||file.length()!=size||file.lastModified()!=time)return null;
  return new Verified(e.path,e.sha,size,time);
 }
 static boolean ready(File root,List<Entry> entries,String build)throws IOException{return ready(root,entries,build,false);}
 /**
  * Passing true forces every immutable entry to be rehashed; either way, mutable entries are only
  * checked for presence.
  */
 static boolean ready(File root,List<Entry> entries,String build,boolean verifyMutable)throws IOException{
  // Recovery runs first, so a half-swapped asset is rolled back before the files are judged.
  validate(root,entries);recover(root);File marker=new File(root,".nexus-bundle-ready");if(!marker.isFile())return false;String saved;
  // A missing or empty marker, or one written for another build, means not ready.
  try(BufferedReader in=new BufferedReader(new FileReader(marker))){saved=in.readLine();}if(!build.equals(saved))return false;
  Map<String,Verified> old=cache(root),fresh=new LinkedHashMap<>();boolean dirty=false;
  for(Entry e:entries){
   File file=safe(root,e.path);if(!file.isFile())return false;
   // A cached record is reused only if it matches the manifest and the file's current length and
   // modification time, and that time is positive. A file that was merely touched, for example, is
   // rehashed.
   if(e.mutable)continue;Verified prior=old.get(e.path),checked=verifyMutable||prior==null||!prior.sha.equals(e.sha)||prior.size!=e.size||file.length()!=prior.size||file.lastModified()!=prior.mtime||prior.mtime<=0?verify(file,e):prior;dirty|=verifyMutable||prior==null||checked!=prior;if(checked==null)return false;fresh.put(e.path,checked);
  }
  // The cache is also rewritten when its record count differs, which drops records for unlisted or
  // mutable paths.
  if(dirty||old.size()!=fresh.size())writeCache(root,fresh);return true;
 }
 private static final class Backup{String asset,file,sha;long size,time;Backup(String a,String f,String s,long z,long t){asset=a;file=f;sha=s;size=z;time=t;}}
 private static File backupRoot(File root){return new File(root.getParentFile(),"bundle-backups");}
 /**
  * As with the cache, one bad record, unsafe path, missing .nexus-backup suffix or trailing byte
  * discards the whole list.
  */
 private static List<Backup> backups(File root)throws IOException{
  List<Backup> out=new ArrayList<>();File file=new File(root,INDEX);if(!file.isFile()||file.length()>32<<20)return out;
  try(DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(file)))){if(!in.readUTF().equals("NXBI1"))return out;int count=in.readInt();if(count<0||count>65_536)return out;for(int i=0;i<count;i++){Backup b=new Backup(in.readUTF(),in.readUTF(),in.readUTF(),in.readLong(),in.readLong());safe(root,b.asset);safe(backupRoot(root),b.file);if(!b.file.endsWith(".nexus-backup")||!b.sha.matches("[0-9a-f]{64}")||b.size<0)return new ArrayList<>();out.add(b);}if(in.read()!=-1)return new ArrayList<>();}catch(IOException error){out.clear();}
  return out;
 }
 private static void writeBackups(File root,List<Backup> backups)throws IOException{
  if(backups.size()>65_536)throw new IOException("Too many owned backup records");smallFile(new File(root,INDEX),out->{out.writeUTF("NXBI1");out.writeInt(backups.size());for(Backup b:backups){out.writeUTF(b.asset);out.writeUTF(b.file);out.writeUTF(b.sha);out.writeLong(b.size);out.writeLong(b.time);}});
 }
 // Keeps the newest intact backup of each active asset; other intact backups are deleted where possible.
 private static void prune(File root,Set<String> active)throws IOException{
  // Sorting newest first means latest.add accepts the newest intact record for each asset.
  List<Backup> backups=backups(root);List<Backup> kept=new ArrayList<>();Set<String> latest=new HashSet<>();backups.sort((a,b)->Long.compare(b.time,a.time));
  // Records whose file is missing or changed leave the index, and the file is left untouched. An
  // intact backup whose delete fails stays indexed so a later prune can try again.
  for(Backup b:backups){File file=safe(backupRoot(root),b.file);boolean valid=file.exists()&&exact(file,b.size,b.sha),first=valid&&active.contains(b.asset)&&latest.add(b.asset);if(valid&&(first||!file.delete()))kept.add(b);}writeBackups(root,kept);
 }
 // Records the asset being published and its backup so an interrupted publish can be rolled back.
 private static void journal(File root,Entry e,File backup,long size,String sha)throws IOException{
  // An empty path marks an asset that had no previous file. relativize leaves a URI outside the
  // backup root absolute, and the safe check then rejects it.
  String relative = backup == null ? "" : backupRoot(root).getCanonicalFile().toURI().relativize(backup.getCanonicalFile().toURI()).getPath();
  if(backup != null)safe(backupRoot(root), relative);
  // Writes the new asset's identity first, then the replaced file's path, hash and size, in the
  // order recover reads them.
  smallFile(new File(root,JOURNAL),out->{out.writeUTF("NXPJ1");out.writeUTF(e.path);out.writeUTF(e.sha);out.writeLong(e.size);out.writeUTF(relative);out.writeUTF(sha);out.writeLong(size);});
 }
 // Restores the previous asset from the journal left by an interrupted publish.
 private static void recover(File root)throws IOException{
  // A malformed journal throws instead of being skipped, which blocks both ready and install until
  // it is resolved.
  File journal=new File(root,JOURNAL);if(!journal.exists())return;if(!journal.isFile()||journal.length()>16_384)throw new IOException("Invalid installation recovery journal");
  String relative,backupRelative,sha,backupSha;long size,backupSize;
  try(DataInputStream in=new DataInputStream(new FileInputStream(journal))){if(!in.readUTF().equals("NXPJ1"))throw new IOException("Unknown installation recovery journal");relative=in.readUTF();sha=in.readUTF();size=in.readLong();backupRelative=in.readUTF();backupSha=in.readUTF();backupSize=in.readLong();if(in.read()!=-1)throw new IOException("Invalid recovery journal");}
  File target=safe(root,relative),temp=new File(target.getPath()+".nexus-installing");if(size<0||!sha.matches("[0-9a-f]{64}"))throw new IOException("Invalid recovery identity");
  // If the backup still exists, the old file was moved aside, so the target must be the new asset
  // or absent, and the backup moves back. Otherwise the target must still hold the old asset. A
  // file matching neither identity is kept by throwing. A swap that finished but still had its
  // journal is rolled back too.
  if(!backupRelative.isEmpty()){File backup=safe(backupRoot(root),backupRelative);if(backupSize<0||!backupSha.matches("[0-9a-f]{64}")||!backupRelative.endsWith(".nexus-backup"))throw new IOException("Invalid recovery backup");if(backup.exists()){if(!exact(backup,backupSize,backupSha))throw new IOException("Previous asset changed during recovery");if(target.exists()&&!exact(target,size,sha))throw new IOException("Preserving an unexpected user asset during recovery");remove(target);if(!backup.renameTo(target))throw new IOException("Cannot restore previous asset");}else if(!exact(target,backupSize,backupSha))throw new IOException("Previous asset is unavailable for recovery");}
  else if(target.exists()){if(!exact(target,size,sha))throw new IOException("Preserving an unexpected user asset during recovery");remove(target);}
  // The journal is removed last, so any earlier failure leaves it for the next attempt.
  remove(temp);remove(journal);
 }
 static void install(File root,File backupRoot,List<Entry> entries,String build,Source source,Progress progress) throws IOException {
  install(root,backupRoot,entries,build,source,progress,FILE_OPS);
 }
 static void install(File root,File backupRoot,List<Entry> entries,String build,Source source,Progress progress,FileOps fileOps) throws IOException{
  // backupRoot must sit inside the bundle-backups directory beside root, so paths stored relative
  // to that directory resolve back into it.
  validate(root,entries);mkdir(root);recover(root);if(!backupRoot.getCanonicalPath().startsWith(backupRoot(root).getCanonicalPath()+File.separator))throw new IOException("Invalid backup destination");
  // The cache is used here only to decide whether a replaced file gets an index record.
  Map<String,Verified> verified=cache(root);Map<String,Entry> byPath=new LinkedHashMap<>();Set<String> pending=new HashSet<>();long missing=0,total=0;
  // Every existing immutable file is hashed here; total covers the whole manifest for progress
  // reporting.
  for(Entry e:entries){byPath.put(e.path,e);total=add(total,e.size);File file=safe(root,e.path);if(!file.isFile()||!e.mutable&&!exact(file,e.size,e.sha)){pending.add(e.path);missing=add(missing,e.size);}}
  // Replaced files survive as backups, so pending bytes count in full: 500 MiB pending needs 628
  // MiB free. The callback sees both numbers before the check.
  long required=add(missing,RESERVE),available=root.getUsableSpace();progress.spaceRequired(required,available);if(available<required)throw new IOException("Insufficient storage: "+(required>>20)+" MiB required");
  Set<String> seen=new HashSet<>();byte[] buffer=new byte[1<<18];long done=0;
  if(!pending.isEmpty())try(ZipInputStream zip=new ZipInputStream(new BufferedInputStream(source.open(),1<<18))){
   for(ZipEntry zipped;(zipped=zip.getNextEntry())!=null;){
    // Each archive entry must be a listed, non-directory path seen only once; entries already
    // current are skipped but still counted for progress. A pending entry streams to its
    // .nexus-installing file, capped at the manifest size and hashed as it is written, and a bad
    // download is deleted before throwing.
    Entry e=byPath.get(zipped.getName());if(zipped.isDirectory()||e==null||!seen.add(e.path))throw new IOException("Unexpected data archive entry");File file=safe(root,e.path);if(!pending.contains(e.path)){done=add(done,e.size);progress.update(done,total);zip.closeEntry();continue;}mkdir(file.getParentFile());File temp=new File(file.getPath()+".nexus-installing");MessageDigest digest=digest();long size=0;try(FileOutputStream out=new FileOutputStream(temp)){for(int read;(read=zip.read(buffer))!=-1;){size=add(size,read);if(size>e.size)throw new IOException("Oversized data entry");out.write(buffer,0,read);digest.update(buffer,0,read);progress.update(done+size,total);}out.getFD().sync();}catch(IOException error){if(temp.exists()&&!temp.delete())error.addSuppressed(new IOException("Cannot remove partial asset"));throw error;}if(size!=e.size||!hex(digest.digest()).equals(e.sha)){remove(temp);throw new IOException("Asset checksum mismatch: "+e.path);}
    // The backup name appends the nanosecond clock and .nexus-backup to the asset path; the
    // journal is committed before either rename.
    File backup=null;long backupSize=0;String backupSha="";if(file.exists()){if(!file.isFile())throw new IOException("Preserving non-file asset destination");backupSize=file.length();backupSha=hash(file);backup=safe(backupRoot,e.path+"."+System.nanoTime()+".nexus-backup");mkdir(backup.getParentFile());}journal(root,e,backup,backupSize,backupSha);
    // Removing the journal commits the swap, and any earlier failure rolls back through recover.
    // Only an immutable file whose replaced contents match its cache record gets an index entry,
    // so other backups stay on disk unindexed and prune never deletes them.
    try{if(backup!=null&&!fileOps.rename(file,backup))throw new IOException("Cannot preserve previous asset");if(!fileOps.rename(temp,file))throw new IOException("Cannot publish asset");Verified cached=verified.get(e.path);if(backup!=null&&!e.mutable&&cached!=null&&cached.sha.equals(backupSha)&&cached.size==backupSize){String relative=backupRoot(root).getCanonicalFile().toURI().relativize(backup.getCanonicalFile().toURI()).getPath();List<Backup> list=backups(root);list.add(new Backup(e.path,relative,backupSha,backupSize,System.currentTimeMillis()));writeBackups(root,list);}remove(new File(root,JOURNAL));}catch(IOException error){try{recover(root);}catch(IOException recoveryError){error.addSuppressed(recoveryError);}throw error;}done=add(done,e.size);zip.closeEntry();
   }
   // Entries skipped as current must still appear in the archive.
   if(seen.size()!=entries.size())throw new IOException("Incomplete data archive");
  }
  // The marker that ready compares against is written only after every file is rechecked and the
  // cache is rebuilt from immutable entries. prune then trims backups to the newest intact one per
  // immutable path.
  Map<String,Verified> fresh=new LinkedHashMap<>();for(Entry e:entries){File file=safe(root,e.path);if(!file.isFile())throw new IOException("Missing final asset: "+e.path);if(!e.mutable){Verified checked=verify(file,e);if(checked==null)throw new IOException("Final asset verification failed: "+e.path);fresh.put(e.path,checked);}}writeCache(root,fresh);smallFile(new File(root,".nexus-bundle-ready"),out->out.write((build+"\n").getBytes("UTF-8")));prune(root,fresh.keySet());progress.update(total,total);
 }
}

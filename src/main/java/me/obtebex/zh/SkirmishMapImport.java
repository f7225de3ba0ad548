/*
 * Installs skirmish maps from either a single .map upload or a .zip archive into the user's Maps
 * folder. Everything is unpacked into a randomly named hidden workspace and checked for names,
 * entry count, total size and file signature. Each map and its companion files are then regrouped
 * into their own folder under prepared before being renamed into Maps. The workspace is deleted
 * afterwards whether or not installation succeeded, and the method is synchronized so imports
 * through this class run one at a time.
 */
package me.obtebex.zh;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SkirmishMapImport {
  /**
   * Total uncompressed bytes allowed per import, 256 MiB, shared by all archive entries including
   * skipped ones.
   */
  private static final long LIMIT = 256L * 1024 * 1024;

  /**
   * Its message is a short tag such as map_invalid rather than prose, and it can be told apart
   * from plain I/O errors by type.
   */
  static final class Failure extends IOException {
    Failure(String tag) { super(tag); }
  }

  /**
   * Rejects names that are empty, start or end with a dot, carry surrounding whitespace, or
   * contain control characters or any of \ / : * ? " < > |.
   */
  private static void validName(String name) throws Failure {
    if (name.isEmpty() || name.startsWith(".") || name.endsWith(".")
        || !name.equals(name.trim()) || name.matches(".*[\\x00-\\x1F\\\\/:*?\"<>|].*"))
      throw new Failure("map_invalid");
  }

  /**
   * Returns the byte count and refuses to overwrite an existing file. For example, with remaining
   * 100 and 64-byte reads, the second read brings copied to 128 and throws map_large before
   * writing it.
   */
  private static long copy(
          InputStream input, File output, long remaining) throws IOException {
    if (!output.createNewFile())
      throw new Failure("map_invalid");
    byte[] buffer = new byte[1 << 16];
    long copied = 0;
    int n;
    try (OutputStream out = new BufferedOutputStream(
        new FileOutputStream(output))) {
      while ((n = input.read(buffer)) != -1) {
        copied += n;
        if (copied > remaining)
          throw new Failure("map_large");
        out.write(buffer, 0, n);
      }
    }
    return copied;
  }

  private static void directory(File directory) throws IOException {
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("mkdir");
  }

  /**
   * Recursive delete that ignores failures; on a plain file listFiles gives null, so the file
   * itself is simply deleted.
   */
  private static void cleanup(File directory) {
    File[] children = directory.listFiles();
    if (children != null)
      for (File child : children)
        cleanup(child);
    directory.delete();
  }

  static synchronized String install(
          File userDirectory, String source, InputStream input)
          throws IOException {
    File workspace = new File(userDirectory, ".import-map-" + UUID.randomUUID());
    directory(workspace);
    try {
      File contents = new File(workspace, "contents");
      directory(contents);
      List<File> mapFiles = new ArrayList<>();
      String lower = source.toLowerCase(Locale.ROOT);
      if (lower.endsWith(".zip")) {
        long remaining = LIMIT;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(input))) {
          for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // More than 2048 entries, skipped ones included, aborts the import.
            if (++entries > 2048)
              throw new Failure("map_large");
            // Backslashes are normalized so Windows-built archives split the same way, and a
            // directory's trailing slash is dropped so it does not leave an empty last component.
            String path = entry.getName().replace('\\', '/');
            if (entry.isDirectory() && path.endsWith("/"))
              path = path.substring(0, path.length() - 1);
            // The -1 limit keeps empty components, so "a//b" or a leading "/" is rejected below
            // instead of being silently collapsed.
            String[] components = path.split("/", -1);
            if (components.length > 24)
              throw new Failure("map_invalid");
            for (String component : components)
              if (component.isEmpty() || component.equals(".")
                  || component.equals(".."))
                throw new Failure("map_invalid");
            if (components[0].equals("__MACOSX")
                || components[components.length - 1].startsWith(".")) {
              // Skipped entries still count against the size limit.
              byte[] ignored = new byte[8192];
              // Stops reading as soon as the budget goes negative, so an oversized skipped entry
              // is not drained to its end.
              for (int n;
                   (n = zip.read(ignored)) != -1 && (remaining -= n) >= 0;)
                ;
              if (remaining < 0)
                throw new Failure("map_large");
              continue;
            }
            for (String component : components)
              validName(component);
            File target = new File(contents, path);
            if (entry.isDirectory()) {
              directory(target);
            } else {
              directory(target.getParentFile());
              // The budget spans all entries: after a 200 MiB entry, the next file may hold at
              // most 56 MiB.
              remaining -= copy(zip, target, remaining);
              if (target.getName().toLowerCase(Locale.ROOT).endsWith(".map"))
                mapFiles.add(target);
            }
          }
        }
      } else if (lower.endsWith(".map")) {
        // A lone upload must be a bare file name with no path.
        validName(source);
        File target = new File(contents, source);
        copy(input, target, LIMIT);
        mapFiles.add(target);
      }
      // Other extensions and archives with no .map file end here.
      if (mapFiles.isEmpty())
        throw new Failure("map_invalid");
      File maps = new File(userDirectory, "Maps");
      directory(maps);
      String[] existingNames = maps.list();
      if (existingNames == null)
        throw new IOException("maps");
      // Case-insensitive sets make "Alpha" and "alpha" the same map name.
      Set<String> existing = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      Collections.addAll(existing, existingNames);
      Map<File, Map<String, File>> byFolder = new LinkedHashMap<>();
      File prepared = new File(workspace, "prepared");
      directory(prepared);
      Set<String> requested = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      for (File file : mapFiles) {
        String mapName = file.getName().substring(0, file.getName().length() - 4);
        validName(mapName);
        // Two maps with one name in different archive folders are rejected.
        if (!requested.add(mapName))
          throw new Failure("map_invalid");
        try (DataInputStream headerInput = new DataInputStream(
            new FileInputStream(file))) {
          // Files shorter than 8 bytes are rejected even though only the first 4 bytes are
          // compared.
          if (file.length() < 8)
            throw new Failure("map_invalid");
          // Accepted map file signatures.
          int magic = headerInput.readInt();
          if (magic != 0x436B4D70 && magic != 0x45415200)
            throw new Failure("map_invalid");
        }
        File destination = new File(prepared, mapName);
        directory(destination);
        // Records, per source folder, each map name and its staged folder, so that companion files
        // can be routed by name below.
        byFolder.computeIfAbsent(file.getParentFile(),
            unused -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER))
            .put(mapName, destination);
        if (!file.renameTo(new File(destination, mapName + ".map")))
          throw new IOException("stage map");
      }
      // Deepest folders first, so parents are emptied after their children.
      List<File> directories = new ArrayList<>(byFolder.keySet());
      directories.sort((left, right) ->
          Integer.compare(right.getPath().length(), left.getPath().length()));
      for (File directory : directories) {
        Map<String, File> companions = byFolder.get(directory);
        File[] children = directory.listFiles();
        if (children == null)
          throw new IOException("map folder");
        for (File child : children) {
          String name = child.getName();
          int dot = name.lastIndexOf('.');
          String base = dot < 0 ? name : name.substring(0, dot);
          // A folder with one map sends every remaining child to that map. With several maps, a
          // child goes only to the map named by its text before the last dot, matched
          // case-insensitively, so Alpha.tga goes to Alpha.
          File destination =
              companions.size() == 1 ? companions.values().iterator().next()
                                     : companions.get(base);
          // Unmatched .txt or .md files are left behind; any other unmatched child aborts with
          // map_multiple.
          if (destination == null) {
            if (!child.isFile()
                || !(name.toLowerCase(Locale.ROOT).endsWith(".txt")
                     || name.toLowerCase(Locale.ROOT).endsWith(".md")))
              throw new Failure("map_multiple");
          } else if (!child.renameTo(new File(destination, name))) {
            throw new IOException("stage companion");
          }
        }
        // The contents folder is kept; other folders are removed only if now empty, since a
        // leftover readme makes the delete fail.
        if (!directory.equals(contents))
          directory.delete();
      }
      List<String> installed = new ArrayList<>();
      // Names already in Maps are skipped rather than overwritten, and maps are published in
      // case-insensitive alphabetical order.
      for (String mapName : requested) {
        if (existing.contains(mapName))
          continue;
        if (!new File(prepared, mapName).renameTo(new File(maps, mapName)))
          throw new IOException("publish");
        installed.add(mapName);
      }
      // This fails only when every map in the upload was already present.
      if (installed.isEmpty())
        throw new Failure("map_exists");
      // Joins the installed names, for example "Alpha, Beta".
      StringBuilder names = new StringBuilder();
      for (String name : installed) {
        if (names.length() > 0)
          names.append(", ");
        names.append(name);
      }
      return names.toString();
    } finally {
      // Published folders were renamed out of the workspace beforehand, so only leftovers are
      // removed here.
      cleanup(workspace);
    }
  }
}

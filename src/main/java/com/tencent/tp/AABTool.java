/*
 * Converts between an Android App Bundle and a reduced APK in two passes. extract first reads a
 * split-APK archive, where parseApks fills tsbFile and the cached base manifest and resources
 * bytes. It then writes into a new zip the bundle's dex files, the header bytes of selected asset
 * bundles, a list of those bundles, native libraries, managed assemblies and the cached data.
 * patch goes the other way: it copies those parts from a reduced APK back under base/, joins each
 * listed bundle's new header to its original body, copies every other bundle entry except
 * META-INF, and may rewrite base/assets.pb in the finished file.
 */
package com.tencent.tp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AABTool {
  
  private String bundletoolPath;
  private String keystorePath;
  private String keystorePass;
  private String keyAlias;
  private String keyPass;

  /**
   * Rebuilt by every parseApks call and set to null when parsing throws; getTsb returns null until
   * then, which makes extract stop.
   */
  private TsbFile tsbFile = null;

  /**
   * Filled only from the first matching entry of an APK whose name contains base-master, and never
   * reset, so a second extract on the same instance keeps the bytes from the first archive.
   */
  private byte[] baseManifestData = null;
  private byte[] baseResourcesData = null;

  /**
   * Writes one line per bundle path with its base/ or /base/ prefix removed, e.g.
   * base/assets/aa/x.bundle becomes assets/aa/x.bundle; paths with neither prefix are left out. An
   * empty list writes no entry at all, and getAssetBundleList then returns an empty list. Any
   * write failure ends the process with status -1 rather than returning.
   */
  private static void WriteAssetBundleList(List<String> assetBundleList, ZipOutputStream miniAppZip) {
    if (assetBundleList.size() == 0) {
      return;
    }

    try {
      ZipEntry entry = new ZipEntry("assets/__assetbundle.enclist");
      miniAppZip.putNextEntry(entry);
      for (String assetBundle : assetBundleList) {
        if (assetBundle.startsWith("base/"))  {
          miniAppZip.write((assetBundle.substring("base/".length()) + "\n").getBytes());
        } else if(assetBundle.startsWith("/base/")) {
          miniAppZip.write((assetBundle.substring("/base/".length()) + "\n").getBytes());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }

  /**
   * Prints a message and returns false on null arguments, a missing file, or a null result from
   * any of the three apks getters; a null unityFSFilter throws inside the try and is also reported
   * as false. parseApks has to run before those getters because they only return fields it fills.
   * A false return after the output stream is opened leaves the partly written mini APK on disk.
   */
  public boolean extract(String aab, String miniApk, String apks, String unityFSFilter) {
    if (aab == null || miniApk == null || apks == null) {
      System.err.println("arguments error!");
      return false;
    }
    if (!new File(aab).exists()) {
      System.err.println(aab + "not exists");
      return false;
    }
    if (!new File(apks).exists()) {
      System.err.println(apks + "not exists");
      return false;
    }

    try (ZipFile aabFile = new ZipFile(aab)) {
      try(ZipOutputStream miniAppZip = new ZipOutputStream(new FileOutputStream(miniApk))) {

        parseApks(apks);
        byte[] tsbData = getTsb(apks);
        if (tsbData == null) {
          System.err.println("get tsbdata failed!");
          return false;
        }

        byte[] manifestData = getBaseManifest(apks);
        if (manifestData == null) {
          System.err.println("get manifestData failed!");
          return false;
        }

        byte[] resourcesData = getBaseResources(apks);
        if (resourcesData == null) {
          System.err.println("get resourcesData failed!");
          return false;
        }

        List<String> dexEntrys = GetDexEntrys(aabFile);
        for (String s : dexEntrys) {
          if (s == null) continue;
          // Dex entries keep only their file name, so base/dex/classes2.dex is stored as
          // classes2.dex at the zip root, the form GetDexEntrys accepts again in patch.
          zipItemCopy(aabFile, miniAppZip, s, new File(s).getName());
        }
        List<String> assetsBundles = GetAssetBundleEntrys(aabFile, unityFSFilter);
        // Only the header bytes of each matched bundle go into the mini APK, under the path with
        // base/ removed; patch later reattaches the body from the original bundle.
        for (String assetsBundle : assetsBundles) {
          if (assetsBundle.startsWith("base/")) {
            assetBundleHeaderCopy(aabFile, miniAppZip, assetsBundle, assetsBundle.substring("base/".length()));
          } else if (assetsBundle.startsWith("/base/")) {
            assetBundleHeaderCopy(aabFile, miniAppZip, assetsBundle, assetsBundle.substring("/base/".length()));
          }
        }

        WriteAssetBundleList(assetsBundles, miniAppZip);

        // An empty exclude list makes the two zipDirCopy calls below copy every file under each
        // prefix.
        List<String> excludeDirs = new ArrayList<>();
        // The protobuf manifest gets its own name so patch can copy it back to
        // base/manifest/AndroidManifest.xml, while the manifest cached from the base-master APK is
        // written below as AndroidManifest.xml.
        zipItemCopy(aabFile, miniAppZip, "base/manifest/AndroidManifest.xml", "AndroidManifest.xml.protobuf");
        zipDirCopy(aabFile, miniAppZip, "base/lib/", "lib/", excludeDirs);
        zipDirCopy(aabFile, miniAppZip, "base/assets/bin/Data/Managed/", "assets/bin/Data/Managed/", excludeDirs);

        //add resources.arsc & AndroidManifest.xml
        miniAppZip.putNextEntry(new ZipEntry("resources.arsc"));
        miniAppZip.write(resourcesData, 0, resourcesData.length);
        miniAppZip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        miniAppZip.write(manifestData, 0, manifestData.length);

        //add tpinfo.txb
        miniAppZip.putNextEntry(new ZipEntry("assets/__tpinfo.txb"));
        // These bytes come from the TsbFile that parseApks built from the ApkInfo of each parsed
        // APK.
        miniAppZip.write(tsbData, 0, tsbData.length);

      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Returns false on null arguments, a missing input, an exception, or a failed fixAabIfNeed.
   * Entries from the mini APK are written first, so the later loop over the original bundle must
   * skip every name already written; isRewrite and the META-INF test decide that, since a name
   * written twice would throw ZipException.
   */
  public boolean patch(String aab, String miniApk, String outputAab) {
    if (aab == null || miniApk == null || outputAab == null) {
      System.err.println("arguments error!");
      return false;
    }
    if (!new File(aab).exists()) {
      System.err.println(aab + "not exists");
      return false;
    }
    if (!new File(miniApk).exists()) {
      System.err.println(miniApk + "not exists");
      return false;
    }
    try (ZipOutputStream outputAabZip  = new ZipOutputStream(new FileOutputStream(outputAab))) {
      try (ZipFile aabFile = new ZipFile(aab)) {
        try (ZipFile miniApkFile = new ZipFile(miniApk)) {
          // The list holds each bundle path from assets/__assetbundle.enclist plus that list entry
          // itself, so the zipDirCopy calls below skip the bundles already written by
          // assetBundleMerge and drop the list file.
          List<String> assetBundleList = getAssetBundleList(miniApkFile);

          List<String> dexEntrys = GetDexEntrys(miniApkFile);
          for (String s : dexEntrys) {
            // Mini APK dex files sit at the root, e.g. classes2.dex, and move to
            // base/dex/classes2.dex.
            zipItemCopy(miniApkFile, outputAabZip, s, "base/dex/" + s);
          }
          for (String assetBundle : assetBundleList) {
            // Each bundle gets the mini APK's header followed by the original body, e.g.
            // assets/aa/x.bundle is merged with base/assets/aa/x.bundle.
            assetBundleMerge(aabFile, miniApkFile, outputAabZip, assetBundle, "base/" + assetBundle);
          }
          zipItemCopy(miniApkFile, outputAabZip, "AndroidManifest.xml.protobuf", "base/manifest/AndroidManifest.xml");
          zipDirCopy(miniApkFile, outputAabZip, "lib/", "base/lib/", assetBundleList);
          zipDirCopy(miniApkFile, outputAabZip, "assets/", "base/assets/", assetBundleList);

          // Copies each remaining original entry byte for byte into a fresh ZipEntry; signature
          // files under META-INF are dropped in any letter case.
          byte[] buffer = new byte[4096];
          Enumeration<? extends ZipEntry> zipEntrys = aabFile.entries();
          while (zipEntrys.hasMoreElements()) {
            ZipEntry zipEntry = zipEntrys.nextElement();
            String name = zipEntry.getName();
            if (isRewrite(name, assetBundleList) || name.toLowerCase().startsWith("meta-inf")) {
              continue;
            }
            outputAabZip.putNextEntry(new ZipEntry(name));
            try (InputStream inputStream = aabFile.getInputStream(zipEntry)) {
              int len;
              while ((len = inputStream.read(buffer)) > 0) {
                outputAabZip.write(buffer, 0, len);
              }
            }
          }
          // The zip must be finished before fixAabIfNeed reopens this path as a ZipFile, since the
          // central directory is only written on close; the later close from try-with-resources
          // has no further effect.
          outputAabZip.close();
          if (!fixAabIfNeed(outputAab)) {
            return false;
          }
        }
      } 
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Returns an empty list when the mini APK has no assets/__assetbundle.enclist entry. Blank lines
   * are skipped, the list's own name is appended last, and read errors become a RuntimeException.
   */
  private static List<String> getAssetBundleList(ZipFile miniApkFile) {
    List<String> assetBundleList = new ArrayList<String>();
    try {
      ZipEntry zipEntry = miniApkFile.getEntry("assets/__assetbundle.enclist");
      if (zipEntry == null) {
        return assetBundleList;
      }

      InputStream inputStream = miniApkFile.getInputStream(zipEntry);

      if (inputStream == null) {
        return assetBundleList;
      }
      BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
      while (br.ready()) {
        String str = br.readLine();
        if (!"".equals(str)) {
          assetBundleList.add(str);
        }
      }
      assetBundleList.add("assets/__assetbundle.enclist");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return assetBundleList;
  }

  /**
   * Returns false at the first entry under dir that has at most three slash-separated parts,
   * ignoring names ending in .tsb, .p.sin or inf.dat. For example, base/assets/a.bin splits into
   * three parts and returns false, while base/assets/x/a.bin splits into four and is passed over.
   * True therefore means no such shallow file exists, which includes the case of no entries under
   * dir.
   */
  private boolean isAssetPbNeedFix(ZipFile aabFile, String dir) {
    Enumeration<? extends ZipEntry> zipEntrys = aabFile.entries();
    while (zipEntrys.hasMoreElements()) {
      ZipEntry zipEntry = zipEntrys.nextElement();
      String name = zipEntry.getName();
      if (name.endsWith(".tsb") || name.endsWith(".p.sin") || name.endsWith("inf.dat")) {
        continue;
      }
      if (name.startsWith(dir)) {
        if (name.split("/").length > 3) {
          continue;
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Prefix match against each filter; empty strings match nothing, so an empty or all-separator
   * filter selects no bundles.
   */
  boolean isInUnityFSFilter(String assetsBundle, String[] unityFSFilter) {
    for (String prefix: unityFSFilter) {
      if (prefix.equals("")) {
        continue;
      }
      if (assetsBundle.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The filter string holds prefixes joined by |||, e.g. base/assets/aa|||base/assets/bb. A file
   * counts as a bundle only when AssetBundleReader reports a non-zero header length; an entry that
   * throws while being read is printed and skipped rather than ending the scan.
   */
  List<String> GetAssetBundleEntrys(ZipFile aabFile, String unityFSFilter) {
    String[] filters = unityFSFilter.split("\\|\\|\\|");

    List<String> assetBundles = new ArrayList<>();
    Enumeration<? extends ZipEntry> zipEntrys = aabFile.entries();
    while (zipEntrys.hasMoreElements()) {
      ZipEntry entry = zipEntrys.nextElement();
      String name = entry.getName();
      if (entry.isDirectory()) continue;
      if (!isInUnityFSFilter(name, filters)) continue;
      try (InputStream inputStream = aabFile.getInputStream(entry)) {
        AssetBundleReader assetBundleReader = new AssetBundleReader(inputStream);
        if (assetBundleReader.getHeaderLen() != 0) {
          assetBundles.add(name);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return assetBundles;
  }

  /**
   * Appends to base/assets.pb under rootPath and never truncates it, creating the file if it is
   * absent. With fixData of length 6, the second char is 0x04 + 6 = 0x0a and the fourth is 6,
   * giving 4 + 6 + 2 = 12 chars. Errors are printed and not reported to the caller.
   */
  private void fixAssetPb(String rootPath) {
    String assetPbFilePath = rootPath + File.separator + "base" + File.separator + "assets.pb";

    FileOutputStream fos = null;
    final String fixData = "assets";
    String fixDataFmt = String.format("%c%c%c%c%s%c%c", 0x0a, 0x04 + fixData.length(), 0x0a, fixData.length(), fixData, 0x12, 0x00);
    try {
      fos = new FileOutputStream(assetPbFilePath, true);
      byte[] bytes = fixDataFmt.getBytes();
      for (int i = 0; i < bytes.length; i++) {
        fos.write(bytes[i]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        fos.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Depth-first list of every regular file under parentPath; directories only contribute their
   * contents, so empty directories yield nothing, and order follows listFiles.
   */
  private List<File> listChildFiles(File parentPath) {
    List<File> fileList = new ArrayList<File>();
    File[] files = parentPath.listFiles();
    for (File file : files) {
      if (file.isFile()) {
        fileList.add(file);
      } else {
        fileList.addAll(listChildFiles(file));
      }
    }
    return fileList;
  }

  /**
   * Zips every file under src with entry names relative to src. For src /tmp/x, index is 6, so
   * /tmp/x/base/assets.pb becomes base/assets.pb after skipping the separator at index 6.
   * Backslashes become forward slashes, names are encoded as GBK, and no directory entries are
   * written. Returns false on an IOException.
   */
  private boolean doZipFile(String src, String dst) {
    ZipOutputStream aabZipOs = null;
    FileOutputStream fos = null;
    File output = new File(dst);
    output.getAbsoluteFile().getParentFile().mkdirs();

    byte[] buffer = new byte[4096];
    int index = new File(src).getAbsolutePath().length();

    try {
      List<File> fileList = listChildFiles(new File(src));
      fos = new FileOutputStream(output);
      aabZipOs = new ZipOutputStream(fos, Charset.forName("GBK"));
      for (File file : fileList) {
        String fileName = file.getAbsolutePath().substring(index + 1).replace("\\", "/");//zip entry
        ZipEntry ze = new ZipEntry(fileName);
        aabZipOs.putNextEntry(ze);
        FileInputStream fio = new FileInputStream(file.getAbsolutePath());
        int len;
        while ((len = fio.read(buffer)) > 0) {
          aabZipOs.write(buffer, 0, len);
        }
        fio.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        aabZipOs.close();
      } catch (Exception e) {
      }
      try {
        fos.close();
      } catch (Exception e) {
      }
    }
    return true;
  }

  /**
   * Extracts every entry of aabPath below dstPath, reading names as GBK to match doZipFile. Each
   * entry's canonical path must equal the target's canonical path or sit beneath it; otherwise an
   * IOException is thrown and the method returns false. Parent directories are created before each
   * file is written.
   */
  private boolean doUnZipFile(String aabPath, String dstPath) {
    File file = new File(dstPath);
    ZipInputStream aabStream = null;
    dstPath = file.getAbsolutePath();
    if (!file.exists()) {
      file.mkdir();
    }

    byte[] buffer = new byte[4096];

    try {
      aabStream = new ZipInputStream(new FileInputStream(aabPath), Charset.forName("GBK"));
      String canonicalDst = file.getCanonicalPath();
      ZipEntry entry = null;
      while ((entry = aabStream.getNextEntry()) != null) {
        String fileName = entry.getName();
        String fullPath = dstPath + File.separator + fileName;
        String canonicalFull = new File(fullPath).getCanonicalPath();
        if (!canonicalFull.equals(canonicalDst) && !canonicalFull.startsWith(canonicalDst + File.separator)) {
          throw new IOException("zip entry outside of target dir: " + fileName);
        }
        if (entry.isDirectory()) {
          new File(fullPath).mkdirs();
        } else {
          File fdir = new File(fullPath).getParentFile();
          fdir.mkdirs();
          FileOutputStream fos = new FileOutputStream(fullPath);
          int len;
          while ((len = aabStream.read(buffer)) > 0) {
            fos.write(buffer, 0, len);
          }
          fos.close();
        }
      }
    } catch (IOException e1) {
      e1.printStackTrace();
      return false;
    } finally {
      try {
        aabStream.close();
      } catch (IOException e) {
        return false;
      }
    }
    return true;
  }

  /**
   * Files.copy without options throws FileAlreadyExistsException when dest exists, so the old file
   * is deleted first.
   */
  private static void copyFileUsingJava7Files(File source, File dest) throws IOException {
    if (dest.exists()) {
      dest.delete();
    }
    Files.copy(source.toPath(), dest.toPath());
  }

  /**
   * Deletes a file or a directory tree depth first; listFiles returns null for a missing path or a
   * read error, and then only a single delete is attempted.
   */
  private void deleteDir(String path) {
    File dir = new File(path);
    if (dir.isFile()) {
      dir.delete();
    } else {
      File[] files = dir.listFiles();
      if (files == null) {
        dir.delete();
      } else {
        for (int i = 0; i < files.length; i++) {
          deleteDir(files[i].getAbsolutePath());
        }
        dir.delete();
      }
    }
  }

  /**
   * Rewrites the bundle only when isAssetPbNeedFix finds no shallow file under base/assets/. The
   * ZipFile is closed first because the same path is overwritten. The steps are: unzip into a temp
   * directory beside the bundle, append to base/assets.pb, zip into aab + .tmp, copy that over
   * aab, then delete the temp directory and the .tmp file. A failed unzip or zip returns false and
   * leaves those temporary paths in place.
   */
  private boolean fixAabIfNeed(String aab) {
    ZipFile aabFile = null;
    try {
      aabFile = new ZipFile(aab);
      boolean needFix = isAssetPbNeedFix(aabFile, "base/assets/");
      aabFile.close();
      if (needFix) {
        String tempPath = Files.createTempDirectory(new File(aab).getAbsoluteFile().getParentFile().toPath(), "tmp").toString();
        if (!doUnZipFile(aab, tempPath)) {
          return false;
        }
        
        fixAssetPb(tempPath);

        String tempAabPath = aab + ".tmp";
        if (!doZipFile(tempPath, tempAabPath)) {
          return false;
        }
        copyFileUsingJava7Files(new File(tempAabPath), new File(aab));
        deleteDir(tempPath);
        new File(tempAabPath).delete();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Matches dex files at the zip root, as in a mini APK, and under base/dex/, as in a bundle; the
   * name must start with classes and end with .dex.
   */
  List<String> GetDexEntrys(ZipFile aabFile) {
    //base/dex/classes11.dex
    List<String> dexEntrys = new ArrayList<>();
    Enumeration<? extends ZipEntry> zipEntrys = aabFile.entries();
    while (zipEntrys.hasMoreElements()) {
      ZipEntry zipEntry = zipEntrys.nextElement();
      String name = zipEntry.getName();
      if (!name.startsWith("classes") && !name.startsWith("base/dex/classes")) {
        continue;
      }
      if (name.endsWith(".dex")) {
        dexEntrys.add(name);
      }
    }
    return dexEntrys;
  }

  /**
   * Mirrors what patch already wrote from the mini APK: dex files, the manifest, native libraries,
   * managed assemblies and listed bundles. A bundle name is compared after removing base/ or
   * /base/, so base/assets/aa/x.bundle matches assets/aa/x.bundle in the list.
   */
  private boolean isRewrite(String entryName, List<String> assetBundleList) {
    if ((entryName.startsWith("classes") || entryName.startsWith("base/dex/classes")) && entryName.endsWith(".dex")) {
      return true;
    } else if (entryName.equals("base/manifest/AndroidManifest.xml")) {
      return true;
    } else if (entryName.startsWith("base/lib/")) {
      return true;
    } else if (entryName.startsWith("base/assets/bin/Data/Managed")) {
      return true;
    } else if (entryName.startsWith("base/")) {
      if (assetBundleList.contains(entryName.substring("base/".length()))) {
        return true;
      }
    } else if (entryName.startsWith("/base/")) {
      if (assetBundleList.contains(entryName.substring("/base/".length()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Opens the entry twice. AssetBundleReader consumes one stream to find the header length, and
   * the second stream, still at offset 0, supplies exactly that many bytes. A zero length writes
   * nothing and returns false; an entry shorter than that length makes readFully throw
   * EOFException, which is reported as false.
   */
  private boolean assetBundleHeaderCopy(ZipFile fromAab, ZipOutputStream toAab, String fromEntryName, String toEntry) {
    ZipEntry fromEntry = fromAab.getEntry(fromEntryName);
    if (fromEntry == null) {
      System.err.println("copy zipitem " + fromEntryName + "failed!");
      return false;
    }
    try (InputStream inputStream = fromAab.getInputStream(fromEntry);
        DataInputStream headerStream = new DataInputStream(fromAab.getInputStream(fromEntry))) {
      AssetBundleReader assetBundleReader = new AssetBundleReader(inputStream);

      int len = assetBundleReader.getHeaderLen();
      if (len == 0) {
        return false;
      }
      byte[] buf = new byte[len];

      ZipEntry toAppendEntry = new ZipEntry(toEntry);
      toAab.putNextEntry(toAppendEntry);
      headerStream.readFully(buf);
      toAab.write(buf, 0, len);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Writes the whole mini APK entry, which holds the new header, then the original bundle minus
   * its old header. For example, a 10000-byte bundle with a 200-byte header and a 220-byte new
   * header yields 220 + 9800 = 10020 bytes. The original is opened twice because AssetBundleReader
   * consumes one stream and the body must be read from offset 0. The output entry is opened before
   * the header length is known, so a zero length leaves it holding only the new header.
   */
  private boolean assetBundleMerge(ZipFile aabFile, ZipFile pureweiFile, ZipOutputStream pureweiZipOs, String pureweiEntry, String aabEntry) {
    ZipEntry pureweiZipEntry = pureweiFile.getEntry(pureweiEntry);
    if (pureweiZipEntry == null) {
      System.err.println("copy zipitem from mini apk " + pureweiEntry + "failed!");
      return false;
    }

    ZipEntry aabZipEntry = aabFile.getEntry(aabEntry);
    if (aabZipEntry == null) {
      System.err.println("copy zipitem from orig aab " + aabEntry + "failed!");
      return false;
    }

    try (InputStream newHeaderStream = pureweiFile.getInputStream(pureweiZipEntry);
        InputStream origHeaderStream = aabFile.getInputStream(aabZipEntry);
        InputStream origBundleStream = aabFile.getInputStream(aabZipEntry)) {
      byte[] buf = new byte[4096];
      int len = 0;
      pureweiZipOs.putNextEntry(new ZipEntry(aabEntry));
      while ((len = newHeaderStream.read(buf)) > 0) {
        pureweiZipOs.write(buf, 0, len);
      }

      AssetBundleReader assetBundleReader = new AssetBundleReader(origHeaderStream);
      int headerLen = assetBundleReader.getHeaderLen();
      if (headerLen == 0) {
        return false;
      }
      byte[] origHeader = new byte[headerLen];

      // skip the original header, append the remaining body
      new DataInputStream(origBundleStream).readFully(origHeader);
      while ((len = origBundleStream.read(buf)) > 0) {
        pureweiZipOs.write(buf, 0, len);
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Streams one entry into a new entry named toEntry; a missing source prints a message and
   * returns false without writing anything.
   */
  private boolean zipItemCopy(ZipFile fromAab, ZipOutputStream toAab, String fromEntryName, String toEntry) {
    ZipEntry fromEntry = fromAab.getEntry(fromEntryName);
    if (fromEntry == null) {
      System.err.println("copy zipitem " + fromEntryName + "failed!");
      return false;
    }
    try {
      try(InputStream inputStream = fromAab.getInputStream(fromEntry)) {
        byte[] buf = new byte[4096];
        int len = 0;
        ZipEntry toAppendEntry = new ZipEntry(toEntry);
        toAab.putNextEntry(toAppendEntry);
        while ((len = inputStream.read(buf)) > 0) {
          toAab.write(buf, 0, len);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Copies each file whose full name starts with entryDir and replaces that prefix with zipDir, so
   * base/lib/arm64-v8a/libx.so becomes lib/arm64-v8a/libx.so. Names ending in / are directory
   * entries and are skipped. excludeList is compared with the full source name, and the method
   * always returns true.
   */
  private boolean zipDirCopy(ZipFile aabFile, ZipOutputStream miniAppZip, String entryDir, String zipDir, List<String> excludeList) {
    Enumeration<? extends ZipEntry> ens = aabFile.entries();
    while(ens.hasMoreElements()) {
      ZipEntry entry = ens.nextElement();

      String name = entry.getName();

      if (name.endsWith("/")) continue;

      if (name.startsWith(entryDir)) {
        if(excludeList.contains(name)) {
          continue;
        }
        String to = zipDir + name.substring(entryDir.length());
        zipItemCopy(aabFile, miniAppZip, name, to);
      }
    }
    return true;
  }

  /**
   * Starts a fresh TsbFile, then parses each .apk entry of the archive and adds the result. An APK
   * that fails to parse is left out, while an exception here discards the whole TsbFile.
   */
  private void parseApks(String apksPath) {
    tsbFile = new TsbFile();

    try (ZipFile apksFile = new ZipFile(apksPath)) {
      Enumeration<? extends ZipEntry> entrys = apksFile.entries();
      while (entrys.hasMoreElements()) {
        ZipEntry zipEntry = entrys.nextElement();
        if (!zipEntry.getName().endsWith(".apk")) {
          continue;
        }
        InputStream inputStream = apksFile.getInputStream(zipEntry);
        ApkInfo apkInfo = parseApk(zipEntry.getName(), inputStream);
        inputStream.close();
        if (apkInfo != null) {
          tsbFile.addApkInfo(apkInfo);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      tsbFile = null;
    }
  }

  /**
   * The parameter is unused here and in the two getters below; each returns state left by
   * parseApks.
   */
  private byte[]  getTsb(String apksPath) {
    if(tsbFile != null){
      return tsbFile.getData();
    }
    return null;
  }

  private byte[]  getBaseManifest(String apksPath) {
    return baseManifestData;
  }

  private byte[] getBaseResources(String apksPath) {
    return baseResourcesData;
  }

  /**
   * Reads until -1; on a ZipInputStream that is the end of the current entry, so only that entry's
   * bytes are returned.
   */
  private byte[] readAllData(InputStream inputStream) throws IOException {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int len = 0;
    while ((len = inputStream.read(buf)) != -1) {
      stream.write(buf, 0, len);
    }
    return stream.toByteArray();
  }

  /**
   * The ApkInfo is named after the last path segment of apkName. Only an APK whose name contains
   * base-master can supply the cached manifest and resources, and only while those fields are
   * still null. Every entry that is not a directory, not under META-INF and not a .tsb file is
   * recorded with its CRC, size and name.
   */
  private ApkInfo parseApk(String apkName, InputStream inputStream) {
    File apkFile = new File(apkName);
    ApkInfo apkInfo = new ApkInfo(apkFile.getName());

    try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
      try (BufferedReader bfReader = new BufferedReader(new InputStreamReader(zipInputStream))) {
        boolean isBaseApk = false;
        if (apkName.contains("base-master")) {
          isBaseApk = true;
        }
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
          String name = zipEntry.getName();

          if(isBaseApk){
            if(name.equals("AndroidManifest.xml")){
              if(baseManifestData == null){
                // readAllData consumes the rest of this entry; the checks below still record it as
                // a file.
                baseManifestData = readAllData(zipInputStream);
              }
            }
            if(name.equals("resources.arsc")){
              if(baseResourcesData == null){
                baseResourcesData = readAllData(zipInputStream);
              }
            }
          }

          // For a META-INF .sf entry, each line containing Digest-Manifest sets the id to its
          // second space-separated token, e.g. SHA-256-Digest-Manifest: abc= gives abc=. The
          // reader wraps the same ZipInputStream, so it reads the current entry's text.
          if (name.toLowerCase().startsWith("meta-inf") && name.toLowerCase().endsWith(".sf")) {
            String str = null;
            while ((str = bfReader.readLine()) != null) {
              if (str.contains("Digest-Manifest")) {
                apkInfo.setId(str.split(" ")[1].trim());
              }
            }
          }
          if (name.endsWith("/") || name.toLowerCase().startsWith("meta-inf") || name.toLowerCase().endsWith(".tsb")) {
            continue;
          }
          FileInfo fileInfo = new FileInfo(zipEntry.getCrc(), zipEntry.getSize(), name);
          apkInfo.addFileInfo(fileInfo);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return apkInfo;
  }
}

package com.tencent.tp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AABToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A UnityFS header is 49 bytes up to the flags, 64 once padded for version 7 and later. Its
    // blocks are random and over 64 KB, so one read of the deflated entry returns only part of them.
    private static final byte[] IN_BUNDLE = bundle(7, 70000, bytes("original body"));
    private static final int IN_HEADER_LEN = 64 + 70000;

    private final Map<String, byte[]> aab = new LinkedHashMap<>();
    private final Map<String, byte[]> baseMaster = new LinkedHashMap<>();
    private final Map<String, byte[]> armSplit = new LinkedHashMap<>();

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] bundle(int version, int blocksLen, byte[] body) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(bytes("UnityFS\0"));
            data.writeInt(version);
            data.write(bytes("5.x.x\0"));
            data.write(bytes("2019.4.1f1\0"));
            data.writeLong(1000);
            data.writeInt(blocksLen);
            data.writeInt(blocksLen * 2);
            data.writeInt(0x43);
            if (version >= 7) {
                data.write(new byte[15]);
            }
            byte[] blocks = new byte[blocksLen];
            new Random(blocksLen).nextBytes(blocks);
            data.write(blocks);
            data.write(body);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void zip(File file, boolean stored, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                if (stored) {
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCrc(crc(e.getValue()));
                }
                zip.putNextEntry(entry);
                zip.write(e.getValue());
            }
        }
    }

    private static Map<String, byte[]> unzip(File file) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = zip.getInputStream(entry)) {
                    byte[] buf = new byte[4096];
                    for (int len; (len = in.read(buf)) > 0; ) {
                        out.write(buf, 0, len);
                    }
                }
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        return entries;
    }

    private static void assertEntries(Map<String, byte[]> expected, Map<String, byte[]> actual) {
        assertEquals(new TreeSet<>(expected.keySet()), new TreeSet<>(actual.keySet()));
        for (Map.Entry<String, byte[]> e : expected.entrySet()) {
            assertArrayEquals(e.getKey(), e.getValue(), actual.get(e.getKey()));
        }
    }

    /** Runs the tool as its users do, in a child JVM since main calls System.exit. */
    private int run(String... args) throws Exception {
        File classes = new File(CommandLine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classes.getPath(), CommandLine.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(tmp.getRoot()).inheritIO().start().waitFor();
    }

    /** An .aab whose base/assets/ has subfolders only, and the signed .apks built from it. */
    private void writeInputs() throws IOException {
        aab.put("BundleConfig.pb", bytes("config"));
        aab.put("META-INF/MANIFEST.MF", bytes("Manifest-Version: 1.0\n"));
        aab.put("base/dex/classes.dex", bytes("dex one"));
        aab.put("base/dex/classes2.dex", bytes("dex two"));
        aab.put("base/manifest/AndroidManifest.xml", bytes("proto manifest"));
        aab.put("base/lib/arm64-v8a/libgame.so", bytes("native code"));
        aab.put("base/assets/bin/Data/Managed/Game.dll", bytes("managed code"));
        aab.put("base/assets/bundles/in.bundle", IN_BUNDLE);
        aab.put("base/assets/bundles/note.txt", bytes("not a bundle"));
        aab.put("base/assets/other/out.bundle", bundle(6, 8, bytes("outside the filter")));
        aab.put("base/assets.pb", bytes("pb"));
        zip(new File(tmp.getRoot(), "app.aab"), false, aab);

        baseMaster.put("META-INF/CERT.SF", bytes("Signature-Version: 1.0\r\nSHA-256-Digest-Manifest: baseId\r\n"));
        baseMaster.put("AndroidManifest.xml", bytes("binary manifest"));
        baseMaster.put("resources.arsc", bytes("resource table"));
        baseMaster.put("classes.dex", bytes("dex one"));
        armSplit.put("META-INF/CERT.SF", bytes("Signature-Version: 1.0\r\nSHA-256-Digest-Manifest: armId\r\n"));
        armSplit.put("lib/arm64-v8a/libgame.so", bytes("native code"));
        File base = tmp.newFile("base-master.apk");
        File arm = tmp.newFile("base-arm64_v8a.apk");
        zip(base, true, baseMaster);
        zip(arm, true, armSplit);
        Map<String, byte[]> apks = new LinkedHashMap<>();
        apks.put("toc.pb", bytes("toc"));
        apks.put("splits/base-master.apk", Files.readAllBytes(base.toPath()));
        apks.put("splits/base-arm64_v8a.apk", Files.readAllBytes(arm.toPath()));
        zip(new File(tmp.getRoot(), "app.apks"), false, apks);
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static String fileInfo(String name, byte[] data) {
        return name + ":" + (int) crc(data) + ":" + data.length;
    }

    private static String cString(ByteBuffer buffer) {
        int start = buffer.position();
        while (buffer.get() != 0) {
        }
        return new String(buffer.array(), start, buffer.position() - 1 - start, StandardCharsets.UTF_8);
    }

    /** Reads each ApkInfo of a TSB file as "id name [file:crc:size, ...]", checking the sizes it gives. */
    private static List<String> readTsb(byte[] tsb, int apkCount) {
        ByteBuffer header = ByteBuffer.wrap(tsb).order(ByteOrder.LITTLE_ENDIAN);
        byte[] body = Arrays.copyOfRange(tsb, 36, tsb.length);
        assertEquals((int) crc(body), header.getInt(16));
        assertEquals(tsb.length, header.getInt(20));
        assertEquals(body.length, header.getInt(24));
        assertEquals(36, header.getInt(28));

        List<String> apks = new ArrayList<>();
        ByteBuffer infos = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer lists = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        for (int n = 0; n < apkCount; n++) {
            int start = infos.position();
            int blockSize = infos.getShort();
            int fileNum = infos.getInt();
            lists.position(infos.getInt());
            String apk = cString(infos) + " " + cString(infos) + " ";
            assertEquals(start + blockSize, infos.position());
            List<String> files = new ArrayList<>();
            for (int i = 0; i < fileNum; i++) {
                int fileStart = lists.position();
                int fileSize = lists.getShort();
                assertEquals(0, lists.getShort());
                String crcAndSize = ":" + lists.getInt() + ":" + lists.getInt();
                files.add(cString(lists) + crcAndSize);
                assertEquals(fileStart + fileSize, lists.position());
            }
            apks.add(apk + files);
        }
        assertEquals(body.length, lists.position());
        return apks;
    }

    @Test
    public void extractWritesMiniApk() throws Exception {
        writeInputs();
        assertEquals(0, run("extract", "--input=app.aab", "--output=mini.apk", "--apks=app.apks",
                "--assetfilter=base/nothing/|||base/assets/bundles/"));

        Map<String, byte[]> expected = new LinkedHashMap<>();
        expected.put("classes.dex", aab.get("base/dex/classes.dex"));
        expected.put("classes2.dex", aab.get("base/dex/classes2.dex"));
        expected.put("assets/bundles/in.bundle", Arrays.copyOf(IN_BUNDLE, IN_HEADER_LEN));
        expected.put("assets/__assetbundle.enclist", bytes("assets/bundles/in.bundle\n"));
        expected.put("AndroidManifest.xml.protobuf", aab.get("base/manifest/AndroidManifest.xml"));
        expected.put("lib/arm64-v8a/libgame.so", aab.get("base/lib/arm64-v8a/libgame.so"));
        expected.put("assets/bin/Data/Managed/Game.dll", aab.get("base/assets/bin/Data/Managed/Game.dll"));
        expected.put("resources.arsc", baseMaster.get("resources.arsc"));
        expected.put("AndroidManifest.xml", baseMaster.get("AndroidManifest.xml"));
        Map<String, byte[]> mini = unzip(new File(tmp.getRoot(), "mini.apk"));
        expected.put("assets/__tpinfo.txb", mini.get("assets/__tpinfo.txb"));
        assertEntries(expected, mini);

        assertEquals(Arrays.asList(
                "baseId base-master.apk " + Arrays.asList(fileInfo("AndroidManifest.xml", baseMaster.get("AndroidManifest.xml")),
                        fileInfo("resources.arsc", baseMaster.get("resources.arsc")), fileInfo("classes.dex", baseMaster.get("classes.dex"))),
                "armId base-arm64_v8a.apk " + Arrays.asList(fileInfo("lib/arm64-v8a/libgame.so", armSplit.get("lib/arm64-v8a/libgame.so")))),
                readTsb(mini.get("assets/__tpinfo.txb"), 2));
    }

    @Test
    public void patchMergesProtectedMiniApkIntoAab() throws Exception {
        writeInputs();
        assertEquals(0, run("extract", "--input=app.aab", "--output=mini.apk", "--apks=app.apks",
                "--assetfilter=base/assets/bundles/"));
        // The outside protection step: new dex and bundle header, and here no __tpinfo.txb is kept.
        Map<String, byte[]> protectedApk = unzip(new File(tmp.getRoot(), "mini.apk"));
        byte[] newHeader = bundle(7, 30, new byte[0]);
        protectedApk.put("classes.dex", bytes("protected dex"));
        protectedApk.put("assets/bundles/in.bundle", newHeader);
        protectedApk.remove("assets/__tpinfo.txb");
        zip(new File(tmp.getRoot(), "protected.apk"), false, protectedApk);
        // A folder of the user's that is named like the one patch works in.
        tmp.newFolder("tmp");
        tmp.newFile("tmp/mine.txt");

        assertEquals(0, run("patch", "--apk=protected.apk", "--aab=app.aab", "--output=out.aab"));

        Map<String, byte[]> expected = new LinkedHashMap<>(aab);
        expected.remove("META-INF/MANIFEST.MF");
        expected.put("base/dex/classes.dex", bytes("protected dex"));
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        merged.write(newHeader);
        merged.write(IN_BUNDLE, IN_HEADER_LEN, IN_BUNDLE.length - IN_HEADER_LEN);
        expected.put("base/assets/bundles/in.bundle", merged.toByteArray());
        // base/assets/ has no file of its own, so the "assets" directory is appended to assets.pb.
        expected.put("base/assets.pb", bytes("pb\n\n\n\u0006assets\u0012\u0000"));
        assertEntries(expected, unzip(new File(tmp.getRoot(), "out.aab")));
        assertTrue(new File(tmp.getRoot(), "tmp/mine.txt").exists());
        assertEquals(1, tmp.getRoot().listFiles(File::isDirectory).length);
        assertFalse(new File(tmp.getRoot(), "out.aab.tmp").exists());
    }

    @Test
    public void wrongUseExitsNonZeroAndWritesNothing() throws Exception {
        assertNotEquals(0, run("extract", "--input=app.aab", "--output=mini.apk"));
        assertFalse(new File(tmp.getRoot(), "mini.apk").exists());
        assertNotEquals(0, run("patch", "--apk=mini.apk", "--aab=missing.aab", "--output=out.aab"));
        assertFalse(new File(tmp.getRoot(), "out.aab").exists());
    }

    @Test
    public void headerLenPadsToSixteenFromVersionSeven() throws Exception {
        assertEquals(49 + 10, new AssetBundleReader(new ByteArrayInputStream(bundle(6, 10, bytes("body")))).getHeaderLen());
        assertEquals(64 + 10, new AssetBundleReader(new ByteArrayInputStream(bundle(7, 10, bytes("body")))).getHeaderLen());
    }
}

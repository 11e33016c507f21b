/*
 * These tests check the SunMainLauncher helpers one at a time: zip validation, splitting a line
 * with quoted arguments, dotted version comparison, recursive file search, and the Unix client
 * folder. jarOf builds one-entry jars in memory and is shared with LaunchTest.
 */
package com.genexus.deployment.client.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calls that the launch rests on.
 */
class SunMainLauncherTest
{
    @TempDir
    Path folder;

    static byte[] jarOf(String name, byte[] content) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the JarOutputStream at the end of the try block writes the central directory, so
        // the bytes form a complete jar only after that block.
        try (JarOutputStream jar = new JarOutputStream(bytes))
        {
            jar.putNextEntry(new JarEntry(name));
            jar.write(content);
        }
        return bytes.toByteArray();
    }

    @Test
    void checkZipKeepsASoundJarAndDropsABrokenOne() throws IOException
    {
        byte[] jar = jarOf("a.txt", "hello".getBytes());
        File sound = Files.write(folder.resolve("sound.jar"), jar).toFile();
        SunMainLauncher.checkZip(sound);
        assertTrue(sound.isFile());

        // A zip ends with an end-of-central-directory record of at least 22 bytes, so cutting the
        // last 10 bytes damages it.
        File cut = Files.write(folder.resolve("cut.jar"), Arrays.copyOf(jar, jar.length - 10)).toFile();
        File junk = Files.write(folder.resolve("junk.jar"), "junk".getBytes()).toFile();
        for (File broken : new File[] { cut, junk })
        {
            // checkZip must both throw and delete the broken file.
            assertThrows(IOException.class, () -> SunMainLauncher.checkZip(broken));
            assertFalse(broken.exists());
        }
    }

    @Test
    void parseLineKeepsQuotedArgumentsWhole()
    {
        // The quotes stay inside the token, and the space between them does not split it.
        assertEquals(List.of("a", "\"b c\"", "d"), SunMainLauncher.parseLine("a \"b c\" d", " "));
        // An unterminated quote runs to the end of the line.
        assertEquals(List.of("a", "\"b c\""), SunMainLauncher.parseLine("a \"b c", " "));
    }

    @Test
    void isGreaterThanComparesEachNumber()
    {
        // Parts compare as numbers, so 10 beats 9 even though "10" sorts before "9" as text.
        assertTrue(SunMainLauncher.isGreaterThan("1.0.10", "1.0.9"));
        assertFalse(SunMainLauncher.isGreaterThan("1.0.9", "1.0.10"));
        assertFalse(SunMainLauncher.isGreaterThan("1.0.9", "1.0.9"));
        // null is never greater, while any version is greater than null.
        assertFalse(SunMainLauncher.isGreaterThan(null, "1.0.9"));
        assertTrue(SunMainLauncher.isGreaterThan("1.0.9", null));
    }

    @Test
    void findFileInPathSearchesBelowTheRecursivePaths() throws IOException
    {
        Path deep = Files.createDirectories(folder.resolve("a/b/c")).resolve("gxws-needle.txt");
        Files.createFile(deep);
        // The search path is static, so this folder stays registered for later tests in the same
        // JVM.
        SunMainLauncher.addRecursiveSearchPath(folder.toString());
        SunMainLauncher launcher = new SunMainLauncher();

        assertEquals(deep.toString(), launcher.findFileInPath("gxws-needle.txt"));
        // A missing file throws instead of returning null.
        assertThrows(FileNotFoundException.class, () -> launcher.findFileInPath("gxws-nowhere.txt"));
    }

    @Test
    void getClientDirOnUnixIsUnderUserHome()
    {
        // The expected path is joined with '/', so this check holds only with Unix separators.
        System.setProperty("user.home", folder.toString());
        assertEquals(folder + "/GXWS/GeneXus Web Start", new SunMainLauncher().getClientDir());
    }
}

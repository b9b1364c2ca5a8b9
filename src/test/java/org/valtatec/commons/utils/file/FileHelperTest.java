/*
 * Exercises FileHelper's path-string methods on a temporary folder: existence, creation and
 * deletion of single files, byte-exact copies with an overwrite flag, and recursive folder copy
 * and delete. The helpers build every path from root, which ends in the separator, and read or
 * write files as UTF-8.
 */
package org.valtatec.commons.utils.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelperTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String root;
    
    @Before
    public void setUp()
    {
        root = folder.getRoot().getPath() + File.separator;
    }
    
    private void write(String path, String text) throws Exception
    {
        Files.write(new File(root + path).toPath(), text.getBytes("UTF-8"));
    }
    
    private String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(root + path).toPath()), "UTF-8");
    }
    
    private void makeTree() throws Exception
    {
        new File(root + "src/sub").mkdirs();
        write("src/a.txt", "a");
        write("src/sub/b.txt", "b");
    }
    
    @Test
    public void fileExistMakeDelete()
    {
        assertFalse(FileHelper.fileExist(root + "x"));
        assertTrue(FileHelper.fileMake(root + "x"));
        assertTrue(FileHelper.fileExist(root + "x"));
        // fileMake on a file that already exists still reports true.
        assertTrue(FileHelper.fileMake(root + "x"));
        FileHelper.fileDelete(root + "x");
        assertFalse(FileHelper.fileExist(root + "x"));
    }
    
    @Test
    public void filecopyOverwritesOnlyWhenAsked() throws Exception
    {
        // Bytes 0 and 0xFF show the copy is byte for byte, not text.
        byte[] bytes = { 0, 1, (byte) 0xFF };
        Files.write(new File(root + "in").toPath(), bytes);
        assertTrue(FileHelper.filecopy(root + "in", root + "out", false));
        assertArrayEquals(bytes, Files.readAllBytes(new File(root + "out").toPath()));
        write("in", "new");
        // Without overwrite an existing target is left unchanged and false is returned; a missing
        // source or a missing target folder also gives false.
        assertFalse(FileHelper.filecopy(root + "in", root + "out", false));
        assertArrayEquals(bytes, Files.readAllBytes(new File(root + "out").toPath()));
        assertTrue(FileHelper.filecopy(root + "in", root + "out", true));
        assertEquals("new", read("out"));
        assertFalse(FileHelper.filecopy(root + "missing", root + "out", true));
        assertFalse(FileHelper.filecopy(root + "in", root + "missing/out", true));
    }
    
    @Test
    public void foldercopyCopiesNestedTreeAndRefusesExistingTarget() throws Exception
    {
        makeTree();
        assertTrue(FileHelper.foldercopy(root + "src", root + "dst", false));
        assertEquals("a", read("dst/a.txt"));
        assertEquals("b", read("dst/sub/b.txt"));
        write("src/a.txt", "changed");
        // Without overwrite, foldercopy refuses when dst already exists and leaves its files as
        // they were.
        assertFalse(FileHelper.foldercopy(root + "src", root + "dst", false));
        assertEquals("a", read("dst/a.txt"));
        assertFalse(FileHelper.foldercopy(root + "missing", root + "dst2", true));
        // A nested copy that fails: a folder stands where a.txt goes.
        new File(root + "dst3/a.txt").mkdirs();
        assertFalse(FileHelper.foldercopy(root + "src", root + "dst3", true));
        // False is returned for the failed a.txt, yet sub/b.txt was still copied.
        assertEquals("b", read("dst3/sub/b.txt"));
    }
    
    @Test
    public void foldercopyWithTrailingSeparatorKeepsSubFolders() throws Exception
    {
        makeTree();
        // A source path ending in the separator must still map src/sub onto dst/sub.
        FileHelper.foldercopy(root + "src" + File.separator, root + "dst", false);
        assertEquals("b", read("dst/sub/b.txt"));
    }
    
    @Test
    public void folderDeleteRemovesNestedTree() throws Exception
    {
        makeTree();
        // folderDelete removes a non-empty tree, files and subfolder included, and reports true.
        assertTrue(FileHelper.folderDelete(root + "src"));
        assertFalse(new File(root + "src").exists());
    }
}

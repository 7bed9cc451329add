/*
 * Checks FolderUtil's file selection in a temporary directory: by extension at the top level or
 * recursively, by name expression, and by modification date. A directory whose listing is null
 * contributes no files.
 */
package util

import java.io.File
import java.nio.file.Files

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class FolderUtilTest {
  @Test def filesAreSelectedByExtensionExpressionAndDate(): Unit = {
    val dir = Files.createTempDirectory("folder").toFile
    // Sets lastModified explicitly so the date filter has known values.
    def file(path: String, lastModified: Long): File = {
      val created = new File(dir, path)
      created.getParentFile.mkdirs()
      created.createNewFile()
      created.setLastModified(lastModified)
      created
    }
    val top = file("S1_a.jpg", 1000000)
    val text = file("S1.txt", 3000000)
    val nested = file("sub/S2-c.jpg", 2000000)
    assertEquals(Seq(top), FolderUtil.getListOfFilesWithExtensions(dir, Seq(".jpg")))
    assertEquals(Some(Set(top, nested)), FolderUtil.getAllListOfFilesWithExtensions(dir, Seq(".jpg")).map(_.toSet))
    assertEquals(Seq(top), FolderUtil.getListOfFilesWithExpression(Seq(top, text, nested), "S1"))
    // With a date of 2000000 ms, text (3000000) and nested (2000000, equal) are kept, and top
    // (1000000) is dropped.
    assertEquals(Seq(text, nested), FolderUtil.getListFromDate(Seq(top, text, nested), new DateTime(2000000)))
    // A directory that cannot be listed adds no files.
    val unreadable = new File(dir, "locked") {
      // Claims to be a directory but returns a null listing.
      override def isDirectory: Boolean = true
      override def listFiles: Array[File] = null
    }
    // Appends the unreadable directory to the real listing so the recursive search meets it.
    val withUnreadable = new File(dir.getPath) { override def listFiles: Array[File] = dir.listFiles :+ unreadable }
    assertEquals(Some(Set(top, nested)), FolderUtil.getAllListOfFilesWithExtensions(withUnreadable, Seq(".jpg")).map(_.toSet))
    assertEquals(Seq(), FolderUtil.getListOfFiles(unreadable))
  }
}

package util

import java.io.File
import org.joda.time.DateTime

object FolderUtil {

  /** *
    * Retourne les fichiers ayant une certaine extension
    *
    * @param dir        Le répertoire
    * @param extensions L'extension de fichier
    * @return La liste des fichiers ayant cette extension
    */
  def getListOfFilesWithExtensions(dir: File, extensions: Seq[String]): Seq[File] = {
    dir match {
      case directory if directory == null =>
        Seq()
      // listFiles gives null for a non-directory or an I/O error, which yields an empty result.
      case directory if directory.listFiles() != null =>
        val listFile = directory.listFiles().filter(_.isFile).toSeq
        // Case-sensitive suffix match.
        listFile.filter(f => extensions.exists(f.getName.endsWith(_)))
      case _ =>
        Seq()
    }

  }

  /** *
    * Retourne les fichiers suivant une certaine expression dans le nom du fichier
    *
    * @param listOfFile Liste des fichiers d'un répertoire
    * @param expression L'expression présente dans le fichier
    * @return La liste des fichiers avec l'expression dans le nom de fichier
    */
  def getListOfFilesWithExpression(listOfFile: Seq[File], expression: String): Seq[File] = {
    listOfFile.filter { case f =>
      // The expression must be followed by a space, underscore or hyphen: "abc" matches
      // "abc_1.txt" but not "abc.txt".
      f.getName.contains(expression + " ") || f.getName.contains(expression + "_") || f.getName.contains(expression + "-")
    }
  }

  /** *
    * Retourne les fichiers ayant une certaine extension d'un répertoire et des sous repertoires
    *
    * @param dir        Le répertoire
    * @param extensions L'extension de fichier
    * @return La liste des fichiers ayant cette extension
    */
  def getAllListOfFilesWithExtensions(dir: File, extensions: Seq[String]): Option[Seq[File]] = {
    val listSubDirectory = recursiveListFiles(dir)
    listSubDirectory match {
      // None both when dir cannot be listed and when it is empty.
      case seqFile if seqFile == null =>
        None
      case seqFile if seqFile.nonEmpty =>
        val listFilesSubdir = listSubDirectory.flatMap {f =>
          f match {
            case file if file == null => None
            case file if file.isDirectory => None
            case otherwise => Seq(otherwise)
          }
        }
        Some(listFilesSubdir.filter{ f => extensions.exists(f.getName.endsWith(_)) })
      case _ =>
        None
    }

  }

  /**
    * Retourne tous les fichiers des sous-repertoires d'un répertoire
    *
    * @param dir Le répertoire
    * @return La liste de tous les fichiers
    */
  def recursiveListFiles(dir: File): Seq[File] = {
    val these = dir.listFiles
    if(these != null)
      // Top-level entries come first, then each subdirectory's contents; directories themselves
      // are in the result. Returns null when dir cannot be listed; a subdirectory that cannot be
      // listed adds nothing.
      these ++ these.filter(_.isDirectory).flatMap(d => Option(recursiveListFiles(d)).getOrElse(Seq()))
    else null
  }

  /** *
    * Retourne les fichiers à partir d'une date
    *
    * @param listOfFile Liste des fichiers à vérifier
    * @param date       La date à partir de laquelle on veut les fichiers
    * @return La liste des fichiers plus récent que la date
    */
  def getListFromDate(listOfFile: Seq[File], date: DateTime): Seq[File] = {
    import org.joda.time._
    listOfFile match {
      case lFile if lFile != null =>
        // Keeps files whose last modification is at or after date, the bound included:
        // lastModified 1000 ms and date 900 ms give a duration of -100, so the file is kept.
        lFile.filter(file => (new Duration(new DateTime(file.lastModified()), date)).getMillis <= 0)
      case _ =>
        null
    }
  }

  /***
    * Retourne la liste des fichiers d'un répertoire
    * @param dir Le répertoire
    * @return La liste des fichiers
    */
  def getListOfFiles(dir: File): Seq[File] =
    Option(dir.listFiles).toSeq.flatten.filter(_.isFile)
}

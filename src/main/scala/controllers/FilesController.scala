package controllers

import java.io.{File, FileOutputStream}
import java.text.Normalizer
import java.text.Normalizer.Form

import javax.inject.Inject
import dao.PictureDao
import domain.cms.FileUploadCms
import domain.input.FileUploadInput
import domain.output.PictureOutput
import fr.aquasys.rabbitmq.util.LogUtil
import org.apache.commons.codec.binary.Base64
import play.api.libs.json.{JsPath, JsValue, Json, Reads}
import util.FolderUtil

import scala.util.{Failure, Success, Try}

/**
  * Management of files
  *
  * @param logUtil logger
  */
class FilesController @Inject()(implicit logUtil: LogUtil, pictureDao: PictureDao) {

  val pictureRead: Reads[String] = (JsPath \ "code").read[String]

  val directoryEnv = "UPLOAD_DIRECTORY"
  val dirPicturesEnv = "PICTURES_DIRECTORY"
  val dirDocumentsEnv = "DOCUMENTS_DIRECTORY"

  val urlPictures = "URL_UTILS"
  val cmsDirectory = "CMS_DIRECTORY"

  val picturesExtensions: Seq[String] = Seq(".jpg", ".JPG", ".jpeg", ".JPEG", ".png", ".PNG", ".gif", ".GIF", ".img", ".IMG",
    ".jpe", ".JPE", ".bmp", ".BMP", ".tif", ".TIF")

  val documentsExtensions: Seq[String] = Seq(".doc", ".DOC", ".docx", ".DOCX", ".pdf", ".PDF", ".xls", ".XLS", ".xlsx", ".XLSX", ".ods", ".ODS",
    ".odt", ".ODT", ".zip", ".ZIP", ".xml", ".XML", ".odp", ".ODP", ".ppt", ".PPT", ".pptx", ".PPTX", ".txt", ".TXT", ".sql", ".SQL",
    ".bat", ".BAT")

  val codeRead: Reads[String] = (JsPath \ "code").read[String]

  /**
    * Get all pictures url of piezometers
    *
    * @return all existing pictures links
    */
  def getAllPiezometerPictures(message: JsValue) : String = {
    Json.toJson(pictureDao.getAllPiezometerPicture()).toString()
  }

  /**
    * Get documents of a station
    *
    * @param message Json with the station code
    * @return json with all the documents url of the station
    */
  def getStationDocuments(message: JsValue) : String = {
    message.validate(codeRead).fold(
      errors => {
        logUtil.error("Error validate Json to get Documents :\n" + errors)
        Json.obj("error" -> 400).toString()
      },
      code =>  {
        getFilesFTP(Some(code), documentsExtensions, dirDocumentsEnv)
      }
    )
  }

  /**
    * Get pictures of a station
    *
    * @param message Json with the station code
    * @return json with all the pictures url of the station
    */
  def getStationPictures(message: JsValue) : String = {
    message.validate(codeRead).fold(
      errors => {
        logUtil.error("Error validate Json to get Pictures :\n" + errors)
        Json.obj("error" -> 400).toString()
      },
      code =>  {
        getFilesFTP(Some(code), picturesExtensions, dirPicturesEnv)
      }
    )
  }

  def getAllPicturesFTP(message: JsValue) : String = {
    getFilesFTP(None, picturesExtensions, dirPicturesEnv)
  }

  /**
    * Get files from the FTP
    *
    * @param code code of the station
    * @param extensions extensions of the files
    * @return Json with all the different files liked
    */
  def getFilesFTP(code: Option[String] = None, extensions: Seq[String], dirEnv: String) = {
    (sys.env.get(directoryEnv), sys.env.get(dirEnv), sys.env.get(urlPictures)) match {
      // All three variables must be set; if any is missing the caller gets error 400 and no folder
      // is listed.
      case (Some(headDir),Some(pictureDir), Some(url)) =>
        val files : Option[Seq[File]] = FolderUtil.getAllListOfFilesWithExtensions(new File(pictureDir), extensions)
        files match {
          case Some(listFiles) =>
            val result = getOutputs(listFiles, headDir, pictureDir, url)
            val filteredResult = code match {
              // Case-insensitive substring match on the display name, so code "abc" also keeps
              // files named "xabcx".
              case Some(codeName) => result.filter(_.name.toLowerCase.contains(codeName.toLowerCase))
              case None => result
            }
            Json.toJson(filteredResult).toString()
          // No listing is answered with an empty JSON array rather than an error.
          case None =>
          logUtil.error("No files found")
          Json.toJson(Seq.empty[PictureOutput]).toString()
        }
      case (_,_,_)  =>
          logUtil.error("Error get environnement variable")
          Json.obj("error" -> 400).toString()
    }
  }

  /**
    * Upload pictures to the specific FTP directory
    *
    * @param message Json with the file to upload
    * @return insertion result or error
    */
  def uploadPicturesFTP(message: JsValue) = {
    message.validate[FileUploadInput].fold(
      errors => {
        logUtil.error("Error validate Json to get Picture :\n" + errors.toString())
        // Validation failures on uploads are answered with 404, while reads answer 400.
        Json.obj("error" -> 404).toString()
      },
      read =>  upload(read, dirPicturesEnv)
    )
  }

  /**
    * Upload documents into the specific FTP directory
    *
    * @param message Json with the file to upload
    * @return insertion result or error
    */
  def uploadDocumentsFTP(message: JsValue) = {
    message.validate[FileUploadInput].fold(
      errors => {
        logUtil.error("Error validate Json to get Documents :\n" + errors.toString())
        Json.obj("error" -> 404).toString()
      },
      read =>  upload(read, dirDocumentsEnv)
    )
  }

  /**
    * Upload a base64 encoded file into the directory named by an environment variable
    *
    * @param read file to save
    * @param env environnement variable name of the directory
    * @return success if it works and an error if not
    */
  def upload(read: FileUploadInput, env: String) = {
    val data = Base64.decodeBase64(read.content)

    Try {
      sys.env.get(env) match {
        case Some(directory) =>
          // The name is checked before any stream is opened, so a rejected name never creates or
          // truncates a file.
          if (!isInDirectory(directory, read.name)) {
            throw new Exception("Invalid file name")
          }
          val filePath = getPath(directory) + read.name
          logUtil.debug("File path : " +filePath)
          val stream: FileOutputStream = new FileOutputStream(filePath)
          try stream.write(data) finally stream.close()
          logUtil.debug("File created : " + filePath)
        case None =>
          logUtil.debug("Variable d'environnement non connu")
          throw new Exception("Unknown environment variable")
      }
    } match {
      // The exception message is returned to the caller inside the error JSON.
      case Failure(exception) =>
        logUtil.error("Error during file creation : " + exception.getMessage)
        Json.obj("error" -> exception.getMessage).toString()
      case Success(value) =>
        logUtil.debug("Success after file creation!")
        Json.obj("insert" -> 1).toString()
    }
  }

  /**
   * Adds a trailing slash only when missing: "/data/cms" becomes "/data/cms/", "/data/cms/" is
   * kept.
   */
  def getPath(path: String) = if(path.endsWith("/")) path else path +"/"

  /**
   * Both paths are made canonical before comparing, so "..", "." and symlinks are resolved first.
   * Path.startsWith compares whole name elements, so "/data/cms2/x" is not inside "/data/cms". An
   * empty directory means the working directory.
   */
  private def isInDirectory(directory: String, name: String): Boolean = {
    val base = new File(if (directory.isEmpty) "." else directory).getCanonicalFile
    new File(base, name).getCanonicalFile.toPath.startsWith(base.toPath)
  }

  /**
    * Save a base64 data url document into the CMS directory
    *
    * @param message Json with the document name and content
    * @return insertion result or error
    */
  def saveDocCms(message: JsValue) : String = {
    message.validate[FileUploadCms].fold(
      errors => {
        logUtil.error("Error validate Json to get Documents :\n" + errors.toString())
        Json.obj("error" -> 400).toString()
      },
      read =>  {
        Try {
          // Expects a data URL such as "data:application/pdf;base64,AAAA" and keeps the part after
          // the first comma. Content with no comma fails here and is answered with an error JSON.
          val splittedContent = read.content.split(",")(1)
          val data = Base64.decodeBase64(splittedContent)
          sys.env.get(cmsDirectory) match {
            case Some(directory) =>
              if (!isInDirectory(directory, read.name)) {
                throw new Exception("Invalid file name")
              }
              val filePath = getPath(directory) + read.name
              logUtil.debug("File path : " +filePath)
              val stream: FileOutputStream = new FileOutputStream(filePath)
              try stream.write(data) finally stream.close()
              logUtil.debug("File created : " + filePath)
            case None =>
              logUtil.error("Variable d'environnement non connu")
              throw new Exception("Unknown environment variable")
          }
        } match {
          case Failure(exception) =>
            logUtil.error("Error during file creation : " + exception.getMessage)
            Json.obj("error" -> exception.getMessage).toString()
          case Success(value) =>
            logUtil.debug("Success after file creation!")
            Json.obj("insert" -> 1).toString()
        }
      })
  }

  /**
    * get all output
    *
    * @param listOfFiles list of all the files of type extensions
    * @param headDir path of the upload directory, cut from the front of each file path
    * @param pictureDir complete path of the directory of documents
    * @param url url of the web site
    * @return a list of PictureOutputs
    */
  def getOutputs(listOfFiles: Seq[File], headDir: String, pictureDir: String, url: String): Seq[PictureOutput] = {
    listOfFiles.map(file => {
      // Lowercases, splits accented letters into base letter plus combining mark (NFD), then drops
      // every non-ASCII character, e.g. "Étang.JPG" becomes "etang.jpg".
      val normalizedName = Normalizer.normalize(file.getName.toLowerCase, Form.NFD).replaceAll("[^\\p{ASCII}]", "")
      val name = getName(normalizedName)
      val filePathName = if (file.getPath.contains(pictureDir)) {
        val headDirP = headDir.replaceAll("\\\\", "/")
        // Cuts as many characters as headDir has from the front, so headDir must be a prefix of
        // the file path. With headDir "/srv/upload" and file "/srv/upload/pictures/a.jpg" this
        // gives "/pictures/a.jpg". Swapping backslashes in headDir keeps its length unchanged.
        var pathFileGet = file.getPath.substring(headDirP.length, file.getPath.length)
        // Doubled or Windows separators left after the cut become single "/" so the value can be
        // appended to the site URL.
        pathFileGet = pathFileGet.replaceAll("//", "/")
        pathFileGet = pathFileGet.replaceAll("\\\\", "/")
        pathFileGet
      } else {
        file.getName
      }
      // For a file that no longer exists, java.io.File returns 0 for both length and last
      // modification time.
      PictureOutput(url + filePathName, name, file.length(), file.lastModified())
    })
  }

  def getName(nameFile : String) : String = {
    val splitName = nameFile.split(".")

    if(splitName.length > 1) {
      val splitNameUnderscore = splitName(0).split("_")
      val splitNameSpace = splitName(0).split(" ")
      if (splitNameUnderscore.length > 1) splitNameUnderscore(1)
      else if (splitNameSpace.length > 1) splitNameSpace(1)
      else nameFile
    } else {
      nameFile
    }
  }
}

/*
 * Starts the Play application, sends requests through RabbitMQ RPC and checks the JSON answers.
 * Before that, the companion object writes fixture files into directories named by environment
 * variables, clears the CMS folder and deletes the piezometre_photo rows that the tests use. A few
 * tests call the controller and the DAO directly. The object's setup runs once, on first access by
 * any test, so every test shares the same files, application and broker connection.
 */
package controllers

import java.io.File
import java.nio.file.Files
import java.util.Base64

import anorm._
import com.rabbitmq.client.{ConnectionFactory, RpcClient, RpcClientParams}
import dao.PictureDao
import domain.output.PictureOutput
import fr.aquasys.rabbitmq.api.RoutingStore.RPC_EXCHANGE
import fr.aquasys.rabbitmq.api.constant.FileRouting._
import model.picture.Picture
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}

import scala.util.Try

/** The service as Play starts it, called over RabbitMQ; folders come from Surefire's environment. */
object FilesServiceTest {
  /**
   * Base URL that every expected link starts with, as in url + "/pictures/P001_front.jpg".
   */
  val url: String = sys.env("URL_UTILS")
  val cms = new File(sys.env("CMS_DIRECTORY"))
  val pictures = new File(sys.env("PICTURES_DIRECTORY"))
  val documents = new File(sys.env("DOCUMENTS_DIRECTORY"))

  /**
   * Creates the parent directories first so that nested paths such as sub/P002_side.PNG can be
   * written, then returns the file.
   */
  def write(file: File, content: String): File = {
    file.getParentFile.mkdirs()
    Files.write(file.toPath, content.getBytes)
    file
  }

  /**
   * Keeps front so its lastModified can be compared. The .txt file checks that picture listings
   * leave out non-picture files.
   */
  val front: File = write(new File(pictures, "P001_front.jpg"), "front")
  write(new File(pictures, "sub/P002_side.PNG"), "side")
  write(new File(pictures, "P001_notes.txt"), "notes")
  write(new File(documents, "P001_report.pdf"), "report 1")
  write(new File(documents, "P002_report.pdf"), "report 2")
  // The empty directory lets getFilesFTP be checked for an empty answer. The CMS folder is emptied
  // so the saved file must come from this run.
  new File(sys.env("EMPTY_DIRECTORY")).mkdirs()
  cms.mkdirs()
  cms.listFiles.foreach(_.delete())

  /**
   * Built only after the fixtures exist on disk.
   */
  val app = new GuiceApplicationBuilder().build()
  val controller: FilesController = app.injector.instanceOf[FilesController]
  val database: Database = app.injector.instanceOf[Database]
  database.withConnection { implicit connection =>
    // Clears the codes the tests insert, so a rerun cannot leave a second 9201 row that would
    // break the exact Seq comparison below.
    SQL"DELETE FROM piezometre_photo WHERE codepiezometre IN (${Seq(9101, 9102, 9201)})".executeUpdate()
  }

  /**
   * One connection is shared. Each call opens its own channel and closes it in finally, even when
   * the call times out after 10000 ms.
   */
  private val connection = new ConnectionFactory().newConnection()

  def call(routingKey: String, body: JsValue): JsValue = {
    val channel = connection.createChannel()
    try Json.parse(new RpcClient(new RpcClientParams().channel(channel).exchange(RPC_EXCHANGE)
      .routingKey(routingKey).timeout(10000)).stringCall(body.toString))
    finally channel.close()
  }

  /**
   * \\ finds url at any depth, and the Set makes the comparison ignore order.
   */
  def urls(answer: JsValue): Set[String] = (answer \\ "url").map(_.as[String]).toSet

  def base64(text: String): String = Base64.getEncoder.encodeToString(text.getBytes)

  def read(file: File): String = new String(Files.readAllBytes(file.toPath))

  /** Whether this JVM still holds the file open, from the links in /proc/self/fd. */
  def isOpen(file: File): Boolean = new File("/proc/self/fd").listFiles.exists(fd =>
    Try(Files.readSymbolicLink(fd.toPath)).toOption.contains(file.getCanonicalFile.toPath))
}

class FilesServiceTest {
  import FilesServiceTest._

  /**
   * Row 9102 has a null photosite, so the expected object has no pictureSite key. contains is used
   * because other rows may exist.
   */
  @Test def allPiezometerPicturesAreReadFromTheTable(): Unit = {
    database.withConnection { implicit connection =>
      Seq(9101 -> Some("a.jpg"), 9102 -> None).foreach { case (code, site) =>
        SQL"INSERT INTO piezometre_photo (codepiezometre, photosite) VALUES ($code, $site)".executeUpdate()
      }
    }
    val rows = call(FILE_ALL_READ, Json.obj()).as[Seq[JsValue]]
    assertTrue(rows.contains(Json.obj("id" -> 9101, "pictureSite" -> "a.jpg")))
    assertTrue(rows.contains(Json.obj("id" -> 9102)))
  }

  @Test def stationPicturesAreListedByCode(): Unit = {
    // The lower-case code p001 matches P001_front.jpg. The name comes back lower-cased, and length
    // 5 is the byte count of "front". With no code, the answer is error 400.
    assertEquals(Json.arr(Json.obj("url" -> (url + "/pictures/P001_front.jpg"), "name" -> "p001_front.jpg",
      "length" -> 5, "last-modified" -> front.lastModified)), call(FILE_PICTURES_STATION_READ, Json.obj("code" -> "p001")))
    assertEquals(Json.obj("error" -> 400), call(FILE_PICTURES_STATION_READ, Json.obj()))
  }

  @Test def stationDocumentsAreListedByCode(): Unit =
    // Code P002 selects only P002_report.pdf, not the P001 report.
    assertEquals(Set(url + "/documents/P002_report.pdf"), urls(call(FILE_DOCUMENTS_STATION_READ, Json.obj("code" -> "P002"))))

  @Test def allPicturesAreListedWithoutOtherFiles(): Unit =
    // The listing descends into sub and accepts the upper-case .PNG, but leaves out
    // P001_notes.txt.
    assertEquals(Set(url + "/pictures/P001_front.jpg", url + "/pictures/sub/P002_side.PNG"),
      urls(call(FILE_PICTURES_STATION_READ_FTP, Json.obj())))

  @Test def uploadedPictureLandsInThePicturesDirectory(): Unit = {
    // isOpen checks that the written file was closed. The finally block removes the file so reruns
    // start clean.
    val uploaded = new File(pictures, "up.png")
    assertEquals(Json.obj("insert" -> 1), call(FILE_PICTURE_STATION_ADD_FTP, Json.obj("name" -> "up.png", "content" -> base64("picture"))))
    try {
      assertEquals("picture", read(uploaded))
      assertFalse(isOpen(uploaded))
    } finally uploaded.delete()
    // Deleted first, so the check below proves that a name containing ../ wrote nothing outside
    // the pictures folder.
    val escaped = new File(pictures.getParentFile, "escaped.png")
    escaped.delete()
    assertEquals(Json.obj("error" -> "Invalid file name"),
      call(FILE_PICTURE_STATION_ADD_FTP, Json.obj("name" -> "../escaped.png", "content" -> base64("picture"))))
    assertFalse(escaped.exists)
  }

  @Test def uploadedDocumentIsListedWithTheStation(): Unit = {
    // The uploaded name's prefix P003 is then used as the station code to find it.
    assertEquals(Json.obj("insert" -> 1), call(FILE_DOCUMENT_STATION_ADD_FTP, Json.obj("name" -> "P003_up.txt", "content" -> base64("document"))))
    assertEquals("document", read(new File(documents, "P003_up.txt")))
    assertEquals(Set(url + "/documents/P003_up.txt"), urls(call(FILE_DOCUMENTS_STATION_READ, Json.obj("code" -> "P003"))))
  }

  @Test def dataUrlIsSavedDecodedInTheCmsDirectory(): Unit = {
    // The data-URL prefix is dropped before decoding, so base64("pdf") is saved as the text pdf.
    assertEquals(Json.obj("insert" -> 1),
      call(FILE_UPLOAD, Json.obj("name" -> "cms.pdf", "content" -> ("data:application/pdf;base64," + base64("pdf")))))
    val saved = new File(cms, "cms.pdf")
    assertEquals("pdf", read(saved))
    assertFalse(isOpen(saved))
  }

  @Test def pictureDaoAddsAndFindsStationPictures(): Unit = {
    // addStationPicture returns the inserted row count, 1. The row for 9201 was cleared at
    // startup.
    val pictureDao = app.injector.instanceOf[PictureDao]
    assertEquals(1, pictureDao.addStationPicture(9201, "b.jpg", 1))
    assertEquals(Seq(Picture(9201, Some("b.jpg"))), pictureDao.findPiezometerPictures(9201))
  }

  @Test def outputsNormaliseNamesAndCutTheHeadDirectory(): Unit =
    assertEquals(Seq(PictureOutput("http://u/pictures/Étang.JPG", "etang.jpg", 0, 0), PictureOutput("http://uother.jpg", "other.jpg", 0, 0)),
      controller.getOutputs(Seq(new File("/srv/upload/pictures/Étang.JPG"), new File("/elsewhere/other.jpg")),
        "/srv/upload", "/srv/upload/pictures", "http://u"))

  @Test def filesFtpAnswersErrorOrEmptyList(): Unit = {
    // The third argument names an environment variable. When it is unset the answer is
    // {"error":400}, and an empty directory gives [].
    assertEquals("""{"error":400}""", controller.getFilesFTP(None, controller.picturesExtensions, "UNSET_DIRECTORY"))
    assertEquals("[]", controller.getFilesFTP(None, controller.picturesExtensions, "EMPTY_DIRECTORY"))
  }
}

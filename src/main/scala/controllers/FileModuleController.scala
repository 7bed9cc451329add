/*
 * Registers the file module's RPC handlers. initRPC returns the FILE_RPC name, the RPC_EXCHANGE
 * exchange and a list of entries. Each entry pairs a FilesController handler, which is a
 * JsValue-to-String function, with its routing key and an optional class.
 */
package controllers

import javax.inject.{Inject, Singleton}

import domain.cms.FileUploadCms
import domain.input.FileUploadInput
import fr.aquasys.rabbitmq.api.RPC
import fr.aquasys.rabbitmq.api.RoutingStore._
import fr.aquasys.rabbitmq.api.constant.FileRouting._
import play.api.libs.json.JsValue

@Singleton
class FileModuleController @Inject()(implicit filesController : FilesController) extends RPC {
  /**
   * Of the seven entries, the two whole-collection reads pass None. The two station reads pass the
   * class of filesController.codeRead, and the three uploads pass the class of FileUploadInput or
   * FileUploadCms.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (FILE_RPC, RPC_EXCHANGE, Seq(
    (filesController.getAllPiezometerPictures, FILE_ALL_READ, None),
    (filesController.getStationPictures, FILE_PICTURES_STATION_READ, Some(filesController.codeRead.getClass)),
    (filesController.getStationDocuments, FILE_DOCUMENTS_STATION_READ, Some(filesController.codeRead.getClass)),
    (filesController.getAllPicturesFTP, FILE_PICTURES_STATION_READ_FTP, None),
    (filesController.uploadPicturesFTP, FILE_PICTURE_STATION_ADD_FTP, Some(FileUploadInput.getClass)),
    (filesController.uploadDocumentsFTP, FILE_DOCUMENT_STATION_ADD_FTP, Some(FileUploadInput.getClass)),
    (filesController.saveDocCms, FILE_UPLOAD, Some(FileUploadCms.getClass))
    ))
}

/*
 * Reads a JSON object with string fields name and content.
 */
package domain.cms

import play.api.libs.json.{Json, Reads}

case class FileUploadCms(name: String, content: String)

object FileUploadCms {
  implicit val fileUploadCmsReads: Reads[FileUploadCms] = Json.reads[FileUploadCms]
}

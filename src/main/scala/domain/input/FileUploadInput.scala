/*
 * Parses a JSON object with string fields name and content into an upload input.
 */
package domain.input

import play.api.libs.json.{Json, Reads}

case class FileUploadInput(name: String, content: String)

object FileUploadInput {
  implicit val fileUploadInputReads: Reads[FileUploadInput] = Json.reads[FileUploadInput]
}

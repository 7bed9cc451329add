/*
 * Holds one listed picture and writes it as a JSON object with url, name, length and last-modified
 * keys.
 */
package domain.output

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Writes}

case class PictureOutput(url: String, name: String, length: Long, lastModified: Long)

object PictureOutput {
  /**
   * The last field goes out under the hyphenated key last-modified, not under the field name.
   */
  implicit val pictureOutputWrites: Writes[PictureOutput] = (
    (JsPath \ "url").write[String] and
      (JsPath \ "name").write[String] and
      (JsPath \ "length").write[Long] and
      (JsPath \ "last-modified").write[Long]
    ) (unlift(PictureOutput.unapply))
}
